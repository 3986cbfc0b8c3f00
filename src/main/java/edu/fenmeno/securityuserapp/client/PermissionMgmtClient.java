package edu.fenmeno.securityuserapp.client;

import com.sun.jersey.api.client.WebResource;

import edu.fenmeno.securityuserapp.api.interfaces.PermissionMgmtInterface;
import edu.fenmeno.securityuserapp.db.objects.Permission;

public class PermissionMgmtClient extends BaseClient implements PermissionMgmtInterface {
    PermissionMgmtClient(WebResource baseResource) {
        super(baseResource);
    }

    @Override
    public Permission[] getPermissions(String userToken, String usernameOrGroupName, boolean isUser, int objectId) {
        return new Permission[0];
    }

    @Override
    public Permission[] getPermissionsAll(String userToken, String usernameOrGroupName, boolean isUser) throws Exception {
        return new Permission[0];
    }

    @Override
    public void setPermissions(String userToken, Permission permission) throws Exception {
        postEntityInNothingOut("/permissions/set", userToken, permission);
    }

    @Override
    public Permission getPermissionAggregate(String userToken, int resourceId, String usernameOrGroupName, boolean isUser) throws Exception {
        return null;
    }

    @Override
    public void removePermissions(String userToken, int resourceId, String usernameOrGroupName, boolean isUser) throws Exception {
    }
}
