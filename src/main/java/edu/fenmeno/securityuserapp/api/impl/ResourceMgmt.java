/*
 * Serves the JAX-RS resources routes, each a POST that answers in JSON. Every route first verifies
 * the usertoken header with TokenValidator, looks up the calling user through UserMgmtHelpers, and
 * loads the full resource array from the data access object. The list routes filter that array in
 * memory, while add and delete write the whole array back. In the list routes, view is granted by
 * a username equal to Admin ignoring case, by the owner id, or by PermissionMgmt.canViewResource.
 * Deletion instead requires Admin, ownership or write authority from the aggregated permission,
 * and it removes the resource's permissions after saving the shortened array.
 */
package edu.fenmeno.securityuserapp.api.impl;

import edu.fenmeno.securityuserapp.api.helpers.AppHelpers;
import edu.fenmeno.securityuserapp.api.helpers.DataAccessHelpers;
import edu.fenmeno.securityuserapp.api.helpers.UserMgmtHelpers;
import edu.fenmeno.securityuserapp.api.interfaces.ResourceMgmtInterface;
import edu.fenmeno.securityuserapp.db.interfaces.DataAccessInterface;
import edu.fenmeno.securityuserapp.db.objects.Permission;
import edu.fenmeno.securityuserapp.db.objects.Resource;
import edu.fenmeno.securityuserapp.db.objects.User;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Note: all results will be in JSON format.
 */

@Path("resources")
public class ResourceMgmt implements ResourceMgmtInterface
{
    private AppHelpers mAppHelper;
    /**
     * Obtained once when the instance is built, then used by every method below to read and save
     * resources and permissions.
     */
    private DataAccessInterface mDataAccess = new DataAccessHelpers().getDataAccess();

    public ResourceMgmt() throws Exception
    {
    }

    /*
     * Generate new id if not supplied,
     * Make the creator (currently logged in user) the owner of the resource
     * Throw exception if resource exists (based on id or key)
     */
    @Path("add")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Override
    public Resource addResource(
            @HeaderParam("usertoken") String userToken,
            Resource resourceToAdd) throws Exception
    {
        UserMgmtHelpers userHelper = new UserMgmtHelpers();
        TokenValidator tokenVal = new TokenValidator();
        // The token is checked before any data access, so a bad token fails with TokenValidator's
        // exception before any resources are read.
        tokenVal.verifyToken(userToken);

        // This is a mutable copy of the stored resources, so the new entry can be appended and the
        // whole set saved back.
        List<Resource> allResources = getAllResourcesAsList(userToken);

        // if the id was not provided, then generate a new one.
        if (resourceToAdd.id < 1)
        {
            // Any id of zero or below counts as missing and is replaced by the data layer's next
            // free id. A positive id is kept as sent and only checked for clashes below.
            resourceToAdd.id = mDataAccess.getNextAvailableResourceId(userToken);
        }

        User currentUser = userHelper.getUserByToken(userToken);
        // Ownership always goes to the caller, overwriting any ownerUserId sent in the request
        // body.
        resourceToAdd.ownerUserId = currentUser.id;

        for (Resource res : allResources)
        {
            // A clash on either id or key rejects the add. Example: stored ids are 1 and 2 with
            // keys ws1 and ws2. A request with id 0 and key ws3 gets a generated id, and if that
            // id is 3 nothing matches and it is saved. A request with id 5 and key ws2 is rejected
            // on the key.
            if (res.id == resourceToAdd.id || res.key.equals(resourceToAdd.key))
                throw new IllegalArgumentException("A resource with the same key or id already exists");
        }
        allResources.add(resourceToAdd);
        // The full list, old entries plus the new one, is written back in one call rather than as
        // a single inserted record.
        mDataAccess.saveResources(userToken, allResources.toArray(new Resource[allResources.size()]));
        return resourceToAdd;
    }

