package edu.fenmeno.securityuserapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.fenmeno.securityuserapp.api.interfaces.GroupMgmtInterface;
import edu.fenmeno.securityuserapp.db.objects.Group;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GroupMgmtTest extends WebAppTestBase {
	private GroupMgmtInterface mGroups = sFactory.buildGroupMgmtClient();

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
		assertRefused(() -> mGroups.getGroupsForUser(admin, "nobody"));
	}

	@Test
	public void allUsersIndicatorCanBeRemoved() throws Exception {
		String admin = adminToken();
		String user2 = login("user2", "user2pass");
		mGroups.addGroup(admin, "everyone");
		mGroups.addUserToGroup(admin, "*", "everyone");
		assertTrue(names(mGroups.getGroupsForUser(user2)).contains("everyone"));
		mGroups.removeUserFromGroup(admin, "*", "everyone");
		assertFalse(names(mGroups.getGroupsForUser(user2)).contains("everyone"));
	}
}
