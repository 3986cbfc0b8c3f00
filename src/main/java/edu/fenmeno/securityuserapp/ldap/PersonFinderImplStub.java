/*
 * Test PersonFinder that serves two fixed Person entries from an in-memory list. Every lookup
 * first calls throwExceptionIfFlagSet, so the shared AppHelpers flag makes all of them fail
 * together. If the flag is clear, the lookup scans the list and compares fields without regard to
 * case. Array lookups return every match, or an empty array when there is none. Single lookups
 * return the first match or null. A null argument matches no entry, because equalsIgnoreCase(null)
 * is false.
 */
package edu.fenmeno.securityuserapp.ldap;

import edu.fenmeno.commons.dir.DirectoryException;
import edu.fenmeno.commons.dir.Person;
import edu.fenmeno.commons.dir.PersonFinder;
import edu.fenmeno.securityuserapp.api.helpers.AppHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Person finder stub used for testing ldap-related actions. The test values are set up in populateTestUsers.
 *
 */
public class PersonFinderImplStub implements PersonFinder {

    /**
     * Filled once by the constructor; getTestUsers hands out this same list.
     */
    private List<Person> mLdapTestUserInfo = new ArrayList<>();

    public PersonFinderImplStub () {
        populateTestUsers();
    }

    /**
     * Both entries share the first name "test", so name lookups depend on the last name to tell
     * them apart.
     */
    private void populateTestUsers() {
        Person p1 = new Person();
        p1.email = "testuser1@mail.example";
        p1.firstName = "test";
        p1.lanID = "testldapuser1";
        p1.lastName = "user1";
        p1.personID = "11112222";
        p1.racfID = "testuser1racf";
        mLdapTestUserInfo.add(p1);

        Person p2 = new Person();
        p2.email = "testuser2@mail.example";
        p2.firstName = "test";
        p2.lanID = "testldapuser2";
        p2.lastName = "user2";
        p2.personID = "22334455";
        p2.racfID = "testuser2racf";
        mLdapTestUserInfo.add(p2);

    }

    /**
     * Returns the live list rather than a copy, so entries a caller adds or removes change what
     * later lookups find.
     */
    public List<Person> getTestUsers() {
        return mLdapTestUserInfo;
    }

    @Override
    public Person[] getAllPersonsByLanID(String lanId) throws DirectoryException {
        throwExceptionIfFlagSet();
        // Both lanIDs differ, so at most one entry matches; an unknown lanID gives an empty array
        // rather than null.
        List<Person> persons = new ArrayList<>();
        for(Person p : mLdapTestUserInfo){
            if(p.lanID.equalsIgnoreCase(lanId))
                persons.add(p);
        }
        return persons.toArray(new Person[persons.size()]);
    }

    @Override
    public Person[] getPersonByName(String first, String last) throws DirectoryException {
        throwExceptionIfFlagSet();
        List<Person> persons = new ArrayList<>();
        for(Person p : mLdapTestUserInfo){
            // First and last names must both match, so ("TEST", "USER2") returns only the second
            // entry and ("test", "user3") returns an empty array.
            if(p.firstName.equalsIgnoreCase(first) && p.lastName.equalsIgnoreCase(last))
                persons.add(p);
        }
        return persons.toArray(new Person[persons.size()]);
    }

    @Override
    public Person getPersonByLanID(String lanId) throws DirectoryException {
        throwExceptionIfFlagSet();
        for(Person p : mLdapTestUserInfo){
            if(p.lanID.equalsIgnoreCase(lanId))
                return p;
        }
        // A lanID with no match gives null rather than an exception.
        return null;
    }

    @Override
    public Person getPersonByRacfID(String racfId) throws DirectoryException {
        throwExceptionIfFlagSet();
        // "TESTUSER1RACF" finds the first entry because racfID is compared without regard to case.
        for(Person p : mLdapTestUserInfo){
            if(p.racfID.equalsIgnoreCase(racfId))
                return p;
        }
        return null;
    }

    @Override
    public Person getPersonByPersonID(String personId) throws DirectoryException {
        throwExceptionIfFlagSet();
        // Person IDs are compared as text, so "11112222" matches the first entry but "011112222"
        // does not.
        for(Person p : mLdapTestUserInfo){
            if(p.personID.equalsIgnoreCase(personId))
                return p;
        }
        return null;
    }

    /**
     * Uses the same static flag as the LDAP wrapper stub, so setting it makes both authentication
     * and person lookups fail at once.
     */
    private void throwExceptionIfFlagSet() throws DirectoryException {
        if(AppHelpers.sIsThrowLdapServerNotFoundException)
            throw new DirectoryException("javax.naming.CommunicationException: ldap.corp.example:389 [Root exception is java.net.UnknownHostException: ldap.corp.example]");
    }


}
