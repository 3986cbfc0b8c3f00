/*
 * Membership row pairing one group id with one user id.
 */
package edu.fenmeno.securityuserapp.db.objects;

public class UserInGroupLink {
	public int groupId;
	public int userId;
}
