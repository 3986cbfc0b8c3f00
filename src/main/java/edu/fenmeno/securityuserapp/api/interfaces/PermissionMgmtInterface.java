/*
 * Declares permission reads and writes. The reads and the removal name their subject by one string
 * plus an isUser flag that says whether the string is a username or a group name.
 */
package edu.fenmeno.securityuserapp.api.interfaces;

import edu.fenmeno.securityuserapp.db.objects.Permission;

public interface PermissionMgmtInterface {
    public Permission[] getPermissions(String userToken, String usernameOrGroupName, boolean isUser, int objectId) throws Exception;
    public Permission[] getPermissionsAll(String userToken, String usernameOrGroupName, boolean isUser) throws Exception;
    public Permission getPermissionAggregate(String userToken, int resourceId, String usernameOrGroupName, boolean isUser) throws Exception;
    /**
     * Writing takes a whole Permission object instead of separate subject and resource arguments.
     */
    public void setPermissions (String userToken, Permission permission) throws Exception;
    public void removePermissions (String userToken, int resourceId, String usernameOrGroupName, boolean isUser) throws Exception;
}
