/*
 * Holds an app's key, token, account-creation and non-LDAP-user flags, user and admin password
 * expiry in seconds, and description.
 */
package edu.fenmeno.securityuserapp.db.objects;

public class App {

	/**
	 * Arguments map to fields by position; pwExpire and pwExpireAdmin are intervals in seconds.
	 */
	public App(int id, String appKey, String token, boolean isUsersCanCreateOwnAccounts, boolean isAllowNonLdapUsers, int pwExpire, int pwExpireAdmin, String desc) {
		this.appId = id;
		this.appKey = appKey;
		this.token = token;
		this.isUsersCanCreateOwnAccounts = isUsersCanCreateOwnAccounts;
		this.isAllowNonLdapUsers = isAllowNonLdapUsers;
		this.passwordExpirationIntervalInSeconds = pwExpire;
		this.passwordExpirationIntervalInSecondsAdmin = pwExpireAdmin;
		this.description = desc;
	}

	/**
	 * Leaves ints at zero, flags false and strings null.
	 */
	public App() {}

	public int appId;
	public String appKey;
	public String token;
	public boolean isUsersCanCreateOwnAccounts;
	public boolean isAllowNonLdapUsers;
	public int passwordExpirationIntervalInSeconds;
	public int passwordExpirationIntervalInSecondsAdmin;
	public String description;
}
