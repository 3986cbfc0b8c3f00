/*
 * Tests the user client: listing and fetching users with password fields blanked, adding users,
 * ending one user's tokens, and reading and editing token expiration as strings in mFormat's
 * yyyy-MM-dd HH:mm:ss.SSS form.
 */
package edu.fenmeno.securityuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.fenmeno.securityuserapp.api.helpers.UserMgmtHelpers;
import edu.fenmeno.securityuserapp.api.interfaces.UserMgmtInterface;
import edu.fenmeno.securityuserapp.db.objects.User;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class UserMgmtTest extends WebAppTestBase {
	/**
	 * 365 days in milliseconds, 31,536,000,000; the long literal keeps the product from
	 * overflowing int.
	 */
	private static final long YEAR_MS = 365L * 24 * 60 * 60 * 1000;
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private UserMgmtInterface mUsers = sFactory.buildUserMgmtClient();

	@Test
	public void usersAreListedWithoutPasswords() throws Exception {
		User[] users = mUsers.getUsers(adminToken());
		assertTrue(users.length >= 3);
		for (User user : users) {
			assertEquals("", user.passwordHashIfLocal);
			assertEquals("", user.passwordSaltIfLocal);
		}
	}

	@Test
	public void removingAUsersTokensEndsOnlyThatUsersSessions() throws Exception {
		String admin = adminToken();
		String user2 = login("user2", "user2pass");
		// The helper runs in the test's own process and takes the app key and username, not a
		// token; only user2's session must end.
		new UserMgmtHelpers().removeUserTokens(APP_KEY, "user2");
		assertTrue(mUsers.getUsers(admin).length > 0);
		assertRefused(() -> mUsers.getUsers(user2));
	}

	@Test
	public void getUserFindsKnownNamesOnly() throws Exception {
		String admin = adminToken();
		User user = mUsers.getUser(admin, "user1");
		assertEquals(2, user.id);
		assertEquals("", user.passwordHashIfLocal);
		assertRefused(() -> mUsers.getUser(admin, "nobody"));
	}

	@Test
	public void addUserAnswersStoredUserAndRefusesSameName() throws Exception {
		String admin = adminToken();
		User user = new User();
		user.username = "added1";
		user.nameLast = "Added";
		User stored = mUsers.addUser(admin, user);
		// The new user must get an id above 3, past user1 (2) and user2 (3); the name lookup
		// ignores case, and the same username can't be added twice.
		assertTrue(stored.id > 3);
		assertEquals("Added", stored.nameLast);
		assertEquals("", stored.passwordHashIfLocal);
		assertEquals(stored.id, mUsers.getUser(admin, "ADDED1").id);
		assertRefused(() -> mUsers.addUser(admin, user));
	}

	@Test
	public void expiresForOwnTokenOrByAdmin() throws Exception {
		String user1 = login("user1", "user1pass");
		String user2 = login("user2", "user2pass");
		long inADay = System.currentTimeMillis() + 86400 * 1000L;
		// A fresh login's token expires about a day later; 60 s of slack covers the time between
		// login and check.
		assertTrue(Math.abs(mFormat.parse(mUsers.expires(user1, user1)).getTime() - inADay) < 60000);
		assertEquals(mUsers.expires(user1, user1), mUsers.expires(adminToken(), user1));
		assertRefused(() -> mUsers.expires(user2, user1));
	}

	@Test
	public void editExpirationByAdminOnlyAndAtMostAYearAhead() throws Exception {
		String user1 = login("user1", "user1pass");
		assertRefused(() -> mUsers.editUserTokenExpiration(user1, user1, "2999-01-01 00:00:00.000"));
		String admin = adminToken();
		// A date far ahead is cut back to one year from now, checked within 60 s.
		mUsers.editUserTokenExpiration(admin, user1, "2999-01-01 00:00:00.000");
		long expires = mFormat.parse(mUsers.expires(admin, user1)).getTime();
		assertTrue(Math.abs(expires - (System.currentTimeMillis() + YEAR_MS)) < 60000);
	}

	@Test
	public void expirationKeepsItsMilliseconds() throws Exception {
		String admin = adminToken();
		String user1 = login("user1", "user1pass");
		// "yyyy-MM-dd HH:mm:ss." is 20 characters, so substring(0, 20) keeps everything up to the
		// dot and the millis become 500; the string must read back unchanged.
		String expiration = mFormat.format(System.currentTimeMillis() + 86400 * 1000L * 30).substring(0, 20) + "500";
		mUsers.editUserTokenExpiration(admin, user1, expiration);
		assertEquals(expiration, mUsers.expires(admin, user1));
	}
}
