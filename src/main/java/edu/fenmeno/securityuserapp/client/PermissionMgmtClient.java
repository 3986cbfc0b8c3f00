/*
 * Sends permission reads and writes as token-carrying POSTs under /permissions, putting the
 * resource id in the path and the subject in a shared two-field form. Reads decode JSON into
 * Permission objects. A write posts a Permission as a JSON body and expects 204.
 */
package edu.fenmeno.securityuserapp.client;

import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import edu.fenmeno.securityuserapp.api.interfaces.PermissionMgmtInterface;
import edu.fenmeno.securityuserapp.db.objects.Permission;

import javax.ws.rs.core.MultivaluedMap;

public class PermissionMgmtClient extends BaseClient implements PermissionMgmtInterface {
    PermissionMgmtClient(WebResource baseResource) {
        super(baseResource);
    }

    @Override
    public Permission[] getPermissions(String userToken, String usernameOrGroupName, boolean isUser, int objectId) throws Exception {
        // The objectId becomes the last path segment; objectId 7 posts to /permissions/7.
        return postFormInEntityOut("/permissions/" + objectId, userToken, userOrGroupForm(usernameOrGroupName, isUser), Permission[].class);
    }

    @Override
    public Permission[] getPermissionsAll(String userToken, String usernameOrGroupName, boolean isUser) throws Exception {
        return new Permission[0];
    }

    @Override
    public void setPermissions(String userToken, Permission permission) throws Exception {
        // The whole Permission object is serialized as the JSON body, and no reply entity is read.
        postEntityInNothingOut("/permissions/set", userToken, permission);
    }

    @Override
    public Permission getPermissionAggregate(String userToken, int resourceId, String usernameOrGroupName, boolean isUser) throws Exception {
        // This call differs from getPermissions only in the aggregate path segment and in decoding
        // one Permission instead of an array.
        return postFormInEntityOut("/permissions/aggregate/" + resourceId, userToken, userOrGroupForm(usernameOrGroupName, isUser), Permission.class);
    }

    /**
     * Builds the form shared by the per-resource and aggregate reads: the name under userorgroup
     * and the flag beside it.
     */
    private MultivaluedMap userOrGroupForm(String usernameOrGroupName, boolean isUser) {
        MultivaluedMap formData = new MultivaluedMapImpl();
        formData.add("userorgroup", usernameOrGroupName);
        // The flag is sent as the text true or false, built by string concatenation.
        formData.add("isUser", isUser + "");
        return formData;
    }

    @Override
    public void removePermissions(String userToken, int resourceId, String usernameOrGroupName, boolean isUser) throws Exception {
    }
}
