/*
 * Stores apps, users, sessions, groups, group memberships, resources and permissions as CSV files
 * under one root folder: apps.csv at the root and one app_<appKey> folder per app holding the
 * other tables. Most calls take a user token of the form appToken:sessionToken. They find the app
 * whose Token column matches the first part, then build the per-app file path from its AppKey.
 * CsvHelpers turns lines into objects and back, and each write hands it the whole list of lines
 * together with that table's shared static lock. Writers put a '#'-prefixed header first, and
 * loops over raw lines skip index 0.
 */
package edu.fenmeno.securityuserapp.db.csv;

import edu.fenmeno.securityuserapp.db.interfaces.DataAccessInterface;
import edu.fenmeno.securityuserapp.db.objects.App;
import edu.fenmeno.securityuserapp.db.objects.Group;
import edu.fenmeno.securityuserapp.db.objects.Permission;
import edu.fenmeno.securityuserapp.db.objects.Resource;
import edu.fenmeno.securityuserapp.db.objects.User;
import edu.fenmeno.securityuserapp.db.objects.UserInGroupLink;
import edu.fenmeno.securityuserapp.db.objects.UserSession;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * CSV implementation of DataAccessInterface.
 */
public class DataAccessCsv implements DataAccessInterface {

	/**
	 * Root folder for all tables. setDataLocation replaces it, and every path built below reads it
	 * fresh.
	 */
	private String mCsvDir = "";
	
	private Properties mAppProps = null;
	
	/**
	 * Created once per instance and used for every file read, parse and write.
	 */
	private CsvHelpers mCsvHelper = null;

	public DataAccessCsv(String csvDir, Properties appProps) {
		mCsvDir = csvDir;
		mAppProps = appProps;
		mCsvHelper = new CsvHelpers();
	}
	
	@Override
	public void setDataLocation(String csvPathOrDbUrl,
			String jdbcUsername, String jdbcPassword) {
		// Only the path is kept; this class does not store the JDBC username and password.
		mCsvDir = csvPathOrDbUrl;
	}
	
	/**
	 * Read csv_dir/apps.csv, and look for the line whose AppKey matches appKey.
	 * @return null if app can't be found for given app key
	 */
	@Override
	public App getAppFromAppKey(String appKey) throws IOException {
		String csvPath = mCsvDir + "/apps.csv";
		// The canonical path is printed on every lookup, with '.' and '..' in the configured
		// folder resolved.
		System.out.println("Loading apps from: " + new File(csvPath).getCanonicalPath());
		List<String[]> matchingLines = mCsvHelper.getCsvLine(csvPath, "AppKey", appKey, false, CsvHelpers.sLockApps);
		App app = null;
		// Only a single match counts, so no match or a duplicated AppKey leaves app as null.
		if (matchingLines.size() == 1) {
			app = mCsvHelper.getApp(matchingLines.get(0));
		}
		return app;
	}
	
	/**
	 * Read apps.csv, and look for the line whose Token matches the part of userToken before the first ':'.
	 * @return If no app could be found, return null.
	 */
	@Override
	public App getAppFromUserToken(String userToken) throws IOException {
		// Everything before the first ':' is the app token, and a token without ':' is used whole.
		// For 'abc:def' this looks up Token 'abc'.
		String appUuid = userToken.split(":")[0];
		String appCsvPath = mCsvDir + "/apps.csv";
		List<String[]> matches = mCsvHelper.getCsvLine(appCsvPath, "Token", appUuid, true, CsvHelpers.sLockApps);
		App app = null;
		if (matches.size() == 1) {
			app = mCsvHelper.getApp(matches.get(0));
		}
		return app;
	}

	/**
	 * Read apps.csv to find the app.
	 * Then read app_<appKey>/users.csv to see if a line exists for the given username.
	 */
	@Override
	public boolean isUserInDatabase(String appKey, String username) throws ParseException, IOException {
    	App app = getAppFromAppKey(appKey);
    	// The result here only decides whether getUserFromAppKey is called, which looks the app up
    	// again itself.
    	User user = app == null ? null : getUserFromAppKey(app.appKey, username);
		return user != null;
	}
	
	@Override
	public User getUserFromAppKey(String appKey, String username) throws ParseException, IOException {
		App app = getAppFromAppKey(appKey);
		// An unknown or duplicated app key gives no user, because getAppFromAppKey returns null
		// for it.
		if (app == null) {
			return null;
		}
		// Users live per app; for example, key 'demo' gives <csvDir>/app_demo/users.csv.
		String csvUsersPath = mCsvDir + "/app_" + app.appKey + "/users.csv";
		List<String[]> matchingLines = mCsvHelper.getCsvLine(csvUsersPath, "Username", username, false, CsvHelpers.sLockUsers);
		User user = null;
		// A username listed twice counts as not found, the same as an absent one.
		if (matchingLines.size() == 1) {
			user = mCsvHelper.getUser(matchingLines.get(0));
		}
		return user;
	}
	
