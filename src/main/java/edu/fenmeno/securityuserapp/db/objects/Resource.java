/*
 * A typed, keyed resource with a description and the id of the owning user.
 */
package edu.fenmeno.securityuserapp.db.objects;

public class Resource {
	public int id;
	public String type;
	public String key;
	public String description;
	public int ownerUserId;
}
