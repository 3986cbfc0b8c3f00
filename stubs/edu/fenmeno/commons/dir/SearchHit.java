/*
 * Stand-in for the maker's directory library edu.fenmeno.commons.dir, which no registry serves.
 * Only what this project calls is here.
 */
package edu.fenmeno.commons.dir;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry found by LdapWrapper.getObjectAttributes: its DN and the first value of each
 * attribute asked for that it has.
 */
public class SearchHit {
	public String dn;
	public Map<String, String> attributes = new HashMap<String, String>();
}
