package edu.fenmeno.securityuserapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.fenmeno.securityuserapp.api.impl.AuthenticationResponse;
import edu.fenmeno.securityuserapp.api.interfaces.AuthenticationInterface;

import org.junit.Test;

public class AuthenticationTest extends WebAppTestBase {

	@Test
	public void loginAnswersTokenOnlyForRightPassword() throws Exception {
		AuthenticationInterface auth = sFactory.buildAuthenticationClient();
		AuthenticationResponse ok = auth.login(APP_KEY, "Admin", ADMIN_PASS);
		assertTrue(ok.isAuthenticated);
		assertNotNull(ok.userToken);
		AuthenticationResponse bad = auth.login(APP_KEY, "Admin", "wrong");
		assertFalse(bad.isAuthenticated);
		assertNull(bad.userToken);
	}
}
