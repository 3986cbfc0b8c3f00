/*
 * Tests resources and their permissions through the typed resource, permission and group clients.
 * Tests add Workspace resources under their own keys, grant rights with setPermissions using
 * objects built by permission, and read them back per user, per group or as one aggregate. Users
 * are also given by id: 2 is user1 and 3 is user2 in the test data, which the owner and permission
 * assertions rely on.
 */
package edu.fenmeno.securityuserapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.fenmeno.securityuserapp.api.interfaces.GroupMgmtInterface;
import edu.fenmeno.securityuserapp.api.interfaces.PermissionMgmtInterface;
import edu.fenmeno.securityuserapp.api.interfaces.ResourceMgmtInterface;
import edu.fenmeno.securityuserapp.db.objects.Permission;
import edu.fenmeno.securityuserapp.db.objects.Resource;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ResourcePermissionTest extends WebAppTestBase {
	private GroupMgmtInterface mGroups = sFactory.buildGroupMgmtClient();
	private ResourceMgmtInterface mResources = sFactory.buildResourceMgmtClient();
	private PermissionMgmtInterface mPermissions = sFactory.buildPermissionMgmtClient();

	/**
	 * Sets no owner; the service makes the token's user the owner.
	 */
	private Resource addResource(String userToken, String key) throws Exception {
		Resource resource = new Resource();
		resource.type = "Workspace";
		resource.key = key;
		resource.description = "A workspace";
		return mResources.addResource(userToken, resource);
	}

	/**
	 * isUser says whether userOrGroupId is a user or a group id; with no actions passed, the list
	 * is empty rather than null.
	 */
	private Permission permission(int resourceId, int userOrGroupId, boolean isUser, boolean isRead, boolean isWrite, String... actions) {
		Permission permission = new Permission();
		permission.resourceId = resourceId;
		permission.userOrGroupId = userOrGroupId;
		permission.isUser = isUser;
		permission.isReadAuthority = isRead;
		permission.isWriteAuthority = isWrite;
		permission.actions = actions;
		return permission;
	}

	private static List<String> keys(Resource[] resources) {
		List<String> keys = new ArrayList<String>();
		for (Resource resource : resources) {
			keys.add(resource.key);
		}
		return keys;
	}

	@Test
	public void resourcesForUserGroupAndOwner() throws Exception {
		String admin = adminToken();
		String user1 = login("user1", "user1pass");
		int readers = mGroups.addGroup(admin, "readers").id;
		mGroups.addUserToGroup(admin, "user2", "readers");
		Resource doc = addResource(user1, "doc1");
		// Read goes to the readers group, not to user2 by name, so user2 finds doc1 only through
		// membership; ownership stays with creator user1.
		mPermissions.setPermissions(user1, permission(doc.id, readers, false, true, false));

		assertTrue(keys(mResources.getAllResourcesForUser(admin, "user2")).contains("doc1"));
		assertTrue(keys(mResources.getAllResourcesForGroup(admin, "readers")).contains("doc1"));
		assertTrue(keys(mResources.getAllResourcesOwnedByUser(admin, "user1")).contains("doc1"));
		assertFalse(keys(mResources.getAllResourcesOwnedByUser(admin, "user2")).contains("doc1"));
	}

	@Test
	public void permissionsOfAUserIncludeItsGroupsAndTheAggregateMergesThem() throws Exception {
		String admin = adminToken();
		String user1 = login("user1", "user1pass");
		int editors = mGroups.addGroup(admin, "editors").id;
		mGroups.addUserToGroup(admin, "user2", "editors");
		Resource doc = addResource(user1, "doc2");
		mPermissions.setPermissions(user1, permission(doc.id, editors, false, true, false, "CanView"));
		// user2 also gets a direct entry; "canview" repeats the group's "CanView" in another case.
		mPermissions.setPermissions(user1, permission(doc.id, 3, true, false, true, "canview", "CanEdit"));

		// As a user, user2 sees its own entry and its group's; the group by itself has one.
		assertEquals(2, mPermissions.getPermissions(admin, "user2", true, doc.id).length);
		assertEquals(1, mPermissions.getPermissions(admin, "editors", false, doc.id).length);
		// The aggregate joins flags across both entries: read from the group, write from the user,
		// execute from neither. Actions are merged ignoring case and keep the first spelling, so
		// the result is CanView, CanEdit in that order.
		Permission aggregate = mPermissions.getPermissionAggregate(admin, doc.id, "user2", true);
		assertTrue(aggregate.isReadAuthority && aggregate.isWriteAuthority);
		assertFalse(aggregate.isExecuteAuthority);
		assertArrayEquals(new String[] { "CanView", "CanEdit" }, aggregate.actions);

		// user1 holds no permission of its own on the resource Admin adds
		int adminDoc = addResource(admin, "doc3").id;
		// Even asking about itself, user1 is refused both the list and the aggregate.
		assertRefused(() -> mPermissions.getPermissions(user1, "user1", true, adminDoc));
		assertRefused(() -> mPermissions.getPermissionAggregate(user1, adminDoc, "user1", true));
	}

	@Test
	public void aGroupMadeAfterADeleteTakesNoMembersOrPermissions() throws Exception {
		String admin = adminToken();
		int old = mGroups.addGroup(admin, "old").id;
		mGroups.addUserToGroup(admin, "user2", "old");
		Resource doc = addResource(admin, "doc7");
		mPermissions.setPermissions(admin, permission(doc.id, old, false, true, false));
		request("DELETE", "groups/delete", admin, "groupname", "old");
		// The new group gets the deleted group's id, yet starts with no members or permissions of
		// the old one.
		assertEquals(old, mGroups.addGroup(admin, "fresh").id);
		assertEquals(0, mGroups.getUsersInGroup(admin, "fresh").length);
		assertEquals(0, mPermissions.getPermissions(admin, "fresh", false, doc.id).length);
	}

	@Test
	public void permissionWithoutActionsReadsBackWithoutActions() throws Exception {
		String admin = adminToken();
		Resource doc = addResource(admin, "doc4");
		mPermissions.setPermissions(admin, permission(doc.id, 2, true, true, false));
		// An entry stored without actions reads back with an empty array, not null.
		assertEquals(0, mPermissions.getPermissions(admin, "user1", true, doc.id)[0].actions.length);
	}

	@Test
	public void addedResourceBelongsToCallerAndIsSeenByOwnerOnly() throws Exception {
		String user1 = login("user1", "user1pass");
		String user2 = login("user2", "user2pass");
		Resource resource = new Resource();
		resource.key = "own1";
		// Owner 3 (user2) is asked for but ignored; the stored owner is the caller, user1 with id
		// 2.
		resource.ownerUserId = 3;
		Resource added = mResources.addResource(user1, resource);
		assertEquals(2, added.ownerUserId);
		// Keys are unique across owners: user2 can't add a second own1.
		assertRefused(() -> addResource(user2, "own1"));

		// These routes are reached only by raw request and their JSON is checked as text; the
		// owner comes back with its password hash blanked.
		assertTrue(request("POST", "resources/" + added.id, user1).getEntity(String.class).contains("\"key\":\"own1\""));
		String owner = request("POST", "resources/owner/" + added.id, user1).getEntity(String.class);
		assertTrue(owner.contains("\"username\":\"user1\""));
		assertTrue(owner.contains("\"passwordHashIfLocal\":\"\""));
		// With no permission on own1, user2 can neither view it nor find it in its own list.
		assertRefused(request("POST", "resources/" + added.id, user2), "not allowed to view");
		assertTrue(keys(mResources.getAllResourcesForUser(user1)).contains("own1"));
		assertFalse(keys(mResources.getAllResourcesForUser(user2)).contains("own1"));
	}

	@Test
	public void onlyOwnerOrAdminSetsPermissionsAndANewSetReplacesTheOld() throws Exception {
		String user1 = login("user1", "user1pass");
		String user2 = login("user2", "user2pass");
		Resource doc = addResource(user1, "doc5");
		assertRefused(() -> mPermissions.setPermissions(user2, permission(doc.id, 3, true, true, true)));
		mPermissions.setPermissions(user1, permission(doc.id, 3, true, true, false, "CanView"));
		mPermissions.setPermissions(adminToken(), permission(doc.id, 3, true, true, true, "CanEdit"));
		// The admin's set for the same resource and user replaced user1's entry instead of adding
		// one, so only write with CanEdit remains.
		Permission[] perms = mPermissions.getPermissions(user1, "user2", true, doc.id);
		assertEquals(1, perms.length);
		assertTrue(perms[0].isWriteAuthority);
		assertArrayEquals(new String[] { "CanEdit" }, perms[0].actions);
	}

	@Test
	public void deleteNeedsWriteAuthorityAndTakesThePermissionsAlong() throws Exception {
		String user1 = login("user1", "user1pass");
		String user2 = login("user2", "user2pass");
		Resource doc = addResource(user1, "doc6");
		mPermissions.setPermissions(user1, permission(doc.id, 3, true, true, false));
		// Read authority alone doesn't let user2 delete; once write is granted it may, though
		// user1 owns the resource.
		assertRefused(() -> mResources.deleteResource(user2, "doc6"));
		mPermissions.setPermissions(user1, permission(doc.id, 3, true, true, true));
		mResources.deleteResource(user2, "doc6");
		assertFalse(keys(mResources.getAllResourcesForUser(user1)).contains("doc6"));

		// A new resource under the same id starts without permissions
		Resource again = new Resource();
		again.id = doc.id;
		again.key = "doc6b";
		// Any permission left over from doc6 would now show for doc.id; none must.
		mResources.addResource(user1, again);
		assertEquals(0, mPermissions.getPermissions(user1, "user2", true, doc.id).length);
	}
}