    /**
     * @param userToken A logged in user token
     * @param username  The target user
     * @return Return all resources to which the current userToken is entitled and that are associated with the target username.
     * @throws Exception
     */
    @Path("foruser")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Override
    public Resource[] getAllResourcesForUser(
            @HeaderParam("usertoken") String userToken,
            @FormParam("username") String username) throws Exception
    {
        UserMgmtHelpers userHelper = new UserMgmtHelpers();
        TokenValidator tokenVal = new TokenValidator();
        tokenVal.verifyToken(userToken);

        Resource[] allResources = mDataAccess.getResources(userToken);

        User currentUser = userHelper.getUserByToken(userToken);
        User targetUser = userHelper.getUser(userToken, username);
        // Admin status is decided by the username text alone, compared ignoring case. For the
        // target it is the form parameter that is compared, not the looked-up user's name.
        boolean isCurrUserAdmin = "Admin".equalsIgnoreCase(currentUser.username);
        boolean isTargetUserAdmin = "Admin".equalsIgnoreCase(username);

        PermissionMgmt permMgmt = new PermissionMgmt();

        // Determine what resources can be viewed by both the current user and the target user
        List<Resource> resourcesForUser = new ArrayList<Resource>();
        for (Resource res : allResources)
        {
            // The || chain short-circuits, so canViewResource is only called when the user is
            // neither Admin nor the owner. The true flag is passed for every username check here,
            // while the group route passes false for the group name.
            boolean canCurrUserView = isCurrUserAdmin || currentUser.id == res.ownerUserId ||
                    permMgmt.canViewResource(userToken, res.id, currentUser.username, true).value;

            boolean canTargetUserView = isTargetUserAdmin || targetUser.id == res.ownerUserId ||
                    permMgmt.canViewResource(userToken, res.id, username, true).value;

            // A resource is kept only if both sides can see it. Example: the caller is Admin, and
            // the target owns resource 5 but holds no rights on resource 6. Resource 5 is kept
            // without any permission call, while resource 6 depends on the target's
            // canViewResource result.
            if (canCurrUserView && canTargetUserView)
                resourcesForUser.add(res);
        }
        return resourcesForUser.toArray(new Resource[resourcesForUser.size()]);
    }

    /**
     * Has the same Java name as the foruser method but is a separate route. It passes the caller's
     * own username, so current and target user are the same, and the result is just what the
     * caller may view.
     */
    @Path("forme")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Override
    public Resource[] getAllResourcesForUser(
            @HeaderParam("usertoken") String userToken) throws Exception
    {

        TokenValidator tokenVal = new TokenValidator();
        tokenVal.verifyToken(userToken);

        UserMgmtHelpers userHelper = new UserMgmtHelpers();
        User currentUser = userHelper.getUserByToken(userToken);
        // The delegate verifies the token a second time and loads the caller again.
        return getAllResourcesForUser(userToken, currentUser.username);
    }


