/*
 * Serves JAX-RS endpoints under "permissions" that read, merge and save per-resource permission
 * rows for users and groups. Most request methods verify the caller's token, resolve the caller
 * and the named target user or group, and then fetch the resource's permission rows from the
 * data-access layer. getAggregate folds the rows that apply to a target into one Permission:
 * direct rows plus rows of groups a user target belongs to, with the three authority flags OR-ed
 * and actions collected without duplicates. The caller passes authorization as the user named
 * "Admin", as the resource owner, or else when the caller's own aggregate grants read.
 * setPermissions and canViewResource first call loadData, which fills the instance maps and
 * permission list that getOwner and getPermsForResourceCached read afterwards.
 */
package edu.fenmeno.securityuserapp.api.impl;

import edu.fenmeno.securityuserapp.api.helpers.AppHelpers;
import edu.fenmeno.securityuserapp.api.helpers.GroupMgmtHelpers;
import edu.fenmeno.securityuserapp.api.helpers.UserMgmtHelpers;
import edu.fenmeno.securityuserapp.api.interfaces.PermissionMgmtInterface;
import edu.fenmeno.securityuserapp.db.csv.DataAccessCsv;
import edu.fenmeno.securityuserapp.db.interfaces.DataAccessInterface;
import edu.fenmeno.securityuserapp.db.objects.Group;
import edu.fenmeno.securityuserapp.db.objects.Permission;
import edu.fenmeno.securityuserapp.db.objects.Resource;
import edu.fenmeno.securityuserapp.db.objects.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("permissions")
public class PermissionMgmt implements PermissionMgmtInterface {
  /**
   * Assigned only when the app helper reports a CSV database; the request methods reach stored
   * users, groups, resources and permissions through it.
   */
  private DataAccessInterface mDataAccess;
  /**
   * Caller resolved from the token by loadData; setPermissions reads it for its Admin-or-owner
   * check.
   */
  private User mCurrentUser = null;
  /**
   * Keyed by username and filled by loadData; canViewResource resolves a named user target here.
   */
  private HashMap<String, User> mUserMapByName = new HashMap<String, User>();
  private HashMap<Integer, User> mUserMapById = new HashMap<Integer, User>();
  /**
   * Keyed by group name and filled by loadData; canViewResource resolves a named group target
   * here.
   */
  private HashMap<String, Group> mGroupMapByName = new HashMap<String, Group>();
  private HashMap<Integer, Group> mGroupMapById = new HashMap<Integer, Group>();

  /**
   * Resources by id, filled by loadData and read by getOwner and canViewResource.
   */
  private HashMap<Integer, Resource> mResourceMap = new HashMap<Integer, Resource>();
  /**
   * Replaced with a fresh list on each loadData call; setPermissions edits and saves it, and
   * getPermsForResourceCached filters it.
   */
  private List<Permission> mPermissionsList = new ArrayList<Permission>();
  private AppHelpers mAppHelper = new AppHelpers();

  /**
   * Only a CSV-backed store is wired up here; the helper supplies its directory and the loaded
   * application properties.
   */
  public PermissionMgmt() throws Exception {
    if (mAppHelper.isCsvDb()) {
      mDataAccess = new DataAccessCsv(mAppHelper.getCsvDir(), mAppHelper.loadAppProperties());
    }
  }

