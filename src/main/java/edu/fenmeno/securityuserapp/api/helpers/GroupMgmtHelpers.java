/*
 * Handles group operations for an app. Most public methods first pass the user token through
 * verifyUserToken, which throws IllegalArgumentException on a bad token, and then delegate to the
 * data-access object. Membership is stored as a flat list of user-in-group links, where a userId
 * of -1 stands for every user. getGroupsForUser and removeUserFromGroup load that whole list and
 * filter or rewrite it in memory.
 */
package edu.fenmeno.securityuserapp.api.helpers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import edu.fenmeno.securityuserapp.db.interfaces.DataAccessInterface;
import edu.fenmeno.securityuserapp.db.objects.App;
import edu.fenmeno.securityuserapp.db.objects.Group;
import edu.fenmeno.securityuserapp.db.objects.User;
import edu.fenmeno.securityuserapp.db.objects.UserInGroupLink;

import java.util.ArrayList;
import java.util.List;

/***********************************************************
 * GroupMgmtHelpers.java
 ***********************************************************/
public class GroupMgmtHelpers {
	/**
	 * Comes from a new AppHelpers through DataAccessHelpers, and is null when the configured
	 * database is not CSV.
	 */
	private DataAccessInterface mDataAccess = null;

	private static final String ERROR_MSG_BAD_APP_KEY    = "Bad app key";
	private static final String ERROR_MSG_BAD_USER_TOKEN = "Bad user token";

	public GroupMgmtHelpers() throws Exception {
		mDataAccess = new DataAccessHelpers().getDataAccess();
	}

	/*********************************************************** 
	 * verifyUserToken() - Verify that user token is valid
	 *
	 * @param userToken
	 * @throws Exception
	 ***********************************************************/
	private void verifyUserToken(String userToken) throws Exception {
		// A token passes only if it maps to an app and the data layer also reports it valid.
		App app = mDataAccess.getAppFromUserToken(userToken);
		if (app == null || !mDataAccess.isTokenValid(userToken)) {
			throw new IllegalArgumentException(ERROR_MSG_BAD_USER_TOKEN);
		}
	}

	/***********************************************************
	 * getAllGroups() - 
	 *
	 * @param userToken
	 * @return
	 * @throws Exception
	 ***********************************************************/
	public List<Group> getAllGroups(String userToken) throws Exception {
		verifyUserToken(userToken);
		return mDataAccess.getGroups(userToken);
	}

	/***********************************************************
	 * getGroupsForUser() - 
	 *
	 * @param userToken
	 * @param username
	 * @return
	 * @throws Exception
	 ***********************************************************/
	public List<Group> getGroupsForUser(String userToken, String username) throws Exception {
		verifyUserToken(userToken);
		// Groups and links are loaded in full once and matched in memory below.
		List<Group> allGroups = mDataAccess.getGroups(userToken);
		User user = mDataAccess.getUser(userToken, username);
		List<UserInGroupLink> userInGroupLinks = mDataAccess.getUserInGroupLinksAll(userToken);

		if (user == null) {
			throw new IllegalArgumentException("Username not found: " + username);
		}

		List<Group> groupsForUser = new ArrayList<Group>();
		for (UserInGroupLink link:userInGroupLinks) {
			// A userId of -1 links the group to all users
			if (link.userId == user.id || link.userId == -1) {
				// Example: user id 7 with links (7,2), (-1,5) and (3,2) gives groups 2 and 5. A
				// group is added once per matching link, so a direct link plus a -1 link to the
				// same group lists it twice.
				Group group = getGroupFromId(allGroups, link.groupId);
				if (group != null) {
					groupsForUser.add(group);
				}
			}
		}

		return groupsForUser;
	}

	/**
	 * Linear search that returns the first group with the id, or null if none matches.
	 */
	private Group getGroupFromId(List<Group> allGroups, int groupId) {
		for (Group grp:allGroups) {
			if (grp.id == groupId) {
				return grp;
			}
		}
		return null;
	}

	/***********************************************************
	 * getGroup() - 
	 *
	 * @param userToken
	 * @param groupName
	 * @return
	 * @throws Exception 
	 ***********************************************************/
	public Group getGroup(String userToken, String groupName) throws Exception {
		verifyUserToken(userToken);
		return mDataAccess.getGroup(userToken, groupName);
	}