    /**
     * @param userToken A logged in user token
     * @param groupName The group for which to retrieve the related resources
     * @return Return all resources available to this user and available to the target group
     * @throws Exception
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("forgroup")
    @Override
    public Resource[] getAllResourcesForGroup(
            @HeaderParam("usertoken") String userToken,
            @FormParam("groupname") String groupName) throws Exception
    {
        UserMgmtHelpers userHelper = new UserMgmtHelpers();
        TokenValidator tokenVal = new TokenValidator();
        tokenVal.verifyToken(userToken);

        Resource[] allResources = mDataAccess.getResources(userToken);

        User currentUser = userHelper.getUserByToken(userToken);
        boolean isCurrUserAdmin = "Admin".equalsIgnoreCase(currentUser.username);

        PermissionMgmt permMgmt = new PermissionMgmt();

        // Determine what resources can be viewed by both the current user and the target group
        List<Resource> resourcesForGroup = new ArrayList<Resource>();
        for (Resource res : allResources)
        {
            boolean canCurrUserView = isCurrUserAdmin || currentUser.id == res.ownerUserId ||
                    permMgmt.canViewResource(userToken, res.id, currentUser.username, true).value;

            // The group gets no Admin or owner shortcut; only canViewResource with the false flag
            // and the group name decides its side.
            boolean canGroupView = permMgmt.canViewResource(userToken, res.id, groupName, false).value;

            if (canCurrUserView && canGroupView)
                resourcesForGroup.add(res);
        }
        return resourcesForGroup.toArray(new Resource[resourcesForGroup.size()]);
    }


    /**
     * @param userToken A logged in user token
     * @param username  The owner of the resources to retrieved
     * @return Return all resources that are owned by the target username
     * @throws Exception
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("ownedby")
    @Override
    public Resource[] getAllResourcesOwnedByUser(
            @HeaderParam("usertoken") String userToken,
            @FormParam("username") String username) throws Exception
    {
        UserMgmtHelpers userHelper = new UserMgmtHelpers();
        TokenValidator tokenVal = new TokenValidator();
        tokenVal.verifyToken(userToken);

        User currentUser = userHelper.getUserByToken(userToken);
        User targetUser = userHelper.getUser(userToken, username);
        boolean isCurrUserAdmin = "Admin".equalsIgnoreCase(currentUser.username);

        PermissionMgmt permMgmt = new PermissionMgmt();

        Resource[] allResources = mDataAccess.getResources(userToken);

        // Determine what resources are owned by the target user and can be viewed by the current user
        List<Resource> resourcesForUser = new ArrayList<Resource>();
        for (Resource res : allResources)
        {
            // Ownership is checked first, so permission lookups run only for the target's
            // resources. An Admin caller, or the owner themself, sees all of them.
            if (targetUser.id == res.ownerUserId)
            {
                boolean canCurrUserView = isCurrUserAdmin || currentUser.id == res.ownerUserId ||
                        permMgmt.canViewResource(userToken, res.id, currentUser.username, true).value;
                if (canCurrUserView)
                    resourcesForUser.add(res);
            }
        }
        return resourcesForUser.toArray(new Resource[resourcesForUser.size()]);
    }

    /**
     * Get the owner of the resource
     */
    @Path("owner/{resourceid}")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public User getOwner(
            @HeaderParam("usertoken") String userToken,
            @PathParam("resourceid") int resourceId) throws Exception
    {
        UserMgmtHelpers userHelper = new UserMgmtHelpers();
        TokenValidator tokenVal = new TokenValidator();
        tokenVal.verifyToken(userToken);

        User currentUser = userHelper.getUserByToken(userToken);

        Resource[] resourcesAll = mDataAccess.getResources(userToken);
        // A missing id ends the call with IllegalArgumentException before any permission check.
        Resource resource = getResourceFromListById(resourcesAll, resourceId);
        if (resource == null)
            throw new IllegalArgumentException("Resource not found.  Id: " + resourceId);

        PermissionMgmt permMgmt = new PermissionMgmt();
        // Here visibility rests on canViewResource alone; the Admin and owner shortcuts used by
        // the list routes are not applied.
        boolean canCurrUserView = permMgmt.canViewResource(userToken, resourceId, currentUser.username, true).value;
        if (!canCurrUserView)
            throw new IllegalArgumentException("The current user is not allowed to view the given resource.  ResourceId: " + resourceId);

        List<User> allUsers = userHelper.getAllUsers(userToken);
        // The owner is answered with its password fields hidden, as the users routes do
        new UserMgmt().hidePasswords(allUsers);
        User owner = null;
        // The scan does not stop at a match, so the last user with the owner id is the one
        // returned. If none matches, null is returned.
        for (User user : allUsers)
        {
            if (user.id == resource.ownerUserId)
                owner = user;
        }
        return owner;
    }

    @Override
    public Resource editResource(
            String userToken,
            Resource resource)
    {
        throw new IllegalStateException("METHOD NOT YET IMPLEMENTED!");
    }

    /**
     * Delete the resource based on the key.  All related permission will be deleted as well
     * @param userToken A logged in user token
     * @param resourceKey The key of the resource to delete
     * @throws Exception
     */
    @Path("delete/{resourcekey}")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Override
    public void deleteResource(
            @HeaderParam("usertoken") String userToken,
            @PathParam("resourcekey") String resourceKey) throws Exception
    {
        UserMgmtHelpers userHelper = new UserMgmtHelpers();
        TokenValidator tokenVal = new TokenValidator();
        tokenVal.verifyToken(userToken);

        User currentUser = userHelper.getUserByToken(userToken);

        Resource[] resourcesAll = mDataAccess.getResources(userToken);
        // The key selects the first resource whose key equals it. A missing key ends the call with
        // IllegalArgumentException.
        Resource resToDel = getResourceFromListByKey(resourcesAll, resourceKey);
        if (resToDel == null)
            throw new IllegalArgumentException("Resource not found.  Key: " + resourceKey);

        PermissionMgmt permMgmt = new PermissionMgmt();
        // The aggregate is fetched before the check, even for Admin or the owner, whose right to
        // delete does not depend on it.
        Permission aggrPerm = permMgmt.getPermissionAggregate(userToken, resToDel.id, currentUser.username, true);

        // Unlike the read routes, delete needs write authority from permissions; view rights alone
        // are not enough.
        boolean canDelete =
                "Admin".equalsIgnoreCase(currentUser.username) ||
                        resToDel.ownerUserId == currentUser.id ||
                        aggrPerm.isWriteAuthority
                ;

        if (!canDelete)
            throw new IllegalArgumentException("The current user is not allowed to delete the given resource.  ResourceKey: " + resourceKey);

        // Every entry with that id is dropped, and the shortened array then replaces the stored
        // set.
        Resource[] resourcesToSave = removeFromList(resourcesAll, resToDel.id);
        mDataAccess.saveResources(userToken, resourcesToSave);
        // Permissions are removed only after the resources are saved, so if saveResources throws,
        // the permissions are left untouched.
        mDataAccess.removePermissionsForResource(userToken, resToDel.id);
    }