  @Override
  @Path("{resourceid}")
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  public Permission[] getPermissions(@HeaderParam("usertoken") String userToken, @FormParam("userorgroup") String usernameOrGroupName, @FormParam("isUser") boolean isUser, @PathParam("resourceid") int resourceId) throws Exception{
    UserMgmtHelpers userMgmt = new UserMgmtHelpers();
    TokenValidator tokenValidator = new TokenValidator();
    // The token is verified before it is used for any user, group or resource lookup.
    tokenValidator.verifyToken(userToken);
    User currentUser = userMgmt.getUserByToken(userToken);

    GroupMgmtHelpers groupMgmt = new GroupMgmtHelpers();
    // The target name is looked up through the user helper or the group helper depending on
    // isUser.
    int targetUserOrGroupId = getUserOrGroupId(userToken, usernameOrGroupName, isUser, userMgmt, groupMgmt);

    //was permission passed for non exisitent resource
    ResourceMgmt resMgmt = new ResourceMgmt();
    // Only ownerUserId is read from this resource below, for the owner test.
    Resource resource = resMgmt.getResource(userToken, resourceId);
    Permission[] permsForResource = mDataAccess.getPermissionsForResource(userToken, resourceId);
    // The caller's groups feed its aggregate, so read granted through a group counts toward
    // access.
    List<Group> groupsForCurrentUser = groupMgmt.getGroupsForUser(userToken, currentUser.username);
    // Stays empty for a group target, so only rows naming that group directly match below.
    List<Group> groupsForTargetUser = new ArrayList<>();
    if (isUser) {
      groupsForTargetUser = groupMgmt.getGroupsForUser(userToken, usernameOrGroupName);
    }
    // The caller's aggregate is always built as a user (isUser true), whatever kind of target was
    // requested.
    Permission permAggrCurrentUser = getAggregate(permsForResource, resourceId, currentUser.id, true, groupsForCurrentUser);
    // Admin status is a case-insensitive username match, so "admin" and "ADMIN" both qualify.
    boolean isCurrUserAdmin = "Admin".equalsIgnoreCase(currentUser.username);
    boolean isCurrUserOwner = resource.ownerUserId == currentUser.id;

    // if current user is not owner then determine if it has authorization
    if (!isCurrUserAdmin && !isCurrUserOwner) {
      // if no read authorization then throw error
      if (!permAggrCurrentUser.isReadAuthority) {
        // Reached only by a caller that is neither Admin nor owner and gets no read from its own
        // or its groups' rows.
        throw new IllegalArgumentException("Resource does not exist, or current user is not authorized to the given resource.  ResourceId: " + resourceId);
      }
    }
    List<Permission> permsForTargetUser = new ArrayList<>();

    // Id 1 with isUser true counts as Admin here and in getAggregate, unlike the caller check,
    // which compares usernames.
    boolean isTargetUserAdmin = targetUserOrGroupId == 1 && isUser;
    if (isTargetUserAdmin) {
      // For Admin, getAggregate merges every row of the resource, so this leading entry carries
      // every distinct action; the matching raw rows still follow it.
      Permission permAggrAdmin = getAggregate(permsForResource, resourceId, targetUserOrGroupId, isUser, groupsForTargetUser);
      permsForTargetUser.add(permAggrAdmin);
    }
    // Ids of the target's groups, empty for a group target.
    HashSet<Integer> groupIds = new GroupMgmt().getGroupIdSet(groupsForTargetUser);
    for (Permission p : permsForResource) {
      // Example: for user 5 in group 3, rows (5,user) and (3,group) match, while (3,user) and
      // (7,group) do not.
      if ((p.userOrGroupId == targetUserOrGroupId && p.isUser == isUser) || (!p.isUser && groupIds.contains(p.userOrGroupId))) {
        permsForTargetUser.add(p);
      }
    }

    // Yields an empty array when no row matches and the target is not Admin.
    return permsForTargetUser.toArray(new Permission[0]);
  }

  /**
   * Dispatches on isUser to the user helper or the group helper; the -2 starting value is
   * overwritten on both branches.
   */
  private int getUserOrGroupId(String userToken, String usernameOrGroupName, boolean isUser, UserMgmtHelpers userMgmt, GroupMgmtHelpers groupMgmt) throws Exception {
    int targetUserOrGroupId = -2;
    if (isUser) {
      User targetUser = userMgmt.getUser(userToken, usernameOrGroupName);
      targetUserOrGroupId = targetUser.id;
    } else {
      Group group = groupMgmt.getGroup(userToken, usernameOrGroupName);
      targetUserOrGroupId = group.id;
    }
    return targetUserOrGroupId;
  }

