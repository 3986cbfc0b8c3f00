package edu.fenmeno.securityuserapp.api.impl;

/**
 * Message indicating whether the authentication was successful.  This is meant to be used by services
 * which generate and return JSON responses (like the login methods of the Authentication service).  If
 * the authentication was not successful, the <tt>userToken</tt> attribute will be empty.
 */
public class AuthenticationResponse {
	public boolean isAuthenticated;
	public String userToken;
}
