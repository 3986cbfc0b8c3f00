/*
 * Ties a resource id to a user or group id, with action names and read, write and execute flags.
 */
package edu.fenmeno.securityuserapp.db.objects;

public class Permission {
	public int resourceId;
	public String[] actions;
	public int userOrGroupId;
	public boolean isUser;
	public boolean isReadAuthority;
	public boolean isWriteAuthority;
	public boolean isExecuteAuthority;
}