  /**
   * Combines the permissions that apply to the given user or group (directly or through its groups)
   * into a single permission.
   */
  private Permission getAggregate(Permission[] permsForResource, int resourceId, int userOrGroupId, boolean isUser, List<Group> groupsForUser) {
    // Starts with no actions and all flags false, except for Admin (id 1 as a user), whose three
    // flags start true.
    Permission permAggr = new Permission();
    permAggr.userOrGroupId = userOrGroupId;
    permAggr.isUser = isUser;
    permAggr.resourceId = resourceId;
    permAggr.actions = new String[0];
    boolean isAdmin = userOrGroupId == 1 && isUser;
    permAggr.isExecuteAuthority = isAdmin;
    permAggr.isReadAuthority = isAdmin;
    permAggr.isWriteAuthority = isAdmin;

    // For null or empty input the starting aggregate is returned as is, e.g. all flags false for
    // an ordinary user.
    if (permsForResource != null && permsForResource.length != 0) {
      // Built once so each row's group check below is a set lookup.
      HashSet<Integer> groupIds = new GroupMgmt().getGroupIdSet(groupsForUser);
      for (Permission p : permsForResource) {
        // Admin matches every row; others match rows naming them with the same isUser kind, or
        // group rows for their groups. Example: user 5 in group 3 with rows (5,user,read) and
        // (3,group,write,[CanView]) yields read and write with action CanView.
        if (isAdmin || (p.userOrGroupId == userOrGroupId && p.isUser == isUser) || (!p.isUser && groupIds.contains(p.userOrGroupId)) ) {
          addPermsToAggr(permAggr, p);
        }
      }
    }
    return permAggr;
  }

  /**
   * Flags are only ever switched on, so the result is the OR of all merged rows and row order does
   * not affect them.
   */
  private void addPermsToAggr(Permission permAggr, Permission nextPerm) {
    if (nextPerm.isExecuteAuthority) {
      permAggr.isExecuteAuthority = true;
    }
    if (nextPerm.isReadAuthority) {
      permAggr.isReadAuthority = true;
    }
    if (nextPerm.isWriteAuthority) {
      permAggr.isWriteAuthority = true;
    }
    // Copied into a growable list because the stored array has a fixed size.
    List<String> actions = arrayToModifiableList(permAggr.actions);
    for (String action : nextPerm.actions) {
      // The list is re-read on every pass, so duplicates inside one row are dropped too; matching
      // ignores case, and the first spelling seen is kept, e.g. merging [canview] into [CanView]
      // leaves [CanView].
      if (!isInArray(actions.toArray(new String[actions.size()]), action)) {
        actions.add(action);
      }
    }
    permAggr.actions = actions.toArray(new String[actions.size()]);
  }

  /**
   * Returns a new ArrayList holding the items, so additions never touch the source array.
   */
  private List<String> arrayToModifiableList(String[] items) {
    List<String> itemList = new ArrayList<>();
    Collections.addAll(itemList, items);
    return itemList;
  }