	/***********************************************************
	 * getUsersInGroup() - 
	 *
	 * @param userToken
	 * @param groupName
	 * @return
	 * @throws Exception 
	 ***********************************************************/
	public List<User> getUsersInGroup(String userToken, String groupName) throws Exception {
		verifyUserToken(userToken);
		return mDataAccess.getUsersInGroup(userToken, groupName);
	}

	/***********************************************************
	 * addGroup() - 
	 *
	 * @param userToken
	 * @param group
	 * @throws Exception
	 ***********************************************************/
	public Group addGroup(String userToken, Group group) throws Exception {
		verifyUserToken(userToken);

		return mDataAccess.addGroup(userToken, group);
	}

	/***********************************************************
	 * isGroupContainsAllUsers() - 
	 *
	 * @param userToken
	 * @param groupName
	 * @return 
	 * @throws Exception
	 ***********************************************************/
	public boolean isGroupContainsAllUsers(String userToken, String groupName) throws Exception {
		// groupName must name an existing group, since group.id is read below.
		Group group = mDataAccess.getGroup(userToken, groupName);
		List<UserInGroupLink> usersInGroups = mDataAccess.getUserInGroupLinksAll(userToken);

		for (UserInGroupLink link:usersInGroups) {
			// True as soon as any link ties this group to -1, meaning every user.
			if (link.groupId == group.id && link.userId == -1) {
				return true;
			}
		}
		return false;
	}

	/***********************************************************
	 * editGroup() - 
	 *
	 * @param userToken
	 * @param group
	 ***********************************************************/
	public void editGroup(String userToken, Group group) {

	}

	/***********************************************************
	 * addUserToGroup() - 
	 *
	 * @param userToken
	 * @param username
	 * @param groupName
	 * @throws Exception 
	 ***********************************************************/
	public void addUserToGroup(String userToken, String username,
			String groupName) throws Exception {
		verifyUserToken(userToken);

		mDataAccess.addUserToGroup(userToken, username, groupName);
	}

	/***********************************************************
	 * groupToJson() - 
	 *
	 * @param group
	 * @return 
	 ***********************************************************/
	public String groupToJson(Group group) {

		// Plain Gson writes every non-transient field of Group, unlike userToJson in
		// UserMgmtHelpers, which keeps only @Expose fields.
		Gson gson = new GsonBuilder().create();
		String json = gson.toJson(group);

		return json;
	}

	/***********************************************************
	 * deleteGroup() - 
	 *
	 * @param userToken
	 * @param groupName
	 * @throws Exception 
	 ***********************************************************/
	public void deleteGroup(String userToken, String groupName) throws Exception {
		verifyUserToken(userToken);

		mDataAccess.removeGroup(userToken, groupName);
	}

	/***********************************************************
	 * removeUserFromGroup() - 
	 *
	 * @param userToken
	 * @param username
	 * @param groupName
	 * @throws Exception 
	 ***********************************************************/
	public void removeUserFromGroup(String userToken, String username,	String groupName) throws Exception {
		verifyUserToken(userToken);

		// An unknown username gives a null user, so no link matches except in the "*" case below;
		// groupName must exist, since group.id is read.
		User user = mDataAccess.getUser(userToken, username);
		Group group = mDataAccess.getGroup(userToken, groupName);
		List<UserInGroupLink> links = mDataAccess.getUserInGroupLinksAll(userToken);

		// Iterating backwards keeps the indices of elements not yet visited stable when remove(i)
		// shifts the later ones left.
		for (int i = links.size() - 1; i >= 0; i--) {
			UserInGroupLink link = links.get(i);
			// A username of "*" drops every link to the group, including a -1 link. Otherwise only
			// links whose userId equals this user's id go, so a -1 link to the group stays.
			if ("*".equals(username) && link.groupId == group.id) {
				links.remove(i);
			}
			else {
				if (user != null && link.groupId == group.id && link.userId == user.id) {
					links.remove(i);
				}
			}
		}

		// The edited list is written back whole; removals take effect only through this save.
		mDataAccess.saveUserInGroupLinksAll(userToken, links);
	}

}
