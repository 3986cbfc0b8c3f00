/*
 * Record of a group: id, name, the id of the owning user, and its creation date.
 */
package edu.fenmeno.securityuserapp.db.objects;

import java.util.Date;

public class Group {
	public Group() {}

	public Group(int id, String name, int ownerId, Date created) {
		this.id = id;
		this.groupName = name;
		this.ownerUserId = ownerId;
		this.created = created;
	}
	
	public int id;
	public int ownerUserId;
	public String groupName;
	public Date created;
}
