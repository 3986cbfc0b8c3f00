/*
 * Declares project administration calls: adding and renaming projects, switching a project's LDAP
 * use, controlling which users may log in, issuing and renewing user tokens, and managing a
 * project's admin users.
 */
package edu.fenmeno.securityuserapp.api.interfaces;

public interface AppMgmtInterface {
    public void addProject(String userToken, String projectName, String description, String adminUser);
    public void editProject(String userToken, String projectName, String newProjectName, String description);
    public String getProjectList(String userToken);
    /**
     * Takes an app id and credentials instead of a userToken; with isUserAbleToLogin it is one of
     * only two calls here that need no token.
     */
    public String getToken(String appId, String username, String password);
    public void setProjectUsesLdap(String userToken, String projectName, boolean projectUsesLdap);
    public boolean isUserAbleToLogin(String projectName, String username);
    public void setCanUserLogin(String userToken, String projectName, boolean canUserLogin);
    public void setAllUsersCanLoginByDefault(String userToken, boolean allowed);
    public String[] getUsersWhoCanLogin(String userToken);
    public String getUserToken(String userToken, String ldapUsername);
    public String getNewToken(String userToken, String oldUserToken);
    public String[] getAdminUsersForProject(String userToken);
    public boolean isAdminUserForProject(String userToken, String ldapUsername);
    public void addAdminUserForProject(String userToken, String username, boolean ldapUser);
}
