/*
 * Stand-in for the maker's directory library edu.fenmeno.commons.dir, which no registry serves.
 * Only what this project calls is here.
 */
package edu.fenmeno.commons.dir;

import java.util.Collection;

import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;

/**
 * Binds to and searches an LDAP directory.
 */
public interface LdapWrapper {
	/**
	 * True when the directory accepts the password of the account named lanID.
	 */
	boolean authenticate(String lanID, String pass) throws NamingException;

	/**
	 * The entries under baseDn that match the LDAP filter searchString, with the returnAttrs
	 * attributes of each; a sizeLimit of null or 0 means no limit.
	 */
	Collection<SearchHit> getObjectAttributes(String baseDn, String searchString, String[] returnAttrs, Integer sizeLimit) throws SizeLimitExceededException, NamingException;
}