	@Override
	public List<Object> getByColumn(String userToken, String tableName, String columnName) {
		// Not supported by the CSV implementation
		return null;
	}
	
	/**
	 * Read from app_<appKey>/userSessions.csv. Drop the line, if it exists.
	 */
	@Override
	public void deleteUserToken(String userToken) throws IOException, ParseException {
		App app = getAppFromUserToken(userToken);
		// Without an app or a session part there is nothing to delete.
		if (app == null || userToken.split(":").length < 2) {
			return;
		}
		String userSessionsCsvPath = mCsvDir + "/app_" + app.appKey + "/userSessions.csv";
		List<String[]> allLines = mCsvHelper.readAllLines(userSessionsCsvPath, false, CsvHelpers.sLockUserSessions);
		// Starts at 1 so the header line is never parsed as a session.
		for (int i = 1; i < allLines.size(); i++) {
			UserSession session = mCsvHelper.getUserSession(allLines.get(i));
			// The session part is the text between the first and second ':'; for 'abc:def' it is
			// 'def'.
			String userTokenUuid = userToken.split(":")[1];
			if (userTokenUuid.equals(session.token)) {
				// Only the first matching session is removed, and the break also stops the loop
				// from running on after remove has shifted the indexes.
				allLines.remove(i);
				break;
			}
		}
		// The file is rewritten even when nothing matched.
		mCsvHelper.writeAllLines(userSessionsCsvPath, allLines, CsvHelpers.sLockUserSessions);
	}
	
	@Override
	public boolean isTokenValid(String userToken) throws Exception {
		// Only Ok counts as valid; Expired, NotFound, Blank and Malformed all give false.
		return TokenStatus.Ok.equals(getTokenStatus(userToken));
	}
	
	@Override
	public boolean isTokenExpired(String userToken) throws Exception {
		TokenStatus tokenStatus = getTokenStatus(userToken);
		return TokenStatus.Expired.equals(tokenStatus);
	}

	@Override
	public TokenStatus getTokenStatus(String userToken) throws Exception {
		// The checks run in a fixed order and return the first failure: empty token, unknown app,
		// wrong part count, session not found, blank stored token, then expiry.
		if (userToken == null || userToken.length() == 0) {
			return TokenStatus.Blank;
		}
		App app = getAppFromUserToken(userToken);
		// An unknown app token is reported as Malformed, before the part count is checked.
		if (app == null) {
			return TokenStatus.Malformed;
		}
		String userSessionCsvPath = mCsvDir + "/app_" + app.appKey + "/userSessions.csv";

		String[] parts = userToken.split(":");
		// Exactly one ':' is required, so 'abc' and 'abc:def:ghi' are both Malformed even when
		// 'abc' names an app.
		if (parts.length != 2) {
			return TokenStatus.Malformed;
		}
		String userTokenUuid = parts[1];

		List<String[]> matchingLines = mCsvHelper.getCsvLine(userSessionCsvPath, "Token", userTokenUuid, true, CsvHelpers.sLockUserSessions);
		// Zero sessions and several sessions with this token both give NotFound.
		if (matchingLines.size() != 1) {
			return TokenStatus.NotFound;
		}

		UserSession session = mCsvHelper.getUserSession(matchingLines.get(0));
		if (session.token == null || session.token.length() == 0) {
			return TokenStatus.Blank;
		}
		
		// An expiry equal to or later than the current time still counts as Ok.
		// expireTokensForUser sets expiry to now, so a later check sees Expired.
		if (session.expires.before(new Date())) {
			return TokenStatus.Expired;
		}

		return TokenStatus.Ok;
	}
	
	@Override
	public User getUserFromUserToken(String userToken) throws ParseException, IOException {
		User user = null;
		App app = getAppFromUserToken(userToken);
		// The session supplies the username; the app is looked up separately to build the
		// users.csv path.
		UserSession session = getUserSession(userToken);
		if (session == null) {
			return user;
		}
		String usersCsvPath = mCsvDir + "/app_" + app.appKey + "/users.csv";
		List<String[]> matches = mCsvHelper.getCsvLine(usersCsvPath, "Username", session.username, false, CsvHelpers.sLockUsers);
		if (matches.size() == 1) {
			user = mCsvHelper.getUser(matches.get(0));				
		}
		return user;
	}
	
