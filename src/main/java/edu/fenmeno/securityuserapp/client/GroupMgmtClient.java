/*
 * Implements group operations as token-carrying POSTs under /groups, sending names as form fields
 * or in the path and decoding JSON replies into Group or User objects. Membership changes expect
 * an empty 204 reply, while lookups expect 200 with a body. Failures come back as
 * SessionExpiredClientException for 401 and as RequestException otherwise.
 */
package edu.fenmeno.securityuserapp.client;

import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import edu.fenmeno.securityuserapp.api.interfaces.GroupMgmtInterface;
import edu.fenmeno.securityuserapp.db.objects.Group;
import edu.fenmeno.securityuserapp.db.objects.User;

import javax.ws.rs.core.MultivaluedMap;

public class GroupMgmtClient extends BaseClient implements GroupMgmtInterface {
    GroupMgmtClient(WebResource baseResource) {
        super(baseResource);
    }

    @Override
    public Group addGroup(String userToken, String groupName) throws Exception {
        MultivaluedMap formData = new MultivaluedMapImpl();
        formData.add("groupname", groupName);

        // The new group is returned as the server's decoded reply, so it can carry fields the
        // caller did not send.
        return postFormInEntityOut("/groups/add", userToken, formData, Group.class);
    }

    @Override
    public void addUserToGroup(String userToken, String username, String groupName) throws Exception {
        MultivaluedMap formData = new MultivaluedMapImpl();
        formData.add("groupname", groupName);
        formData.add("username", username);

        // This call uses the no-result helper, so the server must answer 204 No Content; a 200
        // reply here would raise RequestException(200).
        postFormInNothingOut("/groups/addusertogroup", userToken, formData);
    }

    @Override
    public String editGroup(String userToken, String groupName, String newGroupName) {
        return null;
    }

    @Override
    public Group[] getGroups(String userToken) throws Exception {
        // Lists groups with no request body, so the token header is the only input.
        return postNothingInEntityOut("/groups", userToken, Group[].class);
    }

    @Override
    public Group[] getGroupsForUser(String userToken) throws Exception {
        // This is the same call as getGroups but at /groups/forme, so which user's groups come
        // back rests on the token alone.
        return postNothingInEntityOut("/groups/forme", userToken, Group[].class);
    }

    @Override
    public Group[] getGroupsForUser(String userToken, String username) throws Exception {
        MultivaluedMap formData = new MultivaluedMapImpl();
        formData.add("username", username);
        // The named user goes in the form, while the token still travels in the header.
        return postFormInEntityOut("/groups/foruser", userToken, formData, Group[].class);
    }

    @Override
    public Group getGroup(String userToken, String groupName) throws Exception {
        // The group name is appended to the path rather than sent as a form field; for the name
        // admins the request goes to /groups/admins.
        return postNothingInEntityOut("/groups/" + groupName, userToken, Group.class);
    }

    @Override
    public User[] getUsersInGroup(String userToken, String groupName) throws Exception {
        MultivaluedMap formData = new MultivaluedMapImpl();
        formData.add("groupname", groupName);
        // The reply is decoded as an array of User objects rather than as names.
        return postFormInEntityOut("/groups/usersingroup", userToken, formData, User[].class);
    }

    @Override
    public void removeUserFromGroup(String userToken, String username, String groupName) throws Exception {
        MultivaluedMap formData = new MultivaluedMapImpl();
        formData.add("groupname", groupName);
        formData.add("username", username);
        // As with adding a member, a 204 reply is required.
        postFormInNothingOut("/groups/removeuserfromgroup", userToken, formData);
    }

    @Override
    public Group[] getAllGroupsOwnedByUser(String userToken, String username) {
        return new Group[0];
    }
}
