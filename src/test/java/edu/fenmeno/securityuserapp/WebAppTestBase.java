package edu.fenmeno.securityuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import edu.fenmeno.securityuserapp.api.helpers.AppHelpers;
import edu.fenmeno.securityuserapp.api.impl.AuthenticationResponse;
import edu.fenmeno.securityuserapp.client.ClientFactory;
import edu.fenmeno.securityuserapp.client.RequestException;
import edu.fenmeno.securityuserapp.client.SessionExpiredClientException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

/**
 * Starts the webapp once, as web.xml defines it, on the test database (databaseExamples/csv,
 * copied afresh into target/ by every build) and the project's LDAP stubs.
 */
public abstract class WebAppTestBase {
	protected static final String APP_KEY = "testapp";
	protected static final String ADMIN_PASS = "adminpass";
	protected static ClientFactory sFactory;
	private static String sBaseUrl;

	@BeforeClass
	public static void startWebApp() throws Exception {
		if (sFactory != null) {
			return;
		}
		AppHelpers.sIsTest = true;
		Server server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/securityuserapp");
		// The test and the webapp share the classes, so AppHelpers' flags reach the service
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		sBaseUrl = "http://localhost:" + port + "/securityuserapp/api/";
		sFactory = new ClientFactory("localhost", port);
	}

	protected static String login(String username, String password) throws Exception {
		AuthenticationResponse rsp = sFactory.buildAuthenticationClient().login(APP_KEY, username, password);
		return rsp.userToken;
	}

	protected static String adminToken() throws Exception {
		return login("Admin", ADMIN_PASS);
	}

	/**
	 * A plain form request, for routes that no client call reaches; pairs of name and value follow.
	 */
	protected static ClientResponse request(String method, String path, String userToken, String... form) {
		MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
		for (int i = 0; i < form.length; i += 2) {
			formData.add(form[i], form[i + 1]);
		}
		WebResource.Builder builder = Client.create().resource(sBaseUrl + path).type(MediaType.APPLICATION_FORM_URLENCODED_TYPE);
		if (userToken != null) {
			builder.header("usertoken", userToken);
		}
		return builder.method(method, ClientResponse.class, formData);
	}

	protected interface Call {
		void run() throws Exception;
	}

	/**
	 * The call must fail with the service's error answer (500), not a 401.
	 */
	protected static void assertRefused(Call call) throws Exception {
		try {
			call.run();
			fail("the service accepted the call");
		}
		catch (RequestException e) {
			assertEquals(500, e.getStatusCode());
		}
	}

	protected static void assertSessionExpired(Call call) throws Exception {
		try {
			call.run();
			fail("the service accepted an expired token");
		}
		catch (SessionExpiredClientException e) {
		}
	}

	protected static void assertRefused(ClientResponse rsp, String message) {
		assertEquals(500, rsp.getStatus());
		assertTrue(rsp.getEntity(String.class).contains(message));
	}
}
