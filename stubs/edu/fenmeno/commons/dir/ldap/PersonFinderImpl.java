/*
 * Stand-in for the maker's directory library edu.fenmeno.commons.dir, which no registry serves.
 * Searches through LdapWrapperImpl under LdapBaseDn and maps each entry to a Person.
 */
package edu.fenmeno.commons.dir.ldap;

import edu.fenmeno.commons.dir.DirectoryException;
import edu.fenmeno.commons.dir.Person;
import edu.fenmeno.commons.dir.PersonFinder;
import edu.fenmeno.commons.dir.SearchHit;
import edu.fenmeno.securityuserapp.api.helpers.AppHelpers.AppKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;

public class PersonFinderImpl implements PersonFinder {
	private LdapWrapperImpl mLdapWrapper = new LdapWrapperImpl();

	@Override
	public Person[] getAllPersonsByLanID(String lanId) throws DirectoryException {
		return find(null, lanId);
	}

	@Override
	public Person[] getPersonByName(String first, String last) throws DirectoryException {
		return find("(&(givenName=" + first + ")(sn=" + last + "))", null);
	}

	@Override
	public Person getPersonByLanID(String lanId) throws DirectoryException {
		return first(getAllPersonsByLanID(lanId));
	}

	@Override
	public Person getPersonByRacfID(String racfId) throws DirectoryException {
		return first(find("(racfID=" + racfId + ")", null));
	}

	@Override
	public Person getPersonByPersonID(String personId) throws DirectoryException {
		return first(find("(employeeNumber=" + personId + ")", null));
	}

	private Person first(Person[] persons) {
		return persons.length == 0 ? null : persons[0];
	}

	/**
	 * Searches with the filter, or by the LdapAuthnameAttrib attribute when lanId is given.
	 */
	private Person[] find(String filter, String lanId) throws DirectoryException {
		List<Person> persons = new ArrayList<Person>();
		try {
			Properties props = LdapWrapperImpl.settings();
			String lanIdAttrib = props.getProperty(AppKeys.LdapAuthnameAttrib.toString(), "").trim();
			if (lanId != null) {
				filter = "(" + lanIdAttrib + "=" + lanId + ")";
			}
			String[] attrs = { lanIdAttrib, "givenName", "sn", "mail", "employeeNumber", "racfID" };
			for (SearchHit hit : mLdapWrapper.getObjectAttributes(props.getProperty(AppKeys.LdapBaseDn.toString(), ""), filter, attrs, 0)) {
				Person person = new Person();
				person.lanID = valueOf(hit.attributes, lanIdAttrib);
				person.firstName = valueOf(hit.attributes, "givenName");
				person.lastName = valueOf(hit.attributes, "sn");
				person.email = valueOf(hit.attributes, "mail");
				person.personID = valueOf(hit.attributes, "employeeNumber");
				person.racfID = valueOf(hit.attributes, "racfID");
				persons.add(person);
			}
		}
		catch (NamingException e) {
			throw new DirectoryException(e.toString());
		}
		return persons.toArray(new Person[persons.size()]);
	}

	/**
	 * A missing attribute reads as "", since callers lower-case the values.
	 */
	private String valueOf(Map<String, String> attributes, String name) {
		for (Map.Entry<String, String> attr : attributes.entrySet()) {
			if (attr.getKey().equalsIgnoreCase(name)) {
				return attr.getValue();
			}
		}
		return "";
	}
}