	@Override
	public User getUser(String userToken, String username) throws IOException, ParseException {
		User user = null;
		App app = getAppFromUserToken(userToken);
		// Unlike getUserFromUserToken, this needs no session, only a token whose first part
		// matches an app.
		String usersCsvPath = mCsvDir + "/app_" + app.appKey + "/users.csv";
		List<String[]> matches = mCsvHelper.getCsvLine(usersCsvPath, "Username", username, false, CsvHelpers.sLockUsers);
		if (matches.size() == 1) {
			user = mCsvHelper.getUser(matches.get(0));
		}
		return user;
	}
	
	@Override
	public UserSession getUserSession(String userToken) throws IOException, ParseException {
		String csvPath = getCsv(userToken, "userSessions.csv");
		// The token must contain ':', otherwise index 1 throws ArrayIndexOutOfBoundsException.
		String userTokenUuid = userToken.split(":")[1];
		List<String[]> matches = mCsvHelper.getCsvLine(csvPath, "Token", userTokenUuid, true, CsvHelpers.sLockUserSessions);
		UserSession session = null;
		if (matches.size() == 1) {
			session = mCsvHelper.getUserSession(matches.get(0));
		}
		return session;
	}
	
	@Override
	public void saveUser(String userToken, User user) throws IOException, ParseException {
		String csvPath = getCsv(userToken, "users.csv");
		
		List<String[]> usersCsv = mCsvHelper.getCsvLine(csvPath, "Username", "*", false, CsvHelpers.sLockUsers);
		// Rows are replaced in place, so their order is kept in the rewritten file.
		for (int i = 0; i < usersCsv.size(); i++) {
			User u = mCsvHelper.getUser(usersCsv.get(i));
			// The match ignores case. If no row matches, nothing is added and the file is
			// rewritten with the same users.
			if (u.username.equalsIgnoreCase(user.username)) {
				usersCsv.remove(i);
				usersCsv.add(i, mCsvHelper.getUserCsvLine(user));
			}
		}
		
		// The rebuilt list is written whole, so the commented header has to go back in first.
		usersCsv.add(0, getHeaderAsComment(TableType.User));
		mCsvHelper.writeAllLines(csvPath, usersCsv, CsvHelpers.sLockUsers);
	}

	@Override
	public List<User> getUsers(String userToken) throws ParseException, IOException {
		List<String[]> lines = loadLines(userToken, "users.csv", CsvHelpers.sLockUsers);
		List<User> users = new ArrayList<User>();
		for (String[] line : lines) {
			users.add(mCsvHelper.getUser(line));
		}
		return users;
	}
	
	@Override
	public List<UserSession> getUserSessions(String appKey, String username) throws IOException, ParseException {
		App app = getAppFromAppKey(appKey);
		// loadLines resolves the app only from the text before the first ':', so the app's own
		// token followed by any session part points it at this app's folder.
		String userTokenFake = app.token + ":x";		
		List<String[]> lines = loadLines(userTokenFake, "userSessions.csv", CsvHelpers.sLockUserSessions);
		List<UserSession> sessions = new ArrayList<UserSession>();
		for (String[] line : lines) {
			UserSession session = mCsvHelper.getUserSession(line);
			// Usernames are compared ignoring case.
			if (username.equalsIgnoreCase(session.username)) {
				sessions.add(session);
			}
		}
		return sessions;
	}

	/**
	 * Drop sessions without an expiration or that expired more than two weeks ago.
	 */
	@Override
	public void removeExpiredTokens(String appKey) throws IOException, ParseException {
		App app = getAppFromAppKey(appKey);
		String sessionCsvPath = mCsvDir + "/app_" + app.appKey + "/userSessions.csv";
		List<String[]> allLines = mCsvHelper.readAllLines(sessionCsvPath, false, CsvHelpers.sLockUserSessions);

		Date now = new Date();
		// Fourteen days in milliseconds is 14*24*60*60*1000 = 1,209,600,000; the long literals
		// keep the product in long arithmetic.
		Date twoWeeksAgo = new Date(now.getTime() - (14l * 24l * 60l * 60l * 1000l));
		int numLinesStart = allLines.size();
		// Walking backwards lets remove(i) run without skipping the next line, and stopping at i >
		// 0 keeps the header.
		for (int i = allLines.size() - 1; i > 0; i--) {
			UserSession session = mCsvHelper.getUserSession(allLines.get(i));
			// A session that expired one day ago is kept. A session that expired 15 days ago, or
			// one with no expiry, is dropped.
			if (session.expires == null || session.expires.before(twoWeeksAgo)) {
				allLines.remove(i);
			}
		}
		// The file is rewritten only when at least one line was removed.
		if (allLines.size() < numLinesStart) {
			mCsvHelper.writeAllLines(sessionCsvPath, allLines, CsvHelpers.sLockUserSessions);
		}
	}

