/*
 * Provides user, session and password operations. It holds three collaborators built at
 * construction: the data-access object, an AppHelpers for app lookups, and an
 * AuthenticationHelpers for bcrypt and LDAP. Sessions get a random UUID token and an expiry from
 * the app's interval for the user's role. createUserToken shows the user-token layout,
 * "appToken:userToken". Most token-based reads first check that the token maps to an app and is
 * valid, then delegate to the data layer.
 */
package edu.fenmeno.securityuserapp.api.helpers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import edu.fenmeno.securityuserapp.db.interfaces.DataAccessInterface;
import edu.fenmeno.securityuserapp.db.objects.App;
import edu.fenmeno.securityuserapp.db.objects.User;
import edu.fenmeno.securityuserapp.db.objects.UserSession;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/***********************************************************
 * UserMgmtHelpers.java
 ***********************************************************/
public class UserMgmtHelpers {
	private AuthenticationHelpers mAuthHelper = null;
	private DataAccessInterface mDataAccess = null;
	private AppHelpers mAppHelper = null;

	private static final String ERROR_MSG_BAD_APP_KEY     = "Bad app key";
	private static final String ERROR_MSG_BAD_USER_TOKEN  = "Bad user token";

	/**
	 * The data-access object and mAppHelper each come from their own AppHelpers, so the properties
	 * file is read twice per construction.
	 */
	public UserMgmtHelpers() throws Exception {
		mDataAccess = new DataAccessHelpers().getDataAccess();
		mAppHelper = new AppHelpers();
		mAuthHelper = new AuthenticationHelpers();
	}

	public boolean isTokenValid(String userToken) throws Exception {
		return mDataAccess.isTokenValid(userToken);
	}

	public boolean isDbLoginValid(String appKey, String username, String password) throws Exception {
		User user = getUserByAppKey(appKey, username);
		// An unknown app key throws IllegalArgumentException. The username must exist for the app,
		// since user.passwordHashIfLocal is read from the result.
		return mAuthHelper.isPasswordMatch(password, user.passwordHashIfLocal);
	}

	public List<User> getAllUsers(String userToken) throws Exception {
		// The token must map to an app and be valid, or IllegalArgumentException is thrown.
		App app = mDataAccess.getAppFromUserToken(userToken);
		if (app == null || !mDataAccess.isTokenValid(userToken)) {
			// Unknown app or invalid token
			throw new IllegalArgumentException(ERROR_MSG_BAD_USER_TOKEN);
		}

		return mDataAccess.getUsers(userToken);
	}

	public User getUser(String userToken, String username) throws Exception {
		App app = mAppHelper.getAppFromUserToken(userToken);
		if (app == null || !isTokenValid(userToken)) {
			throw new IllegalArgumentException(ERROR_MSG_BAD_USER_TOKEN);
		}

		return mDataAccess.getUser(userToken, username);
	}

	public User getUserByToken(String userToken) throws Exception {
		App app = mAppHelper.getAppFromUserToken(userToken);
		if (app == null || !mDataAccess.isTokenValid(userToken)) {
			throw new IllegalArgumentException(ERROR_MSG_BAD_USER_TOKEN);
		}

		// The session is found by token, and its username then resolves the user through the app
		// key rather than the token.
		UserSession session = mDataAccess.getUserSession(userToken);
		User user = mDataAccess.getUserFromAppKey(app.appKey, session.username);
		return user;
	}

	private User getUserByUserToken(String userToken, String username) throws Exception {
		App app = mAppHelper.getAppFromUserToken(userToken);
		if (app == null || !isTokenValid(userToken)) {
			throw new IllegalArgumentException(ERROR_MSG_BAD_USER_TOKEN);
		}

		return mDataAccess.getUser(userToken, username);
	}

	private User getUserByAppKey(String appKey, String username) throws Exception {
		App app = mAppHelper.getAppByAppKey(appKey);
		if (app == null) {
			throw new IllegalArgumentException(ERROR_MSG_BAD_USER_TOKEN);
		}

		return mDataAccess.getUserFromAppKey(appKey, username);
	}

	public boolean isUserInLdap(String username) throws Exception {
		// Presence in LDAP means the directory lookup produced a User.
		User ldapPerson = mAuthHelper.getLdapInfo(username);
		return ldapPerson != null;
	}

	public void addUserToDatabase(String userToken, User user) throws Exception {
		mDataAccess.addUser(userToken, user);
	}

	public void addUserToDatabaseByAppKey(String appKey, User user) throws Exception {
		App app = mDataAccess.getAppFromAppKey(appKey);
		// Builds a string in the appToken:userToken shape that createUserToken produces, with a
		// fixed second part, so addUser can be called from an app key alone. The app key must
		// exist, since app.token is read.
		String userTokenDummy = app.token + ":xxxxxx";
		mDataAccess.addUser(userTokenDummy, user);
	}

