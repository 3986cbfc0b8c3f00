/*
 * Exercises the authentication routes of the running webapp: login with APP_KEY, LDAP login and
 * lookups, database membership, password changes, logout and token expiry. Calls go through the
 * typed clients of sFactory or, where status codes, headers or missing fields matter, through raw
 * form requests. Refusals are expected as HTTP 500 and expired tokens as
 * SessionExpiredClientException. Flags set on AppHelpers are reset in finally because one webapp
 * serves every test class.
 */
package edu.fenmeno.securityuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.jersey.api.client.ClientResponse;

import edu.fenmeno.securityuserapp.api.helpers.AppHelpers;
import edu.fenmeno.securityuserapp.api.impl.AuthenticationResponse;
import edu.fenmeno.securityuserapp.api.interfaces.AuthenticationInterface;
import edu.fenmeno.securityuserapp.api.interfaces.UserMgmtInterface;
import edu.fenmeno.securityuserapp.db.objects.Permission;
import edu.fenmeno.securityuserapp.db.objects.User;

import org.junit.Test;

public class AuthenticationTest extends WebAppTestBase {
	private AuthenticationInterface mAuth = sFactory.buildAuthenticationClient();

	@Test
	public void loginAnswersTokenOnlyForRightPassword() throws Exception {
		AuthenticationResponse ok = mAuth.login(APP_KEY, "Admin", ADMIN_PASS);
		assertTrue(ok.isAuthenticated);
		assertNotNull(ok.userToken);
		AuthenticationResponse bad = mAuth.login(APP_KEY, "Admin", "wrong");
		assertFalse(bad.isAuthenticated);
		assertNull(bad.userToken);
	}

	@Test
	public void loginRefusesMissingOrUnknownAppKeyAndMissingPassword() throws Exception {
		// A request with no appkey field and one with an unknown key get the same message; a
		// request with no password field is refused with its own.
		assertRefused(request("POST", "login", null, "username", "Admin", "password", ADMIN_PASS), "AppKey not recognized");
		assertRefused(request("POST", "login", null, "appkey", "nope", "username", "Admin", "password", ADMIN_PASS), "AppKey not recognized");
		assertRefused(request("POST", "login", null, "appkey", APP_KEY, "username", "Admin"), "No username or password specified");
	}

	@Test
	public void ldapUserIsAddedOnFirstLoginAndNeedsItsLdapPassword() throws Exception {
		// With LDAP on, testldapuser1 is absent from the database until its first successful login
		// adds it as an LDAP user.
		AppHelpers.sIsUseLdap = true;
		try {
			assertFalse(mAuth.isUserInDatabase(adminToken(), "testldapuser1").value);
			assertTrue(mAuth.login(APP_KEY, "testldapuser1", "testpass1").isAuthenticated);
			assertTrue(sFactory.buildUserMgmtClient().getUser(adminToken(), "testldapuser1").isLdapUser);
			assertFalse(mAuth.login(APP_KEY, "testldapuser1", "testpass2").isAuthenticated);
		}
		finally {
			AppHelpers.sIsUseLdap = null;
		}
	}

	@Test
	public void unreachableLdapServerIsReported() throws Exception {
		// Simulates an unreachable directory; the message is matched with contains, so any text
		// after the trailing dash doesn't matter.
		AppHelpers.sIsThrowLdapServerNotFoundException = true;
		try {
			assertRefused(request("POST", "login/userinldap", null, "username", "testldapuser1"), "LDAP server could not be reached - ");
		}
		finally {
			AppHelpers.sIsThrowLdapServerNotFoundException = false;
		}
	}

	@Test
	public void ldapRoutesAskTheDirectory() throws Exception {
		// These directory checks take no app key or token; user1 is a database user that the
		// directory doesn't know.
		assertTrue(mAuth.isLdapLoginValid("testldapuser1", "testpass1").value);
		assertFalse(mAuth.isLdapLoginValid("testldapuser1", "wrong").value);
		assertTrue(mAuth.isUserInLdap("testldapuser2").value);
		assertFalse(mAuth.isUserInLdap("user1").value);
	}

	@Test
	public void userInDatabase() throws Exception {
		String admin = adminToken();
		assertTrue(mAuth.isUserInDatabase(admin, "user1").value);
		assertFalse(mAuth.isUserInDatabase(admin, "nobody").value);
	}

	@Test
	public void changePasswordByAdminOrOwnerButNotForLdapUser() throws Exception {
		String admin = adminToken();
		User user = new User();
		user.username = "pwuser";
		sFactory.buildUserMgmtClient().addUser(admin, user);
		// Admin sets the first password; the answer is a token of pwuser's
		String pwuser = mAuth.changePassword(admin, "pwuser", "first");
		assertNotNull(mAuth.changePassword(pwuser, "pwuser", "second"));
		assertTrue(mAuth.login(APP_KEY, "pwuser", "second").isAuthenticated);
		assertFalse(mAuth.login(APP_KEY, "pwuser", "first").isAuthenticated);

		String user2 = login("user2", "user2pass");
		// user2 is neither admin nor pwuser, so it may not change pwuser's password.
		assertRefused(() -> mAuth.changePassword(user2, "pwuser", "third"));
		String admin2 = adminToken();
		// Even the admin may not set a password for an LDAP account.
		assertRefused(() -> mAuth.changePassword(admin2, "testldapuser1", "x"));
	}

	@Test
	public void changingAPasswordExpiresOnlyThatUsersSessions() throws Exception {
		UserMgmtInterface users = sFactory.buildUserMgmtClient();
		String admin = adminToken();
		String user2 = login("user2", "user2pass");
		// Setting user2's password to its current value still expires user2's sessions, while the
		// admin's token keeps working.
		mAuth.changePassword(admin, "user2", "user2pass");
		assertTrue(users.getUsers(admin).length > 0);
		assertSessionExpired(() -> users.getUsers(user2));
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		String user1 = login("user1", "user1pass");
		assertEquals(204, request("POST", "logout", user1).getStatus());
		// After logout the old token is refused with a 500.
		assertRefused(() -> sFactory.buildUserMgmtClient().getUsers(user1));
	}

	@Test
	public void expiredTokenAnswers401WithBearerChallengeAndMalformedOneDoesNot() throws Exception {
		UserMgmtInterface users = sFactory.buildUserMgmtClient();
		String user1 = login("user1", "user1pass");
		// A past date makes the token expire at once
		users.editUserTokenExpiration(adminToken(), user1, "2001-01-01 00:00:00.000");
		// The raw request exposes the 401 and its challenge header; the typed clients surface the
		// same expiry as SessionExpiredClientException.
		ClientResponse rsp = request("POST", "users", user1);
		assertEquals(401, rsp.getStatus());
		assertEquals("Bearer realm=\"securityuserapp\",error=\"ExpiredUserToken\",error_description=\"User token has expired\"",
				rsp.getHeaders().getFirst("WWW-Authenticate"));
		assertSessionExpired(() -> users.getUsers(user1));
		assertSessionExpired(() -> sFactory.buildPermissionMgmtClient().setPermissions(user1, new Permission()));
		// A malformed token gets a plain 500 refusal instead of the 401 expiry path.
		assertRefused(() -> users.getUsers("not-a-token"));
	}
}