	@Override
	public void removeUserTokens(String appKey, String username) throws IOException, ParseException {
		App app = getAppFromAppKey(appKey);
		String sessionCsvPath = mCsvDir + "/app_" + app.appKey + "/userSessions.csv";
		List<String[]> allLines = mCsvHelper.readAllLines(sessionCsvPath, false, CsvHelpers.sLockUserSessions);
		
		// The loop walks backwards for safe removal and keeps the header at index 0. Every session
		// of the user goes, whatever its expiry.
		for (int i = allLines.size() - 1; i > 0; i--) {
			UserSession session = mCsvHelper.getUserSession(allLines.get(i));
			if (username.equalsIgnoreCase(session.username)) {
				allLines.remove(i);
			}
		}
		
		// Rewritten even if the user had no sessions.
		mCsvHelper.writeAllLines(sessionCsvPath, allLines, CsvHelpers.sLockUserSessions);
	}

	@Override
	public void addSession(String appKey, UserSession session) throws IOException {
		App app = getAppFromAppKey(appKey);
		String sessionsCsvPath = mCsvDir + "/app_" + app.appKey + "/userSessions.csv";
		List<String[]> lines = mCsvHelper.readAllLines(sessionsCsvPath, false, CsvHelpers.sLockUserSessions);
		// The new session line is appended at the end of the file.
		lines.add(mCsvHelper.getUserSessionCsvLine(session));
		mCsvHelper.writeAllLines(sessionsCsvPath, lines, CsvHelpers.sLockUserSessions);		
	}
	
	@Override
	public void addUser(String userToken, User user) throws IOException, ParseException {
		App app = getAppFromUserToken(userToken);
		String userCsvPath = mCsvDir + "/app_" + app.appKey + "/users.csv";
		List<String[]> allUsers = mCsvHelper.readAllLines(userCsvPath, false, CsvHelpers.sLockUsers);
		// Names are compared ignoring case across all users, so 'Bob' is rejected when 'bob'
		// exists.
		if (isAnotherUserWithSameName(userToken, user.username)) {
			throw new IllegalArgumentException("Another user has the same username");
		}
		// The id and creation time are written onto the passed object, so the caller sees them
		// after the call. If the highest id is 7, the new user gets 8.
		user.id = getNextAvailableUserId(userToken);
		user.created = new Date();
		allUsers.add(mCsvHelper.getUserCsvLine(user));
		mCsvHelper.writeAllLines(userCsvPath, allUsers, CsvHelpers.sLockUsers);
	}

	@Override
	public List<Group> getGroups(String userToken) throws IOException, ParseException {
		List<String[]> lines = loadLines(userToken, "groups.csv", CsvHelpers.sLockGroups);
		List<Group> groups = new ArrayList<Group>();
		for (String[] line : lines) {
			groups.add(mCsvHelper.getGroup(line));
		}
		return groups;
	}
	
	public void saveGroups(String userToken, List<Group> groups) throws IOException, ParseException {
		List<String[]> lines = new ArrayList<String[]>();
		lines.add(getHeaderAsComment(TableType.Group));
		for (Group group : groups) {
			lines.add(mCsvHelper.getGroupCsvLine(group));
		}
		String csvPath = getCsv(userToken, "groups.csv");
		mCsvHelper.writeAllLines(csvPath, lines, CsvHelpers.sLockGroups);
	}

	@Override
	public Group getGroup(String userToken, String groupName) throws IOException, ParseException {
		List<Group> groups = getGroups(userToken);
		for (Group g : groups) {
			// The first group whose name matches, ignoring case, wins.
			if (g.groupName.equalsIgnoreCase(groupName)) {
				return g;
			}
		}
		return null;
	}
	
