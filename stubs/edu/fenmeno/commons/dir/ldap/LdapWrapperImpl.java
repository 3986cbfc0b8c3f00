/*
 * Stand-in for the maker's directory library edu.fenmeno.commons.dir, which no registry serves.
 * Binds and searches through JNDI, with the LDAP settings of securityUserApp.properties.
 */
package edu.fenmeno.commons.dir.ldap;

import edu.fenmeno.commons.dir.LdapWrapper;
import edu.fenmeno.commons.dir.SearchHit;
import edu.fenmeno.securityuserapp.api.helpers.AppHelpers;
import edu.fenmeno.securityuserapp.api.helpers.AppHelpers.AppKeys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapWrapperImpl implements LdapWrapper {

	@Override
	public boolean authenticate(String lanID, String pass) throws NamingException {
		Properties props = settings();
		// No directory configured, or an empty password (which LDAP would take as an anonymous bind)
		if (!isDirectoryConfigured(props) || pass == null || pass.length() == 0) {
			return false;
		}
		Hashtable<String, String> env = getEnvironment(props);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, props.getProperty(AppKeys.LdapAuthnameAttrib.toString()) + "=" + lanID + "," + props.getProperty(AppKeys.LdapBaseDn.toString()));
		env.put(Context.SECURITY_CREDENTIALS, pass);
		try {
			new InitialDirContext(env).close();
			return true;
		}
		catch (AuthenticationException e) {
			return false;
		}
	}

	@Override
	public Collection<SearchHit> getObjectAttributes(String baseDn, String searchString, String[] returnAttrs, Integer sizeLimit) throws SizeLimitExceededException, NamingException {
		Collection<SearchHit> hits = new ArrayList<SearchHit>();
		Properties props = settings();
		if (!isDirectoryConfigured(props)) {
			return hits;
		}
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setReturningAttributes(returnAttrs);
		controls.setCountLimit(sizeLimit == null ? 0 : sizeLimit);
		InitialDirContext ctx = new InitialDirContext(getEnvironment(props));
		try {
			NamingEnumeration<SearchResult> results = ctx.search(baseDn, searchString, controls);
			while (results.hasMore()) {
				SearchResult result = results.next();
				SearchHit hit = new SearchHit();
				hit.dn = result.getNameInNamespace();
				NamingEnumeration<? extends Attribute> attrs = result.getAttributes().getAll();
				while (attrs.hasMore()) {
					Attribute attr = attrs.next();
					hit.attributes.put(attr.getID(), String.valueOf(attr.get()));
				}
				hits.add(hit);
			}
		}
		finally {
			ctx.close();
		}
		return hits;
	}

	/**
	 * The LDAP settings; a blank LdapServer means there is no directory.
	 */
	static Properties settings() throws NamingException {
		try {
			return new AppHelpers().loadAppProperties();
		}
		catch (Exception e) {
			NamingException ne = new NamingException("Could not load the LDAP settings: " + e.getMessage());
			ne.setRootCause(e);
			throw ne;
		}
	}

	private boolean isDirectoryConfigured(Properties props) {
		return props.getProperty(AppKeys.LdapServer.toString(), "").trim().length() > 0;
	}

	private Hashtable<String, String> getEnvironment(Properties props) {
		String port = props.getProperty(AppKeys.LdapPort.toString(), "").trim();
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + props.getProperty(AppKeys.LdapServer.toString()).trim() + ":" + (port.length() == 0 ? "389" : port));
		return env;
	}
}
