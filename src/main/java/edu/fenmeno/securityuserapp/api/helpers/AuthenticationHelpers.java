/*
 * Hashes and checks passwords with the jBCrypt library, and delegates LDAP login and person lookup
 * to directory classes. Stub directory classes are used instead when AppHelpers.sIsTest is set at
 * construction. getLdapInfo maps a directory Person onto the application's User, lower-casing its
 * identifiers.
 */
package edu.fenmeno.securityuserapp.api.helpers;

import edu.fenmeno.commons.dir.DirectoryException;
import edu.fenmeno.commons.dir.LdapWrapper;
import edu.fenmeno.commons.dir.Person;
import edu.fenmeno.commons.dir.PersonFinder;
import edu.fenmeno.commons.dir.ldap.LdapWrapperImpl;
import edu.fenmeno.commons.dir.ldap.PersonFinderImpl;
import edu.fenmeno.securityuserapp.db.objects.User;
import edu.fenmeno.securityuserapp.ldap.LdapWrapperImplStub;
import edu.fenmeno.securityuserapp.ldap.PersonFinderImplStub;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.naming.NamingException;

import org.mindrot.jbcrypt.BCrypt;

/***********************************************************
 * AuthenticationHelpers.java
 ***********************************************************/
public class AuthenticationHelpers {
	private PersonFinder mLdapPersonFinder;
	private LdapWrapper mLdapWrapper;
	public AuthenticationHelpers() {
		// The test flag is read only here, so changing it later does not affect an existing
		// instance.
		if (AppHelpers.sIsTest) {
			mLdapPersonFinder	= new PersonFinderImplStub();
			mLdapWrapper  		= new LdapWrapperImplStub();
		}
		else {
			mLdapPersonFinder	= new PersonFinderImpl();
			mLdapWrapper  		= new LdapWrapperImpl();
		}
	}

	/**
	 * Gets a new random salt to incorporate into the password
	 */
	public String getSalt() {
		// The argument is bcrypt's log2 work factor: 15 means 2^15 rounds.
		String salt = BCrypt.gensalt(15);
		return salt;
	}

	/**
	 * Gets the bcrypt hash of the plaintext password
	 */
	public String getPasswordHash(String password) {
		// Work factor 8 means 2^8 rounds. bcrypt embeds the salt and cost in the returned string,
		// so the hash alone is enough to verify later.
		String salt = BCrypt.gensalt(8);
		String hashed = BCrypt.hashpw(password, salt);
		return hashed;
	}

	/**
	 * Compares the plaintext password against the bcrypt password hash
	 */
	public boolean isPasswordMatch(String passwordPlaintext, String passwordHash) {
		// checkpw re-hashes the plaintext with the salt and cost read from passwordHash and
		// compares the result.
		return BCrypt.checkpw(passwordPlaintext, passwordHash);
	}

	/***********************************************************
	 * isLdapLoginValid() - 
	 *
	 * @param username
	 * @param pass
	 * @return
	 * @throws NamingException 
	 * @throws IOException 
	 ***********************************************************/
	public boolean isLdapLoginValid(String username, String pass) throws NamingException, FileNotFoundException, IOException {
		boolean isAuthenticated = mLdapWrapper.authenticate(username, pass);

		return isAuthenticated;
	}

	/***********************************************************
	 * getLdapInfo() - 
	 *
	 * @param username
	 * @return
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 * @throws DirectoryException 
	 ***********************************************************/
	public User getLdapInfo(String username) throws FileNotFoundException, IOException, DirectoryException {
		User user = null;
		// A null Person means the directory has no entry, and the method then returns null.
		Person person = mLdapPersonFinder.getPersonByLanID(username);

		if (person != null) {
			// lanID and racfID must be non-null because toLowerCase is called on them; id 0 and
			// empty strings fill the fields the directory does not supply.
			user = new User(0, person.lanID.toLowerCase(), person.lastName, person.firstName, person.email, "", true, true, person.personID, "", person.racfID.toLowerCase(), null, null, "", "");
		}

		return user;
	}

}
