package edu.fenmeno.securityuserapp.db.objects;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * Represents a user of an app. Fields marked with @Expose are serialized; the local password salt and hash are not.
 *
 */
public class User {

	public User() {}

	/**
	 * The salt and hash apply only to local users.
	 */
	public User(int id, String username, String nameLast, String nameFirst, String email, String phone, boolean isLdapUser, boolean isAllowedToLogin, String personId, String employeeId, String racfId, Date created, Date lastLogin, String saltIfLocalUser, String passwordHashIfLocalUser) {
		this.id = id;
		this.username = username;
		this.nameLast = nameLast;
		this.nameFirst = nameFirst;
		this.email = email;
		this.phone = phone;
		this.isLdapUser = isLdapUser;
		this.isAllowedToLogin = isAllowedToLogin;
		this.personId = personId;
		this.employeeId = employeeId;
		this.racfId = racfId;
		this.created = created;
		this.lastLogin = lastLogin;
		this.passwordSaltIfLocal = saltIfLocalUser;
		this.passwordHashIfLocal = passwordHashIfLocalUser;
	}
	
	@Expose public int id;
	@Expose public String username;
	@Expose public String nameLast;
	@Expose public String nameFirst;
	@Expose public String email;
	@Expose public String phone;
	@Expose public boolean isLdapUser;
	@Expose public Date created;
	@Expose public Date lastLogin;
	@Expose public boolean isAllowedToLogin;
	@Expose public String personId;
	@Expose public String employeeId;
	@Expose public String racfId;
	public String passwordSaltIfLocal;
	public String passwordHashIfLocal;
}