	public boolean isUserInDatabase(String appKey, String username) throws Exception {
		// Validate appKey
		App app = mAppHelper.getAppByAppKey(appKey);
		if (app == null) {
			throw new IllegalArgumentException(ERROR_MSG_BAD_USER_TOKEN);
		}

		return mDataAccess.isUserInDatabase(appKey, username);
	}

	public UserSession addUserSession(String appKey, String username) throws Exception {
		App app = mAppHelper.getAppByAppKey(appKey);
		if (app == null) {
			throw new IllegalArgumentException(ERROR_MSG_BAD_APP_KEY);
		}
		// A random UUID becomes the session token.
		String token	= UUID.randomUUID().toString();
		Date now = new Date();
		// The match ignores case: "admin", "ADMIN" and "superadmin" all get the admin interval.
		boolean isAdmin = username.equalsIgnoreCase("Admin") || username.equalsIgnoreCase("SuperAdmin");
		// Intervals are in seconds; 1000L keeps the product in long arithmetic so large intervals
		// do not overflow int. Example: 3600 seconds makes the session expire 3,600,000 ms after
		// now.
		Date expires = new Date(now.getTime() + 1000L * (isAdmin ? app.passwordExpirationIntervalInSecondsAdmin : app.passwordExpirationIntervalInSeconds));
		UserSession session = new UserSession(username, token, now, expires);

		mDataAccess.addSession(appKey, session);

		return session;
	}

	public void removeUserTokens(String appKey, String username) throws Exception {
		mDataAccess.removeUserTokens(appKey, username);
	}

	public List<UserSession> getUserSessions(String appKey, String username) throws Exception {
		return mDataAccess.getUserSessions(appKey, username);
	}

	public String createUserToken(String appTokenUuid, String userTokenUuid) {
		// Example: "a1" and "b2" give "a1:b2".
		return String.format("%s:%s", appTokenUuid, userTokenUuid);
	}

	public void removeExpiredTokens(String appKey) throws Exception {
		App app = mAppHelper.getAppByAppKey(appKey);
		if (app == null) {
			throw new IllegalArgumentException(ERROR_MSG_BAD_APP_KEY);
		}

		mDataAccess.removeExpiredTokens(appKey);
	}

	public String userToJson(User user) {
		// Only fields marked with Gson's @Expose annotation appear in the output; unannotated User
		// fields are left out.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		String json = gson.toJson(user);

		return json;
	}

	/***********************************************************
	 * deleteUserToken() - 
	 *
	 * @param userToken
	 * @throws Exception 
	 ***********************************************************/
	public void deleteUserToken(String userToken) throws Exception {
		if (!mDataAccess.isTokenValid(userToken)) {
			throw new IllegalArgumentException(ERROR_MSG_BAD_USER_TOKEN);
		}

		mDataAccess.deleteUserToken(userToken);
	}

	/***********************************************************
	 * isAuthorizedToChangePassword() - 
	 *
	 * @param userToken
	 * @param username
	 * @return
	 * @throws Exception
	 ***********************************************************/
	public boolean isAuthorizedToChangePassword(String userToken, String username) throws Exception {
		User currentUser = mDataAccess.getUserFromUserToken(userToken);
		// Approval needs the current user to be "Admin" (any case) or to be changing their own
		// password, compared without case. Only the name "Admin" counts here.
		boolean isApproved = "Admin".equalsIgnoreCase(currentUser.username) || currentUser.username.equalsIgnoreCase(username);
		return isApproved;
	}

	/***********************************************************
	 * updatePassword() - 
	 *
	 * @param userToken
	 * @param username
	 * @param newPassword
	 * @throws Exception
	 ***********************************************************/
	public void updatePassword(String userToken, String username, String newPassword) throws Exception {
		User user = mDataAccess.getUser(userToken, username);
		// The salt field is cleared because the bcrypt hash already carries its own salt, and
		// isPasswordMatch reads only the hash.
		String salt = "";
		String hash = mAuthHelper.getPasswordHash(newPassword);
		user.passwordSaltIfLocal = salt;
		user.passwordHashIfLocal = hash;

		// The change is written only through this save; the username must exist, since fields are
		// set on the returned user.
		mDataAccess.saveUser(userToken, user);
	}

	/***********************************************************
	 * updateLastLogin() - 
	 *
	 * @param userToken
	 * @param username
	 * @throws Exception 
	 ***********************************************************/
	public void updateLastLogin(String userToken, String username) throws Exception {
		User user = mDataAccess.getUser(userToken, username);
		// Stamps the current time and saves the whole user back; the username must exist.
		user.lastLogin = new Date();
		mDataAccess.saveUser(userToken, user);
	}

	/***********************************************************
	 * expireAllSessions() - Immediately expires all tokens for the given user
	 *
	 * @param userToken
	 * @param username
	 * @throws Exception 
	 ***********************************************************/
	public void expireAllSessions(String userToken, String username) throws Exception {
		// The token must map to an app, since app.appKey is read; tokens are then expired by app
		// key and username.
		App app = mDataAccess.getAppFromUserToken(userToken);
		mDataAccess.expireTokensForUser(app.appKey, username);
	}
}
