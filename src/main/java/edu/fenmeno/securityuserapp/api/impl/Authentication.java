/*
 * Exposes form-encoded POST endpoints under "login" for signing in, checking LDAP credentials,
 * changing a password and testing whether a user is known to LDAP or to an app's database. login
 * checks its inputs and resolves the app from the app key. It consults LDAP only when the app
 * properties enable it, then authenticates against LDAP if the user is found there, or against the
 * app database otherwise. On success it clears expired tokens, opens a session and returns a token
 * built from the app token and the session token. changePassword expires the user's sessions and
 * then calls login with the new password to issue a fresh token. The two helper fields are built
 * once per instance and shared by every endpoint.
 */
package edu.fenmeno.securityuserapp.api.impl;

import edu.fenmeno.commons.dir.DirectoryException;
import edu.fenmeno.securityuserapp.api.helpers.AppHelpers;
import edu.fenmeno.securityuserapp.api.helpers.AuthenticationHelpers;
import edu.fenmeno.securityuserapp.api.helpers.UserMgmtHelpers;
import edu.fenmeno.securityuserapp.api.interfaces.AuthenticationInterface;
import edu.fenmeno.securityuserapp.db.objects.App;
import edu.fenmeno.securityuserapp.db.objects.User;
import edu.fenmeno.securityuserapp.db.objects.UserSession;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.naming.NamingException;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Authentication service methods.
 * @see AuthenticationInterface
 */
@Path("login")
public class Authentication implements AuthenticationInterface {
	/**
	 * Handles LDAP lookups and LDAP password checks; set only in the constructor.
	 */
	private AuthenticationHelpers mAuthenticationHelper = null;
	/**
	 * Handles user-database work: membership, password checks, sessions, tokens and password
	 * changes.
	 */
	private UserMgmtHelpers mUserHelper = null;
	public static final String ERROR_MSG_BAD_USERNAME_OR_PASSWORD = "Authentication failed!  Username or password incorrect.";
	public static final String ERROR_MSG_BAD_USER_TOKEN = "Bad user token.";
	public static final String ERROR_MSG_USER_NOT_AUTHORIZED = "User is not authorized to perform this action";
	/**
	 * Messages with %s are filled through String.format with a caught exception's message, as in
	 * isUserInLdap and isUserInDatabase.
	 */
	public static final String ERROR_MSG_LDAP_SERVER_UNAVAILABLE = "LDAP server could not be reached - %s";
	public static final String ERROR_MSG_USER_DB_UNAVAILABLE = "Could not communicate with database - %s";
	public static final String ERROR_MSG_BAD_APP_KEY = "AppKey not recognized";
	public static final String ERROR_MSG_NO_USERNAME_OR_PASSWORD = "No username or password specified";
	public static final String ERROR_MSG_CANNOT_CHANGE_LDAP_PASSWORD = "Cannot change the password for an LDAP user";
	public static final String ERROR_MSG_GENERAL = "An exception occurred: %s";

	/**
	 * Both helpers are built eagerly, so if either constructor throws, the resource instance
	 * cannot be created.
	 */
	public Authentication() throws Exception {
		mAuthenticationHelper = new AuthenticationHelpers();
		mUserHelper = new UserMgmtHelpers();
	}

	/* (non-Javadoc)
	 * @see edu.fenmeno.securityuserapp.api.interfaces.AuthenticationInterface#login(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	@POST
    @Produces("application/json")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)	
	public AuthenticationResponse login(
			@FormParam("appkey") String appKey,
			@FormParam("username") String username, 
			@FormParam("password") String password)
			throws Exception 
	{
		System.out.println("AppKey: " + appKey);
		System.out.println("Username: " + username);
		// Logs only whether the password is empty, never its characters.
		System.out.println("Password: " + ((password == null || password.length() == 0) ? "(null or empty)" : "(length > 0)"));
		
		// Check input
		if (appKey == null || appKey.length() == 0) {
			// An empty app key is rejected before any lookup; an unknown key gets the same message
			// further down.
			throw new IllegalArgumentException(ERROR_MSG_BAD_APP_KEY);
		}
		if (username == null || username.length() == 0 || password == null || password.length() == 0) {
			// A null or empty username or password stops the call here, so later lookups never see
			// empty credentials.
			throw new IllegalArgumentException(ERROR_MSG_NO_USERNAME_OR_PASSWORD);
		}
		// Get app from appkey
		AppHelpers appHelper = new AppHelpers();
		App app = appHelper.getAppByAppKey(appKey);
		if (app == null) {
			throw new IllegalArgumentException(ERROR_MSG_BAD_APP_KEY);
		}
		// Check to see if login exists in LDAP
		User ldapPerson = getLdapPerson(username, appHelper);
		// True only when the app properties enable LDAP and getLdapInfo returned an entry.
		boolean isInLdap = (ldapPerson != null);
		// If in LDAP, check password
		boolean ldapAuthSuccess = false;
		if (isInLdap) {
			ldapAuthSuccess = mAuthenticationHelper.isLdapLoginValid(username, password);
		}
		// Check to see if login exists in app database
		boolean isInDb = mUserHelper.isUserInDatabase(app.appKey, username);
		// If only in database, check password there
		boolean dbAuthSuccess = false;
		// Outcomes: not in LDAP but in the database means the database password decides. In LDAP
		// but not in the database means the LDAP entry is stored with created and lastLogin set to
		// now, and the LDAP check decides. In both, only the LDAP check counts. In neither, both
		// flags stay false.
		if (!isInLdap && isInDb) {
			dbAuthSuccess = mUserHelper.isDbLoginValid(app.appKey, username, password);
		}
		else if (isInLdap && !isInDb) {
			// In LDAP but not in database: add the user to the database
			ldapPerson.created = new Date();
			ldapPerson.lastLogin = new Date();
			mUserHelper.addUserToDatabaseByAppKey(app.appKey, ldapPerson);
		}
		// Prepare authentication response
		AuthenticationResponse response = new AuthenticationResponse();
		// We are authenticated if either LDAP or database authentication passed
		response.isAuthenticated = ldapAuthSuccess || dbAuthSuccess;
		// A failed login throws nothing: the response has isAuthenticated false and userToken left
		// null.
		if (response.isAuthenticated) {
			// Before creating new session, clear all currently expired user tokens
			mUserHelper.removeExpiredTokens(app.appKey);
			// Create user token to return
			UserSession session = mUserHelper.addUserSession(app.appKey, username);
			// The returned token combines the app's token with the new session's token, and that
			// combined token is what updateLastLogin receives.
			String userToken = mUserHelper.createUserToken(app.token, session.token);
			mUserHelper.updateLastLogin(userToken, username);
			response.userToken = userToken;
		}
		return response;
	}
	
	/**
	 * Reads the app properties on every call and returns null unless LDAP is enabled and the
	 * directory has an entry for the username.
	 */
	private User getLdapPerson(String username, AppHelpers appHelper) throws FileNotFoundException, IOException, DirectoryException {
		User user = null;
		Properties props = appHelper.loadAppProperties();
		// The comparison is exact and case-sensitive: a missing property or a value such as "TRUE"
		// leaves LDAP off.
		boolean isUseLdap = "true".equals(props.getProperty(AppHelpers.AppKeys.IsUseLdap.toString()));
		if (isUseLdap) {
			user = mAuthenticationHelper.getLdapInfo(username);
		}
		return user;
	}

