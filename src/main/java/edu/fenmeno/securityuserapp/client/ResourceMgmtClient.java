/*
 * Implements resource operations as token-carrying POSTs under /resources, choosing the body by
 * call. Adding sends a Resource as JSON, lookups send one named form field, and listing the
 * caller's own resources or deleting sends nothing. Adding and lookups expect 200 and decode JSON
 * into Resource objects, while deletion expects 204.
 */
package edu.fenmeno.securityuserapp.client;

import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import edu.fenmeno.securityuserapp.api.interfaces.ResourceMgmtInterface;
import edu.fenmeno.securityuserapp.db.objects.Resource;

import javax.ws.rs.core.MultivaluedMap;

public class ResourceMgmtClient extends BaseClient implements ResourceMgmtInterface {

    ResourceMgmtClient(WebResource baseResource) {
        super(baseResource);
    }

    @Override
    public Resource addResource(String userToken, Resource resource) throws Exception {
        // The Resource is sent as a JSON body, and the server's reply is decoded into a new
        // Resource object that is returned instead of the argument.
        return postEntityInEntityOut("/resources/add", userToken, resource, Resource.class);
    }

    @Override
    public Resource editResource(String userToken, Resource resource) {
        return null;
    }

    @Override
    public void deleteResource(String userToken, String resourceKey) throws Exception {
        // The key goes in the path, so key abc posts to /resources/delete/abc with an empty body
        // and expects a 204 reply.
        postNothingInNothingOut("/resources/delete/" + resourceKey, userToken);
    }

    @Override
    public Resource[] getAllResourcesForUser(String userToken, String username) throws Exception {
        return postFormInEntityOut("/resources/foruser", userToken, nameForm("username", username), Resource[].class);
    }

    @Override
    public Resource[] getAllResourcesForUser(String userToken) throws Exception {
        // No body is sent, so which user's resources come back rests on the token alone.
        return postNothingInEntityOut("/resources/forme", userToken, Resource[].class);
    }

    @Override
    public Resource[] getAllResourcesForGroup(String userToken, String groupName) throws Exception {
        return postFormInEntityOut("/resources/forgroup", userToken, nameForm("groupname", groupName), Resource[].class);
    }

    @Override
    public Resource[] getAllResourcesOwnedByUser(String userToken, String username) throws Exception {
        // Same form as the for-user lookup but at /resources/ownedby, so the two calls can return
        // different lists for one user.
        return postFormInEntityOut("/resources/ownedby", userToken, nameForm("username", username), Resource[].class);
    }

    /**
     * Builds a one-field form whose key depends on the call: username for the user lookups and
     * groupname for the group lookup.
     */
    private MultivaluedMap nameForm(String key, String name) {
        MultivaluedMap formData = new MultivaluedMapImpl();
        formData.add(key, name);
        return formData;
    }

    @Override
    public void changeOwner(String userToken, String resourceId, String newOwnerUsername) throws Exception {
    }
}
