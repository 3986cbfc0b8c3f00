/*
 * Declares user operations: adding, editing, listing, reading and removing users, plus reading and
 * changing a token's expiration.
 */
package edu.fenmeno.securityuserapp.api.interfaces;

import edu.fenmeno.securityuserapp.db.objects.User;

public interface UserMgmtInterface {
    public User addUser(String userToken, User userToAdd) throws Exception;
    public void editUser(String userToken, String username, String userLastName, String userFirstName, String userEmail, String userPhone, String password);
    public User[] getUsers(String userToken) throws Exception;
    public User getUser(String userToken, String username) throws Exception;
    public void removeUser(String userToken, String username);
    /**
     * Two tokens are involved: the caller's token, and the target token whose expiration is
     * replaced. The new expiration is passed as a string.
     */
    public void editUserTokenExpiration(String userToken, String userTokenToEdit, String newExpirationDateTime) throws Exception;
    public String expires(String userToken, String targetUserToken) throws Exception;
}