	/* (non-Javadoc)
	 * @see edu.fenmeno.securityuserapp.api.interfaces.AuthenticationInterface#isLdapLoginValid(java.lang.String, java.lang.String)
	 */
	@Override
	@Path("ldap")
	@POST
    @Produces("application/json")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)		
	public BooleanResponse isLdapLoginValid(@FormParam("username") String username, 
											@FormParam("password") String password)
		throws NamingException, IOException
	{
		// Needs no app key or user token; the helper's answer is wrapped so it is returned as
		// JSON.
		return new BooleanResponse(mAuthenticationHelper.isLdapLoginValid(username, password));
	}
	
	/* (non-Javadoc)
	 * @see edu.fenmeno.securityuserapp.api.interfaces.AuthenticationInterface#changePassword(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	@Path("changepass")
	@POST
    @Produces("application/json")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)		
	public String changePassword(
			@HeaderParam("usertoken") String userToken,
			@FormParam("username") String username,
			@FormParam("newpassword") String newPassword) throws Exception 
	{
		// The token is verified before any lookup or change is made.
		new TokenValidator().verifyToken(userToken);
		
		// Check if the person is in LDAP.  If so, we cant change the password
		if (mUserHelper.isUserInLdap(username)) {
			// This asks the helper about LDAP directly, without reading the app's LDAP setting
			// that login uses.
			throw new IllegalArgumentException(ERROR_MSG_CANNOT_CHANGE_LDAP_PASSWORD);
		}
		
		// Check if user is authorized to change the password
		if (!mUserHelper.isAuthorizedToChangePassword(userToken, username)) {
			throw new IllegalArgumentException(ERROR_MSG_USER_NOT_AUTHORIZED);
		}
		
		// Update the user's password
        mUserHelper.updatePassword(userToken, username, newPassword);

        // Expire ALL current tokens for the user
    	AppHelpers appHelpers = new AppHelpers();
    	// The app is resolved before sessions are expired, because expiring this user's sessions
    	// can include the caller's own token, which this lookup needs.
    	App app = appHelpers.getAppFromUserToken(userToken);
    	mUserHelper.expireAllSessions(userToken, username);
    	
    	// Login as the user again and return new user token
		AuthenticationResponse authRsp = this.login(app.appKey, username, newPassword);
		return authRsp.userToken;
	}

	/* (non-Javadoc)
	 * @see edu.fenmeno.securityuserapp.api.interfaces.AuthenticationInterface#isUserInLdap(java.lang.String)
	 */
	@Override
	@Path("userinldap")
	@POST
    @Produces("application/json")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public BooleanResponse isUserInLdap(@FormParam("username") String username) throws Exception {
		try {
			boolean isInLdap = mUserHelper.isUserInLdap(username);
			return new BooleanResponse(isInLdap);
		}
		catch (Exception e) {
			// Any failure, whatever its cause, is reported as LDAP being unreachable, and only the
			// original message is carried over.
			throw new Exception(String.format(ERROR_MSG_LDAP_SERVER_UNAVAILABLE, e.getMessage()));
		}
	}

	/* (non-Javadoc)
	 * @see edu.fenmeno.securityuserapp.api.interfaces.AuthenticationInterface#isUserInDatabase(java.lang.String, java.lang.String)
	 */
	@Override
	@Path("userindatabase")
	@POST
    @Produces("application/json")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public BooleanResponse isUserInDatabase(@HeaderParam("usertoken") String userToken, @FormParam("username") String username) throws Exception {
		try {
	    	AppHelpers appHelper = new AppHelpers();
	    	App app = appHelper.getAppFromUserToken(userToken);
			boolean isUserInDb = mUserHelper.isUserInDatabase(app.appKey, username);
			return new BooleanResponse(isUserInDb);
		}
		catch (Exception e) {
			// A failure to resolve the app from the token is also reported as a database error.
			throw new Exception(String.format(ERROR_MSG_USER_DB_UNAVAILABLE, e.getMessage()));
		}
	}
}
