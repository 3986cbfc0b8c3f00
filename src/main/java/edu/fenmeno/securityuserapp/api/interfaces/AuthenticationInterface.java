/*
 * Declares login, the LDAP credential and LDAP membership checks, the database membership check
 * and the password change. The three checks share one BooleanResponse result type.
 */
package edu.fenmeno.securityuserapp.api.interfaces;

import edu.fenmeno.securityuserapp.api.impl.AuthenticationResponse;
import edu.fenmeno.securityuserapp.api.impl.BooleanResponse;

import java.io.IOException;

import javax.naming.NamingException;

public interface AuthenticationInterface {
    public AuthenticationResponse login(String appname, String username, String password) throws Exception;
    /**
     * This method may throw only NamingException or IOException as checked exceptions, so an
     * implementation must wrap any other checked failure in one of them.
     */
    public BooleanResponse isLdapLoginValid(String username, String password) throws NamingException, IOException;
    public BooleanResponse isUserInLdap(String username) throws Exception;
    public BooleanResponse isUserInDatabase(String usertoken, String username) throws Exception;
    public String changePassword(String usertoken, String username, String password) throws Exception;
}