	@Override
	public List<User> getUsersInGroup(String userToken, String groupName) throws ParseException, IOException
	{
		List<User> usersInGroup = new ArrayList<User>();
		Group group = getGroup(userToken, groupName);
		// An unknown group gives an empty list, not null.
		if (group == null) {
			return usersInGroup;
		}
		List<User> allUsers = getUsers(userToken);
			
		List<UserInGroupLink> userInGroupLinks = getUserInGroupLinksAll(userToken);
		for (UserInGroupLink userInGroupLink : userInGroupLinks) {
			
			// Links are compared by group id, not by name.
			if (userInGroupLink.groupId != group.id) {
				continue;
			}
			
			// A user id of -1 links every user to the group
			if (userInGroupLink.userId == -1) {
				usersInGroup.addAll(allUsers);
			}
			
			// After a -1 link adds everyone, this lookup of id -1 finds no user unless one has
			// that id. A user linked both directly and through -1 appears twice.
			User user = getUserById(userInGroupLink.userId, allUsers);
			
			if (user != null) {
				usersInGroup.add(user);
			}
		}
		
		return usersInGroup;
	}

	private User getUserById(int userId, List<User> allUsers) {
		for (User user : allUsers) {
			// Linear search over the given list; returns null when no user has that id.
			if (user.id == userId) {
				return user;
			}
		}
		return null;
	}

	@Override
	public List<UserInGroupLink> getUserInGroupLinksAll(String userToken) throws IOException {
		List<String[]> lines = loadLines(userToken, "usersInGroups.csv", CsvHelpers.sLockUsersInGroups);
		List<UserInGroupLink> userInGroupLinksAll = new ArrayList<UserInGroupLink>();
		for (String[] line : lines) {
			// Each line becomes one link, in file order.
			userInGroupLinksAll.add(mCsvHelper.getUserInGroup(line));
		}
		return userInGroupLinksAll;
	}
	
	@Override
	public void addUserToGroup(String userToken, String username, String groupName) throws IOException, ParseException {
		App app = getAppFromUserToken(userToken);
		String groupsCsvPath = mCsvDir + "/app_" + app.appKey + "/usersInGroups.csv";
		List<String[]> usersInGroupsAllCsv = mCsvHelper.readAllLines(groupsCsvPath, false, CsvHelpers.sLockUsersInGroups);
		// "*" stands for all users, stored with user id -1
		User user = username.equals("*") ? new User(-1, "", "", "", "", "", false, false, "", "", "", null, null, "", "") : getUser(userToken, username);
		// Both lookups run before either is checked, so an unknown user is reported before an
		// unknown group.
		Group group = getGroup(userToken, groupName);
		if (user == null) {
			throw new IllegalArgumentException("Username '" + username + "' not recognized");
		}
		if (group == null) {
			throw new IllegalArgumentException("Group name '" + groupName + "' not recognized");
		}
		// Returns without writing when the pair already exists, or when the group already has the
		// -1 link that covers every user.
		if (isUserAlreadyInGroup(usersInGroupsAllCsv, user, group)) {
			return;
		}
		// The new link is stored as groupId then userId, the column order of the UserInGroupLink
		// header.
		usersInGroupsAllCsv.add(new String[]{ group.id + "", user.id + "" });
		mCsvHelper.writeAllLines(groupsCsvPath, usersInGroupsAllCsv, CsvHelpers.sLockUsersInGroups);
	}

	private boolean isUserAlreadyInGroup(List<String[]> usersInGroupsAllCsv, User user, Group group) {
		boolean isAlreadyInGroup = false;
		for (String[] userInGrpCsvLine : usersInGroupsAllCsv) {
			// Lines starting with '#', such as the header, are skipped before their ids are
			// parsed.
			if (userInGrpCsvLine[0].startsWith("#")) {
				continue;
			}
			int grpId = Integer.parseInt(userInGrpCsvLine[0]);
			int userId = Integer.parseInt(userInGrpCsvLine[1]);
			// For example, with a line '3,-1', any user added to group 3 is already in it.
			if (grpId == group.id && (userId == user.id || userId == -1)) {
				isAlreadyInGroup = true;
			}
		}
		return isAlreadyInGroup;
	}
	
	@Override
	public Group addGroup(String userToken, Group group) throws IOException, ParseException {
		App app = getAppFromUserToken(userToken);
		String groupsCsvPath = mCsvDir + "/app_" + app.appKey + "/groups.csv";
		List<String[]> allGroupsCsv = mCsvHelper.readAllLines(groupsCsvPath, false, CsvHelpers.sLockGroups);
		if (isAnotherGroupWithSameName(userToken, group.groupName)) {
			throw new IllegalArgumentException("Another group has the same name");
		}
		// The id is one more than the highest existing group id. The creation time and owner are
		// set on the passed object, which is also returned.
		group.id = getNextAvailableGroupId(userToken); 
		group.created = new Date();
		// The owner is the user of the token's session.
		User owner = getUserFromUserToken(userToken);
		group.ownerUserId = owner.id;
		allGroupsCsv.add(mCsvHelper.getGroupCsvLine(group));
		mCsvHelper.writeAllLines(groupsCsvPath, allGroupsCsv, CsvHelpers.sLockGroups);
		return group;
	}
	
