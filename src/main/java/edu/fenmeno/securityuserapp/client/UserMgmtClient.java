/*
 * Implements user operations as token-carrying POSTs under /users. Adding posts a User as JSON,
 * lookups send nothing or put the username in the path, and the expiration calls send form fields
 * naming the target token. Replies are decoded from JSON into User objects or a String.
 */
package edu.fenmeno.securityuserapp.client;

import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import edu.fenmeno.securityuserapp.api.interfaces.UserMgmtInterface;
import edu.fenmeno.securityuserapp.db.objects.User;

import javax.ws.rs.core.MultivaluedMap;

public class UserMgmtClient extends BaseClient implements UserMgmtInterface {
    UserMgmtClient(WebResource baseResource) {
        super(baseResource);
    }

    @Override
    public User addUser(String userToken, User userToAdd) throws Exception {
        // The returned User is decoded from the server's reply rather than being the userToAdd
        // argument.
        return postEntityInEntityOut("/users/add", userToken, userToAdd, User.class);
    }

    @Override
    public void editUser(String userToken, String username, String userLastName, String userFirstName, String userEmail, String userPhone, String password) {
        throw new RuntimeException("Not yet implemented");
    }

    @Override
    public User[] getUsers(String userToken) throws Exception {
        return postNothingInEntityOut("/users", userToken, User[].class);
    }

    @Override
    public User getUser(String userToken, String username) throws Exception {
        // The username becomes the last path segment; username x gives /users/x.
        return postNothingInEntityOut("/users/" + username, userToken, User.class);
    }

    @Override
    public void removeUser(String userToken, String username) {
        throw new RuntimeException("Not yet implemented");
    }

    @Override
    public void editUserTokenExpiration(String userToken, String userTokenToEdit, String newExpirationDateTime) throws Exception {
        MultivaluedMap formData = new MultivaluedMapImpl();
        // The target token travels in the form, apart from the caller's token in the header, so
        // the token being changed may differ from the one making the call.
        formData.add("targetusertoken", userTokenToEdit);
        formData.add("newexpiration", newExpirationDateTime);
        // Expects 204 No Content; any other status except 401 raises RequestException.
        postFormInNothingOut("/users/editexpiration", userToken, formData);
    }

    @Override
    public String expires(String userToken, String targetUserToken) throws Exception {
        MultivaluedMap formData = new MultivaluedMapImpl();
        formData.add("targetusertoken", targetUserToken);
        // The reply body is returned as a String and is not parsed into a date.
        return postFormInEntityOut("/users/expires", userToken, formData, String.class);
    }
}
