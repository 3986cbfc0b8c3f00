package edu.fenmeno.securityuserapp.api.impl;

/**
 * Used for service methods which return a Boolean response.
 */
public class BooleanResponse {
	public boolean value;
	public BooleanResponse() {}
	public BooleanResponse(boolean value) {
		this.value = value;
	}
}
