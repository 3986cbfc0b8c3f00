/*
 * Exposes REST endpoints under "groups" to list, create, read and delete groups and to add or
 * remove members. Every annotated endpoint verifies the usertoken header with TokenValidator
 * before reading or changing data. It then builds fresh group and user helpers and passes the same
 * token to each helper call. The username "*" is a marker: listing with it returns every group,
 * and membership calls store or remove it as one entry that stands for all users. Changes to a
 * group are allowed only to an Admin or to the group's owner. deleteGroup identifies the Admin by
 * comparing ids with the user named "Admin", while the membership endpoints compare the caller's
 * username to "Admin" ignoring case.
 */
package edu.fenmeno.securityuserapp.api.impl;

import edu.fenmeno.securityuserapp.api.helpers.GroupMgmtHelpers;
import edu.fenmeno.securityuserapp.api.helpers.UserMgmtHelpers;
import edu.fenmeno.securityuserapp.api.interfaces.GroupMgmtInterface;
import edu.fenmeno.securityuserapp.db.objects.Group;
import edu.fenmeno.securityuserapp.db.objects.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * @see GroupMgmtInterface
 */
@Path("groups")
public class GroupMgmt implements GroupMgmtInterface {
	/**
	 * Marker username meaning every user, both for listing and for membership entries.
	 */
	private final String ALL_USERS = "*";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.fenmeno.securityuserapp.api.interfaces.GroupMgmtInterface#getGroups(java
	 * .lang.String)
	 */
	@Override
	@POST
    @Produces("application/json")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Group[] getGroups(@HeaderParam("usertoken") String userToken) throws Exception {
		// Passing the "*" marker makes the shared method return every group, not one user's
		// groups.
		return this.getGroupsForUser_shared(userToken, ALL_USERS);
	}

	/**
	 * Uses the DELETE method with the group name taken from a form body.
	 */
	@Path("delete")
	@DELETE
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void deleteGroup(
			@HeaderParam("usertoken") String userToken, 
			@FormParam("groupname") String groupName) throws Exception {
		UserMgmtHelpers userHelper = new UserMgmtHelpers();
		new TokenValidator().verifyToken(userToken);
		GroupMgmtHelpers groupHelper = new GroupMgmtHelpers();
		Group group = groupHelper.getGroup(userToken, groupName);
		if (group == null) {
			throw new IllegalArgumentException("ERROR: No group found with groupName = " + groupName);
		}
		User currentUser = userHelper.getUserByToken(userToken);
		User adminUser = userHelper.getUser(userToken, "Admin");
		// Allowed when the caller is the user named exactly "Admin", matched by id, or the group's
		// owner.
		if (currentUser.id != adminUser.id && currentUser.id != group.ownerUserId) {
			throw new IllegalArgumentException("User performing this action is not authorized to delete group '" + groupName + "'");
		}
		// The existence and authority checks above all run before this call, so a refused request
		// changes nothing.
		groupHelper.deleteGroup(userToken, groupName);
	}

	/**
	 * Shared method used to get groups for a user.
	 * 
	 * @param userToken
	 * @param username
	 * @return
	 * @throws Exception
	 */
	private Group[] getGroupsForUser_shared(String userToken, String username) throws Exception {
		// Chooses the groups by username: "*" returns all groups, null or empty returns the
		// caller's groups found through the token, and any other name returns that user's groups.
		// For example, the "forme" endpoint passes null and so reaches the second case.
		UserMgmtHelpers userHelper = new UserMgmtHelpers();
		new TokenValidator().verifyToken(userToken);
		GroupMgmtHelpers groupHelper = new GroupMgmtHelpers();
		// Each branch replaces this list, so the empty list is never returned as it stands.
		List<Group> groups = new ArrayList<Group>();
		if (ALL_USERS.equals(username)) {
			groups = groupHelper.getAllGroups(userToken);
		}
		else if (username == null || username.length() == 0) {
			User userLoggedIn = userHelper.getUserByToken(userToken);
			groups = groupHelper.getGroupsForUser(userToken, userLoggedIn.username);
		}
		else {
			groups = groupHelper.getGroupsForUser(userToken, username);
		}
		// Passing a zero-length array lets toArray allocate one of the right size.
		return groups.toArray(new Group[0]);
	}

	/**
	 * Get a HashSet of the unique Group ids in a Group list.
	 * 
	 * @param groups
	 * @return
	 */
	public HashSet<Integer> getGroupIdSet(List<Group> groups) {
		// Duplicate ids collapse; for groups with ids 3, 3 and 7 the set is {3, 7}, and an empty
		// list gives an empty set.
		HashSet<Integer> groupIds = new HashSet<Integer>();
		for (Group g : groups) {
			groupIds.add(g.id);
		}
		return groupIds;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.fenmeno.securityuserapp.api.interfaces.GroupMgmtInterface#addGroup(java
	 * .lang.String, java.lang.String)
	 */
	@Override
	@Path("add")
	@POST
    @Produces("application/json")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Group addGroup(
			@HeaderParam("usertoken") String userToken, 
			@FormParam("groupname") String groupName) throws Exception {

		// Verify user token and get user info
		new TokenValidator().verifyToken(userToken);

		GroupMgmtHelpers groupMgmt = new GroupMgmtHelpers();
		UserMgmtHelpers userMgmt = new UserMgmtHelpers();

		// Get user info
		User user = userMgmt.getUserByToken(userToken);

		// The group is built with id -1, the caller as owner and the current time; the value
		// returned is the one addGroup gives back.
		Group group = new Group(-1, groupName, user.id, new Date());

		return groupMgmt.addGroup(userToken, group);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.fenmeno.securityuserapp.api.interfaces.GroupMgmtInterface#editGroup(java
	 * .lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public String editGroup(String userToken, String groupName, String newGroupName) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.fenmeno.securityuserapp.api.interfaces.GroupMgmtInterface#getGroup(java
	 * .lang.String, java.lang.String)
	 */
	@Override
	@Path("{groupname}")
	@POST
    @Produces("application/json")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)	
	public Group getGroup(@HeaderParam("usertoken") String userToken, 
			@PathParam("groupname") String groupName) 
			throws Exception 
	{
		new TokenValidator().verifyToken(userToken);
		GroupMgmtHelpers groupMgmt = new GroupMgmtHelpers();
		// There is no ownership check: any valid token can read a group by its name.
		return groupMgmt.getGroup(userToken, groupName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.fenmeno.securityuserapp.api.interfaces.GroupMgmtInterface#addUserToGroup
	 * (java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	@Path("addusertogroup")
	@POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void addUserToGroup(
			@HeaderParam("usertoken") String userToken, 
			@FormParam("username") String username, 
			@FormParam("groupname") String groupName)
			throws Exception {
		new TokenValidator().verifyToken(userToken);
		GroupMgmtHelpers groupMgmt = new GroupMgmtHelpers();
		UserMgmtHelpers userMgmt = new UserMgmtHelpers();
		// The "*" marker skips the user lookup and is passed on to the helper as the username to
		// add.
		if (!ALL_USERS.equals(username)) {
			// Check to see if user exists
			User user = username == null ? null : userMgmt.getUser(userToken, username);
			if (user == null) {
				throw new IllegalArgumentException("ERROR: No user found with username = " + username);
			}
		}
		// Check to see if group exists
		Group group = groupMgmt.getGroup(userToken, groupName);
		if (group == null) {
			throw new IllegalArgumentException("ERROR: No group found with groupName = " + groupName);
		}
		// Check that current user is either the group owner or an Admin
		User currentUser = userMgmt.getUserByToken(userToken);
		// Admin status here is a case-insensitive match on the caller's username, and ownership is
		// an id match.
		if (!"Admin".equalsIgnoreCase(currentUser.username) 
				&& group.ownerUserId != currentUser.id) {
			throw new IllegalArgumentException("User performing this action must be an Admin or the owner of the group");
		}
		// Reached only after the user, the group and the caller's authority have all been checked,
		// in that order.
		groupMgmt.addUserToGroup(userToken, username, groupName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.fenmeno.securityuserapp.api.interfaces.GroupMgmtInterface#getGroupsForUser
	 * (java.lang.String, java.lang.String)
	 */
	@Override
	@Path("foruser")
	@POST
    @Produces("application/json")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Group[] getGroupsForUser(@HeaderParam("usertoken") String userToken, 
			@FormParam("username") String username) throws Exception 
	{
		// A null or empty username falls back to the caller's own groups in the shared method.
		return this.getGroupsForUser_shared(userToken, username);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.fenmeno.securityuserapp.api.interfaces.GroupMgmtInterface#getGroupsForUser
	 * (java.lang.String)
	 */
	@Override
	@Path("forme")
	@POST
    @Produces("application/json")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)	
	public Group[] getGroupsForUser(@HeaderParam("usertoken") String userToken) throws Exception {
		// Passing null selects the caller's own groups through the token.
		return this.getGroupsForUser_shared(userToken, null);
	}

	@Override
	@Path("removeuserfromgroup")
	@POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)	
	public void removeUserFromGroup(
			@HeaderParam("usertoken") String userToken, 
			@FormParam("username") String username,
			@FormParam("groupname") String groupName) throws Exception {

		UserMgmtHelpers userHelper = new UserMgmtHelpers();
		new TokenValidator().verifyToken(userToken);
		GroupMgmtHelpers groupHelper = new GroupMgmtHelpers();
		
		// Get current user info
		User currentUser = userHelper.getUserByToken(userToken);
		Group group = groupHelper.getGroup(userToken, groupName);
		boolean isAdmin = "Admin".equalsIgnoreCase(currentUser.username);
		// Users and groups are looked up before any check. For "*" the lookup result is not
		// needed, because the next check lets the marker through even when no such user exists.
		User userToRemove = userHelper.getUser(userToken, username);

		// Check to see if user exists; '*' stands for all users
		if (userToRemove == null && !ALL_USERS.equals(username)) {
			throw new IllegalArgumentException("ERROR: No user found with username = " + username);
		}

		// Check to see if group exists
		if (group == null) {
			throw new IllegalArgumentException("ERROR: No group found with groupName = " + groupName);
		}

		// Check if user has authority to remove user from group
		if (!isAdmin && group.ownerUserId != currentUser.id) {
			throw new IllegalArgumentException("User performing this action must be an Admin or the owner of the group");
		}
		
		// A single user cannot be removed while the group contains the '*' (all users) indicator
		if (!ALL_USERS.equals(username) && groupHelper.isGroupContainsAllUsers(userToken, groupName)) {
			throw new IllegalArgumentException("Group contains all users indicator.  You must first remove this using '*' for all users.");
		}
		
		// Remove user from group
		groupHelper.removeUserFromGroup(userToken, username, groupName);
	}

	@Override
	@Path("usersingroup")
	@POST
    @Produces("application/json")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)	
	public User[] getUsersInGroup(@HeaderParam("usertoken") String userToken, @FormParam("groupname") String groupName)
			throws Exception {

		// Check to see if token is valid
		new TokenValidator().verifyToken(userToken);

		// Get users in group
		GroupMgmtHelpers groupHelper = new GroupMgmtHelpers();
		List<User> usersInGrp = groupHelper.getUsersInGroup(userToken, groupName);
		// Passwords are hidden through UserMgmt before the list is copied into the array that is
		// returned.
		new UserMgmt().hidePasswords(usersInGrp);
		return usersInGrp.toArray(new User[usersInGrp.size()]);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * edu.fenmeno.securityuserapp.api.interfaces.GroupMgmtInterface#getAllGroupsOwnedByUser
	 * (java.lang.String, java.lang.String)
	 */
	@Override
	public Group[] getAllGroupsOwnedByUser(String userToken, String username) {
		throw new IllegalStateException("METHOD NOT YET IMPLEMENTED!");
	}
}
