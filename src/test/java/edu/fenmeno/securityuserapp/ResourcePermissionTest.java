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

	private Resource addResource(String userToken, String key) throws Exception {
		Resource resource = new Resource();
		resource.type = "Workspace";
		resource.key = key;
		resource.description = "A workspace";
		return mResources.addResource(userToken, resource);
	}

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
		mPermissions.setPermissions(user1, permission(doc.id, 3, true, false, true, "canview", "CanEdit"));

		assertEquals(2, mPermissions.getPermissions(admin, "user2", true, doc.id).length);
		assertEquals(1, mPermissions.getPermissions(admin, "editors", false, doc.id).length);
		Permission aggregate = mPermissions.getPermissionAggregate(admin, doc.id, "user2", true);
		assertTrue(aggregate.isReadAuthority && aggregate.isWriteAuthority);
		assertFalse(aggregate.isExecuteAuthority);
		assertArrayEquals(new String[] { "CanView", "CanEdit" }, aggregate.actions);

		// user1 holds no permission of its own on the resource Admin adds
		int adminDoc = addResource(admin, "doc3").id;
		assertRefused(() -> mPermissions.getPermissions(user1, "user1", true, adminDoc));
		assertRefused(() -> mPermissions.getPermissionAggregate(user1, adminDoc, "user1", true));
	}

	@Test
	public void permissionWithoutActionsReadsBackWithoutActions() throws Exception {
		String admin = adminToken();
		Resource doc = addResource(admin, "doc4");
		mPermissions.setPermissions(admin, permission(doc.id, 2, true, true, false));
		assertEquals(0, mPermissions.getPermissions(admin, "user1", true, doc.id)[0].actions.length);
	}
}
