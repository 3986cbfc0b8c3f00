/*
 * Defines the contract that every data source behind the app must meet, covering apps, users,
 * groups and their membership links, sessions and tokens, resources and permissions. Source names
 * the two kinds of backing store, and setDataLocation gives an implementation its location and
 * credentials. Most methods take the caller's user token first, which scopes the read or write to
 * that caller. Token and session methods are keyed by an app key or by the token itself.
 */
package edu.fenmeno.securityuserapp.db.interfaces;

import edu.fenmeno.securityuserapp.db.objects.App;
import edu.fenmeno.securityuserapp.db.objects.Group;
import edu.fenmeno.securityuserapp.db.objects.Permission;
import edu.fenmeno.securityuserapp.db.objects.Resource;
import edu.fenmeno.securityuserapp.db.objects.User;
import edu.fenmeno.securityuserapp.db.objects.UserInGroupLink;
import edu.fenmeno.securityuserapp.db.objects.UserSession;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * The methods that all data sources must implement.
 * The types used here correspond to those in the db/objects directory.
 *
 */
public interface DataAccessInterface {

	/**
	 * The two backing stores an implementation can be: comma-separated files or a database.
	 */
	enum Source {
		Csv, 
		Database
	}

	/**
	 * Result of getTokenStatus, which separates blank, malformed, expired and unknown tokens,
	 * where isTokenValid and isTokenExpired give only a boolean.
	 */
	enum TokenStatus{
		Ok, Blank, Malformed, Expired, NotFound
	}

	/**
	 * Where the data lives, plus the username and password used to reach it.
	 */
	void setDataLocation(String dataLocation, String username, String pw);

	App getAppFromAppKey(String appKey) throws Exception;
	App getAppFromUserToken(String token) throws Exception;
	boolean isUserInDatabase(String appKey, String username) throws Exception;
	User getUserFromUserToken(String userToken) throws Exception;
	User getUser(String userToken, String username) throws Exception;
	User getUserFromAppKey(String appKey, String username) throws Exception;
	/**
	 * The only lookup that takes a data location and returns untyped rows, and it declares no
	 * checked exception.
	 */
	List<Object> getByColumn(String datalocation, String col, String value);
	void deleteUserToken(String token) throws Exception;
	boolean isTokenValid(String token) throws Exception;
	UserSession getUserSession(String token) throws Exception;
	List<UserSession> getUserSessions(String appKey, String appUser) throws Exception;
	void saveUser(String userToken, User user) throws Exception;
	List<User> getUsers(String userToken) throws Exception;	
	void removeExpiredTokens(String appKey) throws Exception;
	void removeUserTokens(String appKey, String appUser) throws Exception;
	void addSession(String appKey, UserSession session) throws Exception;
	void addUser(String userToken, User user) throws Exception;
	List<Group> getGroups(String userToken) throws Exception;
	List<UserInGroupLink> getUserInGroupLinksAll(String userToken) throws Exception;
	void saveUserInGroupLinksAll(String userToken, List<UserInGroupLink> links) throws Exception;
	Group getGroup(String userToken, String groupName) throws Exception;
	List<User> getUsersInGroup(String userToken, String groupName) throws Exception;
	void addUserToGroup(String userToken, String username, String groupName) throws Exception;
	Group addGroup(String userToken, Group group) throws Exception;
	/**
	 * These three return an int id for a new group, user or resource, scoped by the caller's
	 * token.
	 */
	int getNextAvailableGroupId(String userToken) throws Exception;
	int getNextAvailableUserId(String userToken) throws Exception;
	int getNextAvailableResourceId(String userToken) throws Exception;
	void removeGroup(String userToken, String groupName) throws Exception;
	Resource[] getResources(String userToken) throws Exception;
	Permission[] getPermissions(String userToken) throws Exception;
	void savePermissions(String userToken, List<Permission> perms) throws Exception;
	void saveResources(String userToken, Resource[] resources) throws Exception;
	Permission[] getPermissionsForResource(String userToken, int resourceId) throws Exception;
	void removeUserFromGroup(String userToken, String username, String groupName) throws Exception;
	Resource getResourceById(String userToken, int resourceId) throws Exception;
	/**
	 * Expiry is handled per app key, either for all of one user's tokens or for a single token's
	 * date.
	 */
	void expireTokensForUser(String appKey, String username) throws Exception;
	Date getTokenExpiration(String appKey, String userToken) throws Exception;
	void updateTokenExpiration(String appKey, String userToken, Date expires) throws Exception;
	boolean isTokenExpired(String token) throws Exception;
	TokenStatus getTokenStatus(String token) throws Exception;
	/**
	 * Declares only IOException, so implementations cannot throw other checked exceptions from
	 * this method.
	 */
	void removePermissionsForResource(String userToken, int resourceId) throws IOException;
}