  /**
   * Linear, case-insensitive search over the current actions.
   */
  private boolean isInArray(String[] actions, String action) {
    for (String a : actions) {
      if (a.equalsIgnoreCase(action)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Permission[] getPermissionsAll(String userToken, String usernameOrGroupName, boolean isUser)
      throws Exception {
    TokenValidator tokenValidator = new TokenValidator();
    tokenValidator.verifyToken(userToken);
    System.err.println("Method not yet implemented:  getPermissionsAll()");
    return getDummyPerms();
  }

  /**
   * Upserts one row keyed by resource id, user/group id and isUser, then writes back the whole
   * list loaded by loadData.
   */
  @Override
  @Path("set")
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  public void setPermissions(@HeaderParam("usertoken") String userToken, Permission permission)
      throws Exception {
    // calling loadData to get the current user and mPermissionsList
    loadData(userToken);

    // First see if current user is admin or owner
    if (!"Admin".equalsIgnoreCase(mCurrentUser.username) &&
            mCurrentUser.id != getOwner(permission.resourceId).id) {
      // if not then cannot set permissions
      throw new IllegalArgumentException("User is not authorized to change the permissions this resource.  Only the owner or an Admin can do so.");
    }
    // replace permission if already exists.
    boolean isFound = false;
    // Every row with the same key is replaced in place, so stored duplicates all become the new
    // row and list order is kept.
    for (int i = 0; i < mPermissionsList.size(); i++) {
      Permission p = mPermissionsList.get(i);
      if (p.resourceId == permission.resourceId && p.isUser == permission.isUser &&
              p.userOrGroupId == permission.userOrGroupId) {
        isFound = true;
        mPermissionsList.set(i, permission);
      }
    }
    // if not already existing then add this new permission
    if (!isFound) {
      // A new key is appended at the end of the list.
      mPermissionsList.add(permission);
    }
    // save list of permissions
    mDataAccess.savePermissions(userToken, mPermissionsList);
  }

  /**
   * Applies the same Admin-or-owner rule as setPermissions, but reads the caller and resource from
   * the data-access layer instead of loadData's caches.
   */
  @Override
  public void removePermissions( String userToken, int resourceId, String usernameOrGroupName, boolean isUser ) throws Exception {
    TokenValidator tokenValidator = new TokenValidator();
    tokenValidator.verifyToken(userToken);
    User currentUser = mDataAccess.getUserFromUserToken(userToken);

    Resource resource = mDataAccess.getResourceById(userToken, resourceId);

    // authorization
    boolean isAdmin = "Admin".equalsIgnoreCase(currentUser.username);
    boolean isOwner = currentUser.id == resource.ownerUserId;
    if(!isAdmin && !isOwner ) {
        throw new IllegalArgumentException("Current user is not authorized to remove permissions for this resource.  ResourceId: " + resourceId);
    }
    System.err.println("Method not yet implemented:  removePermissions()");
  }

  public void changeOwner( String userToken, String object, String newOwnerUsernameOrGroupName, boolean isUser ) {
    System.err.println("Method not yet implemented:  changeOwner()");

  }

  /**
   * Answers whether the named user or group can read the resource, using the caches filled by
   * loadData.
   */
  public BooleanResponse canViewResource(String userToken, int resourceId, String usernameOrGroupName, boolean isUser) throws Exception {
    // get all users, groups, resources, and permissions
    loadData(userToken);

    // Admin can always view
    // First see if a user and admin then return true
    if (isUser && usernameOrGroupName.equalsIgnoreCase("Admin")) {
      return new BooleanResponse(true);
    }

    // get user/group
    // get permissions for resource - include permissions for owner if current user or group
    User user = null;
    // get the group list for the current user
    List<Group> groupsForUser = new ArrayList<>();
    int userOrGroupId = -2;
    // For a user target, owning the resource grants view before any permission row is consulted.
    if (isUser) {
      user = mUserMapByName.get(usernameOrGroupName);
      GroupMgmtHelpers groupMgmtHelpers = new GroupMgmtHelpers();

      groupsForUser = groupMgmtHelpers.getGroupsForUser(userToken, usernameOrGroupName);
      Resource resource = mResourceMap.get(resourceId);

      if (resource.ownerUserId == user.id) {
        return new BooleanResponse(true);
      }

      userOrGroupId = user.id;
    }
    Group group = null;
    // Group targets skip the owner check and keep an empty group list, so only rows naming the
    // group directly count.
    if (!isUser) {
      group = mGroupMapByName.get(usernameOrGroupName);
      userOrGroupId = group.id;
    }

    // Rows come from the cached list that loadData just refreshed.
    Permission[] permsForResource = getPermsForResourceCached(resourceId);

    Permission permAggr = getAggregate(permsForResource, resourceId, userOrGroupId, isUser, groupsForUser);
    // Only read authority decides the answer; write and execute are ignored.
    return new BooleanResponse(permAggr.isReadAuthority);
  }

  /**
   * Linear filter over the cached list; returns an empty array when the resource has no rows.
   */
  private Permission[] getPermsForResourceCached(int resourceId) {
    List<Permission> permsForResource = new ArrayList<Permission>();

    for (Permission p : this.mPermissionsList) {
      if (p.resourceId == resourceId) {
        permsForResource.add(p);
      }
    }
    return permsForResource.toArray(new Permission[0]);
  }


  /**
   * Returns permission aggregate
   */
  @Override
  @Path("aggregate/{resourceid}")
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  public Permission getPermissionAggregate(@HeaderParam("usertoken") String userToken, @PathParam("resourceid") int resourceId, @FormParam("userorgroup") String usernameOrGroupName, @FormParam("isUser") boolean isUser) throws Exception {
    TokenValidator tokenValidator = new TokenValidator();
    tokenValidator.verifyToken(userToken);

    UserMgmtHelpers userMgmt = new UserMgmtHelpers();

    // try getting permission and resource to verify they exist
    GroupMgmtHelpers groupMgmt = new GroupMgmtHelpers();
    // validate usernameOrGroupName and get id
    int userOrGroupId = getUserOrGroupId(userToken, usernameOrGroupName, isUser, userMgmt, groupMgmt);
    // The caller is checked with the same rule as in getPermissions, but the resource is read
    // straight from the data-access layer.
    Permission[] permsForResource = mDataAccess.getPermissionsForResource(userToken, resourceId);
    User currentUser = userMgmt.getUserByToken(userToken);
    Resource res = mDataAccess.getResourceById(userToken, resourceId);

    // authorization - we could automatically allow admin or resource owner to view aggregate permissions
    //  however we do need to think about this.
    List<Group> groupsForCurrentUser = groupMgmt.getGroupsForUser(userToken, currentUser.username);
    // The caller's aggregate is computed as a user with its own groups and decides access for
    // non-Admin, non-owner callers.
    Permission aggrPermForCurrentUser = getAggregate(permsForResource, resourceId, currentUser.id, true, groupsForCurrentUser);

    boolean isAdmin = "Admin".equalsIgnoreCase(currentUser.username);
    boolean isOwner = currentUser.id == res.ownerUserId;
    // if current user is not owner then determine if it has authorization
    if(!isAdmin && !isOwner) {
      // if no read authorization then throw error
      if (!aggrPermForCurrentUser.isReadAuthority) {
        throw new IllegalArgumentException("Resource does not exist, or current user is not authorized to the given resource.  ResourceId: " + resourceId);
      }
    }

    // call helper method for aggregate
    List<Group> groupsForUser = new ArrayList<>();
    // Group targets keep an empty group list, so their aggregate uses only rows naming the group.
    if (isUser) {
      groupsForUser = groupMgmt.getGroupsForUser(userToken, usernameOrGroupName);
    }

    // Unlike getPermissions, which lists the matching rows, this returns them merged into one
    // Permission.
    Permission aggregatePerm = getAggregate(permsForResource, resourceId, userOrGroupId, isUser, groupsForUser);
    return aggregatePerm;
  }

  private Permission getDummyUserPerm() {
    Permission p = new Permission();
    p.actions = new String[]{"CanEdit", "CanView"};
    p.isExecuteAuthority = true;
    p.isReadAuthority = true;
    p.isWriteAuthority = true;
    p.resourceId = 1;
    p.userOrGroupId = 2;
    p.isUser = true;
    return p;
  }

  private Permission getDummyGroupPerm() {
    Permission p = new Permission();
    p.actions = new String[]{"CanView"};
    p.isExecuteAuthority = true;
    p.isReadAuthority = true;
    p.isWriteAuthority = true;
    p.resourceId = 1;
    p.userOrGroupId = 2;
    p.isUser = false;

    return p;
  }

  private Permission[] getDummyPerms() {
    return new Permission[]{getDummyUserPerm(), getDummyGroupPerm()};
  }

  private void verifyUserCanView(String userToken, int resourceId, String usernameOrGroupName, boolean isUser) throws Exception {
    BooleanResponse canView = canViewResource(userToken, resourceId, usernameOrGroupName, isUser);
    if (!canView.value) {
      throw new IllegalArgumentException("User is not authorized to view this resource: " + resourceId);
    }
  }

  /**
   * Verifies the token and records the caller, then refreshes the caches; maps are updated with
   * put, so entries are overwritten but not cleared.
   */
  private void loadData(String userToken) throws Exception {
    UserMgmtHelpers userHelper = new UserMgmtHelpers();
    TokenValidator tokenValidator = new TokenValidator();
    tokenValidator.verifyToken(userToken);
    mCurrentUser = userHelper.getUserByToken(userToken);

    List<User> users = mDataAccess.getUsers(userToken);
    for (User u : users) {
      mUserMapById.put(u.id, u);
      mUserMapByName.put(u.username, u);
    }

    List<Group> groups = mDataAccess.getGroups(userToken);
    for (Group g : groups) {
      mGroupMapByName.put(g.groupName, g);
      mGroupMapById.put(g.id, g);
    }

    Resource[] resources = mDataAccess.getResources(userToken);
    for (Resource r : resources) {
      mResourceMap.put(r.id, r);
    }

    // A fresh list each call, so setPermissions edits and saves one snapshot of the stored
    // permissions.
    mPermissionsList = new ArrayList<Permission>();
    Collections.addAll(mPermissionsList, mDataAccess.getPermissions(userToken));

  }

  /**
   * Throws for an id absent from the resource cache; the owner is found by id in the user cache,
   * so loadData must run first.
   */
  private User getOwner(int resourceId) {
    Resource resource = mResourceMap.get(resourceId);
    if (resource == null) {
      throw new IllegalArgumentException("No resource found with id = " + resourceId);
    }
    User owner = mUserMapById.get(resource.ownerUserId);
    return owner;
  }

}
