/*
 * Declares group operations: creating groups, listing them, reading one by name, and adding or
 * removing members. Every method takes the caller's token as its first argument, and most declare
 * Exception so that failures of any kind reach the caller.
 */
package edu.fenmeno.securityuserapp.api.interfaces;

import edu.fenmeno.securityuserapp.db.objects.Group;
import edu.fenmeno.securityuserapp.db.objects.User;

public interface GroupMgmtInterface {
	//TODO do these really need to throw exceptions?  Should a custom exception be created?
    public Group addGroup(String userToken, String groupname) throws Exception;
    public void addUserToGroup(String userToken, String username, String groupname) throws Exception;
    /**
     * This method declares no checked exception, so an implementation can fail only with unchecked
     * exceptions.
     */
    public String editGroup(String userToken, String groupname, String newGroupname);
    public Group[] getGroups(String userToken) throws Exception;
    /**
     * This overload names no user, so the user can come only from the token. The overload below
     * names the user explicitly.
     */
    public Group[] getGroupsForUser(String userToken) throws Exception;
    public Group[] getGroupsForUser(String userToken, String username) throws Exception;
    public Group getGroup(String userToken, String groupName) throws Exception;
    public User[] getUsersInGroup(String userToken, String groupName) throws Exception;
    public void removeUserFromGroup(String userToken, String username, String groupName) throws Exception;
    
    public Group[] getAllGroupsOwnedByUser(String userToken, String username);	//TODO is this really being used?
}
