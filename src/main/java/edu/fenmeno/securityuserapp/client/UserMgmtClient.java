package edu.fenmeno.securityuserapp.client;

import com.sun.jersey.api.client.WebResource;

import edu.fenmeno.securityuserapp.api.interfaces.UserMgmtInterface;
import edu.fenmeno.securityuserapp.db.objects.User;

public class UserMgmtClient extends BaseClient implements UserMgmtInterface {
    UserMgmtClient(WebResource baseResource) {
        super(baseResource);
    }

    @Override
    public User addUser(String userToken, User userToAdd) {
        throw new RuntimeException("Not yet implemented");
    }

    @Override
    public void editUser(String userToken, String username, String userLastName, String userFirstName, String userEmail, String userPhone, String password) {
        throw new RuntimeException("Not yet implemented");
    }

    @Override
    public User[] getUsers(String userToken) throws Exception {
        throw new RuntimeException("Not yet implemented");
    }

    @Override
    public User getUser(String userToken, String username) throws Exception {
        throw new RuntimeException("Not yet implemented");
    }

    @Override
    public void removeUser(String userToken, String username) {
        throw new RuntimeException("Not yet implemented");
    }

    @Override
    public void editUserTokenExpiration(String userToken, String userTokenToEdit, String newExpirationDateTime) throws Exception {
        throw new RuntimeException("Not yet implemented");
    }

    @Override
    public String expires(String userToken, String targetUserToken) throws Exception {
        throw new RuntimeException("Not yet implemented");
    }
}
