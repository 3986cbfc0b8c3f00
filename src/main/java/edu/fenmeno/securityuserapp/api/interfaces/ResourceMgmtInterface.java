/*
 * Declares resource operations: adding, editing, deleting, listing by user, group or owner, and
 * changing the owner. Every method takes the caller's token first.
 */
package edu.fenmeno.securityuserapp.api.interfaces;

import edu.fenmeno.securityuserapp.db.objects.Resource;

public interface ResourceMgmtInterface {
   public Resource addResource(String userToken, Resource resource) throws Exception;
   public Resource editResource(String userToken, Resource resource);
   /**
    * Deletion names the resource by a string key, while changeOwner names it by a string id.
    */
   public void deleteResource(String userToken, String resourceKey) throws Exception;
   public Resource[] getAllResourcesForUser(String userToken, String username) throws Exception;
   /**
    * This overload names no user, so the result can depend only on the token.
    */
   public Resource[] getAllResourcesForUser(String userToken) throws Exception;
   public Resource[] getAllResourcesForGroup(String userToken, String groupName) throws Exception;
   public Resource[] getAllResourcesOwnedByUser(String userToken, String username) throws Exception;
   public void changeOwner(String userToken, String resourceId, String newOwnerUsername) throws Exception;
}