    @Override
    public void changeOwner(
            String userToken,
            String resourceId,
            String newOwnerUsername)
    {
        throw new IllegalStateException("METHOD NOT YET IMPLEMENTED!");
    }

    /**
     * Uses the same lookup and view check as getOwner, but answers with the resource itself.
     */
    @Path("{resourceid}")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Resource getResource(
            @HeaderParam("usertoken") String userToken,
            @PathParam("resourceid") int resourceId) throws Exception
    {
        UserMgmtHelpers userHelper = new UserMgmtHelpers();
        TokenValidator tokenVal = new TokenValidator();
        tokenVal.verifyToken(userToken);

        User currentUser = userHelper.getUserByToken(userToken);

        Resource[] resourcesAll = mDataAccess.getResources(userToken);
        Resource resource = getResourceFromListById(resourcesAll, resourceId);
        if (resource == null)
            throw new IllegalArgumentException("Resource not found.  Id: " + resourceId);

        PermissionMgmt permMgmt = new PermissionMgmt();
        boolean canCurrUserView = permMgmt.canViewResource(userToken, resourceId, currentUser.username, true).value;
        if (!canCurrUserView)
            throw new IllegalArgumentException("The current user is not allowed to view the given resource.  ResourceId: " + resourceId);

        return resource;
    }

    /**
     * Copies the stored array into an ArrayList because an array cannot grow; addResource appends
     * to this list.
     */
    private List<Resource> getAllResourcesAsList(String userToken) throws Exception
    {
        List<Resource> allResources = new ArrayList<Resource>();
        Resource[] resArray = mDataAccess.getResources(userToken);
        for (Resource r : resArray)
        {
            allResources.add(r);
        }
        return allResources;
    }

    /**
     * A linear scan that returns the first resource with the id, or null when none matches.
     * Callers turn null into an IllegalArgumentException.
     */
    private Resource getResourceFromListById(Resource[] resourcesAll, int resId)
    {
        for (Resource res : resourcesAll)
        {
            if (res.id == resId)
                return res;
        }
        return null;
    }

    /**
     * Works like the id lookup but matches the key with equals, so keys compare case-sensitively.
     */
    private Resource getResourceFromListByKey(Resource[] resourcesAll, String resKey)
    {
        for (Resource res : resourcesAll)
        {
            if (res.key.equals(resKey))
                return res;
        }
        return null;
    }

    /**
     * Builds a new array without any resource of that id and leaves the input array unchanged.
     * Example: ids 1, 2, 3 with id 2 give 1, 3, while an id not present gives all entries.
     */
    private Resource[] removeFromList(Resource[] resourcesAll, int id)
    {
        List<Resource> resAll = new ArrayList<Resource>();
        for (Resource r : resourcesAll)
        {
            if (r.id != id)
                resAll.add(r);
        }
        return resAll.toArray(new Resource[resAll.size()]);
    }

    /**
     * Returns the two fixed sample resources built by the two methods below.
     */
    private Resource[] getDummyResources()
    {
        return new Resource[]{getDummyResource1(), getDummyResource2()};
    }

    /**
     * Fixed sample with id 1, key ws1 and type Workspace, owned by user id 2.
     */
    private Resource getDummyResource1()
    {
        Resource r1 = new Resource();
        r1.id = 1;
        r1.description = "A mongo server workspace id";
        r1.ownerUserId = 2;
        r1.key = "ws1";
        r1.type = "Workspace";
        return r1;
    }

    /**
     * Fixed sample with id 2, key ws2 and type Workspace, also owned by user id 2.
     */
    private Resource getDummyResource2()
    {
        Resource r2 = new Resource();
        r2.id = 2;
        r2.description = "A mongo server workspace id";
        r2.ownerUserId = 2;
        r2.key = "ws2";
        r2.type = "Workspace";
        return r2;
    }
}
