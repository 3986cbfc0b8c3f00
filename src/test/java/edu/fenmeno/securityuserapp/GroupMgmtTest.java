/*
 * Tests group management through the typed group client: listing, the all-users indicator,
 * ownership and case-insensitive names, membership rights and deletion, plus one call made
 * straight to the data layer. Each test makes its groups under fresh names, since every test class
 * shares one webapp and its data.
 */
package edu.fenmeno.securityuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.fenmeno.securityuserapp.api.helpers.DataAccessHelpers;
import edu.fenmeno.securityuserapp.api.interfaces.GroupMgmtInterface;
import edu.fenmeno.securityuserapp.db.objects.Group;
import edu.fenmeno.securityuserapp.db.objects.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GroupMgmtTest extends WebAppTestBase {
	private GroupMgmtInterface mGroups = sFactory.buildGroupMgmtClient();

	/**
	 * Reduces groups to their names in array order so tests can check presence with contains.
	 */
	private static List<String> names(Group[] groups) {
		List<String> names = new ArrayList<String>();
		for (Group group : groups) {
			names.add(group.groupName);
		}
		return names;
	}

	@Test
	public void groupsAreListedForAllAndForAUser() throws Exception {
		String admin = adminToken();
		mGroups.addGroup(admin, "listed");
		mGroups.addUserToGroup(admin, "user1", "listed");
		assertTrue(names(mGroups.getGroups(admin)).contains("listed"));
		assertTrue(names(mGroups.getGroupsForUser(admin, "user1")).contains("listed"));
		assertFalse(names(mGroups.getGroupsForUser(admin, "user2")).contains("listed"));
		// For a user that doesn't exist the call is refused rather than answering an empty array.
		assertRefused(() -> mGroups.getGroupsForUser(admin, "nobody"));
	}

	@Test
	public void allUsersIndicatorCanBeRemoved() throws Exception {
		String admin = adminToken();
		String user2 = login("user2", "user2pass");
		mGroups.addGroup(admin, "everyone");
		// "*" enrols all users, so user2 sees the group through its own token without being named;
		// removing "*" undoes that.
		mGroups.addUserToGroup(admin, "*", "everyone");
		assertTrue(names(mGroups.getGroupsForUser(user2)).contains("everyone"));
		mGroups.removeUserFromGroup(admin, "*", "everyone");
		assertFalse(names(mGroups.getGroupsForUser(user2)).contains("everyone"));
	}

	@Test
	public void addGroupMakesCallerOwnerAndRefusesSameName() throws Exception {
		String user1 = login("user1", "user1pass");
		Group group = mGroups.addGroup(user1, "named");
		// 2 is user1's id, so the calling user becomes owner; lookup by name ignores case, and a
		// name differing only in case is refused as taken.
		assertEquals(2, group.ownerUserId);
		assertEquals(group.id, mGroups.getGroup(user1, "NAMED").id);
		assertRefused(() -> mGroups.addGroup(user1, "Named"));
	}

	@Test
	public void membersAreAddedByAdminOrOwnerOnlyAndRemoved() throws Exception {
		String user1 = login("user1", "user1pass");
		String user2 = login("user2", "user2pass");
		mGroups.addGroup(user1, "team");
		mGroups.addUserToGroup(user1, "user2", "team");
		User[] members = mGroups.getUsersInGroup(user1, "team");
		assertEquals(1, members.length);
		assertEquals("user2", members[0].username);
		// Members come back with the password hash blanked.
		assertEquals("", members[0].passwordHashIfLocal);
		assertRefused(() -> mGroups.addUserToGroup(user1, "nobody", "team"));
		// Membership gives user2 no right to add members; only the owner or an admin can.
		assertRefused(() -> mGroups.addUserToGroup(user2, "user2", "team"));
		mGroups.removeUserFromGroup(user1, "user2", "team");
		assertEquals(0, mGroups.getUsersInGroup(user1, "team").length);
	}

	@Test
	public void dataLayerRemovesOnlyTheNamedMember() throws Exception {
		String admin = adminToken();
		mGroups.addGroup(admin, "pair");
		mGroups.addUserToGroup(admin, "user1", "pair");
		mGroups.addUserToGroup(admin, "user2", "pair");
		// Goes to the data access object directly, skipping the REST layer, to check that with two
		// members only user1 is removed.
		new DataAccessHelpers().getDataAccess().removeUserFromGroup(admin, "user1", "pair");
		User[] members = mGroups.getUsersInGroup(admin, "pair");
		assertEquals(1, members.length);
		assertEquals("user2", members[0].username);
	}

	@Test
	public void deleteGroupByAdminOrOwnerOnly() throws Exception {
		String user1 = login("user1", "user1pass");
		mGroups.addGroup(user1, "doomed");
		// Jetty sends no error text for a DELETE, only the status
		assertEquals(500, request("DELETE", "groups/delete", login("user2", "user2pass"), "groupname", "doomed").getStatus());
		// The owner's delete answers 204 and the group leaves the list.
		assertEquals(204, request("DELETE", "groups/delete", user1, "groupname", "doomed").getStatus());
		assertFalse(names(mGroups.getGroups(user1)).contains("doomed"));
	}
}
