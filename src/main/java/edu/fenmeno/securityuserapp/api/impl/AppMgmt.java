/*
 * Implements the application-management interface for projects, per-project LDAP use, user login
 * rights, tokens and project admins, and holds no state. Every method ignores its arguments: void
 * methods return at once, String and array methods return null, and boolean methods return false.
 */
package edu.fenmeno.securityuserapp.api.impl;

import edu.fenmeno.securityuserapp.api.interfaces.AppMgmtInterface;

/** 
 * @see AppMgmtInterface
 */
public class AppMgmt implements AppMgmtInterface {

	/**
	 * The class declares no fields, so the constructor has nothing to set up.
	 */
	public AppMgmt() {

	}

	@Override
	public void addProject(String adminPass, String projectId,
			String projectName, String projectDescription) {

	}

	@Override
	public void editProject(String adminPass, String projectId,
			String projectName, String projectDescription) {

	}

	@Override
	public String getProjectList(String adminPass) {
		return null;
	}

	@Override
	public String getToken(String adminPass, String projectId, String user) {
		return null;
	}

	@Override
	public void setProjectUsesLdap(String adminPass, String projectId,
			boolean isUseLdap) {

	}

	/**
	 * Answers false for any token and username, as isAdminUserForProject also does, so a caller
	 * that relies on it reads every check as denied.
	 */
	@Override
	public boolean isUserAbleToLogin(String userToken, String username) {
		return false;
	}

	@Override
	public void setCanUserLogin(String userToken, String username,
			boolean canUserLogin) {

	}

	@Override
	public void setAllUsersCanLoginByDefault(String userToken,
			boolean canAllUsersLoginByDefault) {

	}

	@Override
	public String[] getUsersWhoCanLogin(String userToken) {
		return null;
	}

	@Override
	public String getUserToken(String userToken, String username) {
		return null;
	}

	@Override
	public String getNewToken(String username, String password) {
		return null;
	}

	@Override
	public String[] getAdminUsersForProject(String userToken) {
		return null;
	}

	@Override
	public boolean isAdminUserForProject(String userToken, String username) {
		return false;
	}

	@Override
	public void addAdminUserForProject(String userToken, String username,
			boolean isAdmin) {

	}

}
