/*
 * Stand-in for the maker's directory library edu.fenmeno.commons.dir, which no registry serves.
 * Only what this project calls is here.
 */
package edu.fenmeno.commons.dir;

/**
 * A directory lookup failed (for example, the LDAP server could not be reached).
 */
public class DirectoryException extends Exception {
	public DirectoryException(String message) {
		super(message);
	}
}
