package edu.fenmeno.securityuserapp.db.objects;

import java.util.Date;

/**
 * Session token issued to a username, with issue and expiry times; the no-arg constructor leaves
 * all four fields null.
 */
public class UserSession {
	public UserSession() {}

	public UserSession(String username, String token, Date issued, Date expires) {
		this.username = username;
		this.token = token;
		this.issued = issued;
		this.expires = expires;
	}
	
	public String username;
	public String token;
	public Date issued;
	public Date expires;
}
