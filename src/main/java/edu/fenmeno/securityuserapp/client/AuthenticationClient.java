/*
 * Implements the authentication operations as HTTP POSTs of form data to paths under the shared
 * base resource, decoding each JSON reply into the declared return type. Login and the two LDAP
 * checks send no user token. The database check and the password change pass the caller's token as
 * a header through the token-taking helper. A 401 reply surfaces as SessionExpiredClientException
 * and any other non-OK status as RequestException.
 */
package edu.fenmeno.securityuserapp.client;

import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import edu.fenmeno.securityuserapp.api.impl.AuthenticationResponse;
import edu.fenmeno.securityuserapp.api.impl.BooleanResponse;
import edu.fenmeno.securityuserapp.api.interfaces.AuthenticationInterface;

import java.io.IOException;

import javax.naming.NamingException;
import javax.ws.rs.core.MultivaluedMap;

public class AuthenticationClient extends BaseClient implements AuthenticationInterface {
    /**
     * The constructor is package-private, so instances are made only within this package, as
     * ClientFactory does with its shared base resource.
     */
    AuthenticationClient(WebResource baseResource) {
        super(baseResource);
    }

    @Override
    public AuthenticationResponse login(String appId, String username, String password) throws Exception {
        MultivaluedMap formData = new MultivaluedMapImpl();
        // The appId argument is sent under the form key appkey, not under its parameter name.
        formData.add("appkey", appId);
        formData.add("username", username);
        formData.add("password", password);

        return postFormInEntityOut("/login", formData, AuthenticationResponse.class);
    }

    @Override
    public BooleanResponse isLdapLoginValid(String username, String password) throws NamingException, IOException {
        MultivaluedMap formData = new MultivaluedMapImpl();
        formData.add("username", username);
        formData.add("password", password);

        // The interface allows only these two exceptions, so a failed request arrives as an IOException
        try {
            return postFormInEntityOut("/login/ldap", formData, BooleanResponse.class);
        } catch (SessionExpiredClientException | RequestException e) {
            throw new IOException(e);
        }
    }

    @Override
    public BooleanResponse isUserInLdap(String username) throws Exception {
        MultivaluedMap formData = new MultivaluedMapImpl();
        formData.add("username", username);

        return postFormInEntityOut("/login/userinldap", formData, BooleanResponse.class);
    }

    @Override
    public BooleanResponse isUserInDatabase(String userToken, String username) throws Exception {
        MultivaluedMap formData = new MultivaluedMapImpl();
        formData.add("username", username);

        // The token goes in the header while the username being checked goes in the form, so the
        // two users may differ.
        return postFormInEntityOut("/login/userindatabase", userToken, formData, BooleanResponse.class);
    }

    @Override
    public String changePassword(String userToken, String username, String newPassword) throws Exception {
        MultivaluedMap formData = new MultivaluedMapImpl();
        formData.add("username", username);
        formData.add("newpassword", newPassword);

        // The reply body is decoded as a plain String. The server must answer 200 OK, because the
        // entity-returning helper rejects every other status, including 204.
        return postFormInEntityOut("/login/changepass", userToken, formData, String.class);
    }
}
