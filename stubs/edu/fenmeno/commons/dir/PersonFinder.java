/*
 * Stand-in for the maker's directory library edu.fenmeno.commons.dir, which no registry serves.
 * Only what this project calls is here.
 */
package edu.fenmeno.commons.dir;

/**
 * Looks people up in the directory. The single-result lookups answer null when nobody matches.
 */
public interface PersonFinder {
	Person[] getAllPersonsByLanID(String lanId) throws DirectoryException;
	Person[] getPersonByName(String first, String last) throws DirectoryException;
	Person getPersonByLanID(String lanId) throws DirectoryException;
	Person getPersonByRacfID(String racfId) throws DirectoryException;
	Person getPersonByPersonID(String personId) throws DirectoryException;
}