	private boolean isAnotherUserWithSameName(String userToken, String username) throws ParseException, IOException {
		List<User> allUsers = getUsers(userToken);
		for (User user : allUsers) {
			// The name is checked, ignoring case, against all users of the token's app.
			if (user.username.equalsIgnoreCase(username)) {
				return true;
			}
		}
		return false;
	}

	private boolean isAnotherGroupWithSameName(String userToken, String groupName) throws IOException, ParseException {
		List<Group> allGroups = getGroups(userToken);
		for (Group group : allGroups) {
			if (group.groupName.equalsIgnoreCase(groupName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getNextAvailableGroupId(String userToken) throws IOException, ParseException {
		List<Group> groups = getGroups(userToken);
		// Highest id plus one, starting at 1: ids 1, 4, 2 give 5, and no groups give 1.
		int nextId = 1;
		for (Group group : groups) {
			if (group.id >= nextId) {
				nextId = group.id + 1;
			}
		}
		return nextId;
	}
	
	@Override
	public int getNextAvailableUserId(String userToken) throws IOException, ParseException {
		List<User> users = getUsers(userToken);
		// Same rule as for groups, so gaps left below the highest id are not reused.
		int nextId = 1;
		for (User user : users) {
			if (user.id >= nextId) {
				nextId = user.id + 1;
			}
		}
		return nextId;
	}
	
	@Override
	public void removeGroup(String userToken, String groupName) throws Exception {
		App app = getAppFromUserToken(userToken);
		String groupsCsvPath = mCsvDir + "/app_" + app.appKey + "/groups.csv";
		List<String[]> allLines = mCsvHelper.readAllLines(groupsCsvPath, false, CsvHelpers.sLockGroups);
		Group removed = null;
		
		// Every group with the name is removed. removed keeps the last one met, which is the
		// earliest in the file because the walk runs backwards.
		for (int i = allLines.size() - 1; i > 0; i--) {
			Group group = mCsvHelper.getGroup(allLines.get(i));
			if (group.groupName.equalsIgnoreCase(groupName)) {
				removed = group;
				allLines.remove(i);
			}
		}
		
		// The groups file is rewritten even when no group matched.
		mCsvHelper.writeAllLines(groupsCsvPath, allLines, CsvHelpers.sLockGroups);
		if (removed == null) {
			return;
		}
		// A later group can get the same id, so the members and permissions of this one go too.
		List<UserInGroupLink> links = getUserInGroupLinksAll(userToken);
		for (int i = links.size() - 1; i >= 0; i--) {
			if (links.get(i).groupId == removed.id) {
				links.remove(i);
			}
		}
		saveUserInGroupLinksAll(userToken, links);
		List<Permission> perms = new ArrayList<Permission>();
		for (Permission perm : getPermissions(userToken)) {
			// Keeps user permissions and the permissions of other groups; only group permissions
			// that point at the removed id go.
			if (perm.isUser || perm.userOrGroupId != removed.id) {
				perms.add(perm);
			}
		}
		savePermissions(userToken, perms);
	}

	@Override
	public Resource[] getResources(String userToken) throws Exception {
		List<String[]> lines = loadLines(userToken, "resources.csv", CsvHelpers.sLockResources);
		List<Resource> resources = new ArrayList<Resource>();
		for (String[] line : lines) {
			resources.add(mCsvHelper.getResource(line));
		}
		return resources.toArray(new Resource[resources.size()]);
	}
	
	@Override
	public Permission[] getPermissions(String userToken) throws Exception {
		List<String[]> lines = loadLines(userToken, "permissions.csv", CsvHelpers.sLockPermissions);
		List<Permission> permissions = new ArrayList<Permission>();
		for (String[] line : lines) {
			permissions.add(mCsvHelper.getPermission(line));
		}
		return permissions.toArray(new Permission[permissions.size()]);
	}
	
	@Override
	public void savePermissions(String userToken, List<Permission> permissionsList) throws Exception {
		List<String[]> allLines = new ArrayList<String[]>();
		// The file is replaced by the header plus the given list, so an empty list leaves only the
		// header.
		allLines.add(getHeaderAsComment(TableType.Permission));
		for (Permission p : permissionsList) {
			allLines.add(mCsvHelper.getPermissionCsvLine(p));
		}
		String csvPath = getCsv(userToken, "permissions.csv");
		mCsvHelper.writeAllLines(csvPath, allLines, CsvHelpers.sLockPermissions);
	}
	
	@Override
	public void saveUserInGroupLinksAll(String userToken, List<UserInGroupLink> links) throws Exception {
		List<String[]> lines = new ArrayList<String[]>();
		// Like the other save methods, this overwrites the whole file with the header and the
		// given links.
		lines.add(getHeaderAsComment(TableType.UserInGroupLink));
		
		for (UserInGroupLink link : links) {
			lines.add(mCsvHelper.getUserInGroupCsvLine(link));
		}

		String csvPath = getCsv(userToken, "usersInGroups.csv");
		mCsvHelper.writeAllLines(csvPath, lines, CsvHelpers.sLockUsersInGroups);
	}

	@Override
	public int getNextAvailableResourceId(String userToken) throws Exception {
		Resource[] resources = getResources(userToken);
		// Highest resource id plus one, or 1 when there are none.
		int nextId = 1;
		for (Resource res : resources) {
			if (res.id >= nextId) {
				nextId = res.id + 1; 
			}
		}
		return nextId;
	}

	@Override
	public void saveResources(String userToken, Resource[] allResources) throws Exception {
		List<String[]> allLines = new ArrayList<String[]>();
		allLines.add(getHeaderAsComment(TableType.Resource));
		for (Resource r : allResources) {
			allLines.add(mCsvHelper.getResourceCsvLine(r));
		}
		String csvPath = getCsv(userToken, "resources.csv");
		mCsvHelper.writeAllLines(csvPath, allLines, CsvHelpers.sLockResources);
	}

	@Override
	public Permission[] getPermissionsForResource(String userToken, int resourceId) throws Exception {
		Permission[] allPerms = getPermissions(userToken);
		List<Permission> perms = new ArrayList<Permission>();
		for (Permission perm : allPerms) {
			// Keeps every permission, user or group, attached to this resource id.
			if (perm.resourceId == resourceId) {
				perms.add(perm);
			}
		}
		return perms.toArray(new Permission[perms.size()]);
	}
	
	@Override
	public void removePermissionsForResource(String userToken, int resourceId) throws IOException {
		List<String[]> allLines = loadLines(userToken, "permissions.csv", CsvHelpers.sLockPermissions);
		List<String[]> linesToSave = new ArrayList<String[]>();
		linesToSave.add(getHeaderAsComment(TableType.Permission));
		for (String[] line : allLines) {
			Permission perm = mCsvHelper.getPermission(line);
			if (resourceId != perm.resourceId) {
				// Each kept line is parsed and written back through getPermissionCsvLine, so it is
				// stored in that method's form rather than copied raw.
				linesToSave.add(mCsvHelper.getPermissionCsvLine(perm));
			}
		}
		String csvPath = getCsv(userToken, "permissions.csv");
		mCsvHelper.writeAllLines(csvPath, linesToSave, CsvHelpers.sLockPermissions);
	}

	@Override
	public void removeUserFromGroup(String userToken, String username, String groupName) throws Exception {
		App app = getAppFromUserToken(userToken);
		String groupsCsvPath = mCsvDir + "/app_" + app.appKey + "/usersInGroups.csv";
		List<String[]> allLines = mCsvHelper.readAllLines(groupsCsvPath, false, CsvHelpers.sLockUsersInGroups);
		Group group = getGroup(userToken, groupName);
		User user = getUser(userToken, username);
		
		for (int i = allLines.size() - 1; i > 0; i--) {
			UserInGroupLink link = mCsvHelper.getUserInGroup(allLines.get(i));
			// Only a link with this exact user id is removed, so a -1 link that gives the group to
			// every user stays. An unknown group or user removes nothing, yet the file is still
			// rewritten.
			if (group != null && user != null && link.groupId == group.id && link.userId == user.id) {
				allLines.remove(i);
			}
		}
		
		mCsvHelper.writeAllLines(groupsCsvPath, allLines, CsvHelpers.sLockUsersInGroups);
	}

	@Override
	public Resource getResourceById(String userToken, int resourceId) throws Exception {
		Resource[] resources = getResources(userToken);
		for (Resource r : resources) {
			if (r.id == resourceId) {
				return r;
			}
		}
		return null;
	}

	@Override
	public void expireTokensForUser(String appKey, String username) throws Exception {
		App app = getAppFromAppKey(appKey);
		String sessionsCsvPath = mCsvDir + "/app_" + app.appKey + "/userSessions.csv";
		List<String[]> lines = mCsvHelper.readAllLines(sessionsCsvPath, false, CsvHelpers.sLockUserSessions);
		Date now = new Date();
		for (int i = 1; i < lines.size(); i++) {
			UserSession session = mCsvHelper.getUserSession(lines.get(i));
			if (username.equalsIgnoreCase(session.username)) {
				// With expiry set to now, getTokenStatus returns Expired once the clock moves past
				// it, and removeExpiredTokens drops the session two weeks later.
				session.expires = now;
			}
			// Every session line is re-serialized, not just the user's, so all lines come back in
			// getUserSessionCsvLine's form.
			lines.set(i, mCsvHelper.getUserSessionCsvLine(session));
		}
		mCsvHelper.writeAllLines(sessionsCsvPath, lines, CsvHelpers.sLockUserSessions);
	}

	@Override
	public Date getTokenExpiration(String appKey, String targetUserToken) throws Exception {
		// The app and the session are both found from the token itself.
		UserSession session = getUserSession(targetUserToken);
		if (session != null) {
			return session.expires;
		}
		return null;
	}

	@Override
	public void updateTokenExpiration(String appKey, String userTokenToUpdate, Date newExpirationDate) throws Exception {
		App app = getAppFromAppKey(appKey);
		String sessionsCsvPath = mCsvDir + "/app_" + app.appKey + "/userSessions.csv";
		// Accepts either a full token or only its session part: 'abc:def' and 'def' both match a
		// stored 'def'.
		if (userTokenToUpdate.contains(":")) {
			userTokenToUpdate = userTokenToUpdate.split(":")[1];
		}
		List<String[]> lines = mCsvHelper.readAllLines(sessionsCsvPath, false, CsvHelpers.sLockUserSessions);
		Date now = new Date();
		for (int i = 1; i < lines.size(); i++) {
			UserSession session = mCsvHelper.getUserSession(lines.get(i));
			// The token match ignores case, and every matching line gets the new date.
			if (session.token.equalsIgnoreCase(userTokenToUpdate)) {
				session.expires = newExpirationDate;
			}
			lines.set(i, mCsvHelper.getUserSessionCsvLine(session));
		}
		mCsvHelper.writeAllLines(sessionsCsvPath, lines, CsvHelpers.sLockUserSessions);
	}
	
	public String[] getHeaderAsComment(TableType table) {
		String[] headerRow = getHeader(table);
		// getHeader builds a new array on each call, so prefixing the first cell does not change
		// later headers. Group gives '#Id', 'GroupName', 'OwnerUserId', 'Created'; a type without
		// a header gives null.
		if (headerRow != null && headerRow.length > 0) {
			headerRow[0] = "#" + headerRow[0];
		}
		return headerRow;
	}
	
	public enum TableType { App, LdapServiceUser, SuperAdmin, User, Group, Permission, Resource, UserInGroupLink, UserSession }
	
	/**
	 * App, LdapServiceUser and SuperAdmin have no header here and return null.
	 */
	public String[] getHeader(TableType table) {
		if (table.equals(TableType.Group)) {
			return new String[] { "Id", "GroupName", "OwnerUserId", "Created" };
		}
		if (table.equals(TableType.User)) {
			return new String[] { "Id", "Username", "NameLast", "NameFirst", "Email", "Phone", 
					"IsLdapUser", "IsAllowedToLogin", "PersonId", "EmployeeId", "RacfId", 
					"Created", "LastLogin", 
					"PasswordSaltIfLocal", "PasswordHashIfLocal" };
		}
		if (table.equals(TableType.UserSession)) {
			return new String[] { "Username", "Token", "TokenIssued", "TokenExpires" };
		}
		if (table.equals(TableType.UserInGroupLink)) {
			return new String[] { "GroupId", "UserId" };
		}
		if (table.equals(TableType.Permission)) {
			return new String[] { "ResourceId", "UserOrGroupId", "IsUser", "IsRead", "IsWrite", "IsExecute", "Actions" };
		}
		if (table.equals(TableType.Resource)) {
			return new String[] { "Id", "Type", "Key", "Description", "OwnerUserId" };
		}
		return null;
	}
	
	/**
	 * Load lines from the app's CSV file.
	 */
	private List<String[]> loadLines(String userToken, String csvFileName, ReadWriteLock lock) throws IOException { 
		// Passes true as the second flag, unlike the direct readAllLines calls that pass false and
		// skip index 0 themselves.
		return mCsvHelper.readAllLines(getCsv(userToken, csvFileName), true, lock);
	}
	
	private String getCsv(String userToken, String csvFileName) throws IOException { 
		// Every call looks up the app again in apps.csv, so the token's first part must name an
		// app.
		App app = getAppFromUserToken(userToken);
		return mCsvDir + "/app_" + app.appKey + "/" + csvFileName;
	}
}
