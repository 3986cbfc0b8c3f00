/*
 * Test LdapWrapper that checks logins against two fixed username and password pairs kept in a
 * list. When the shared AppHelpers flag is set, it simulates an unreachable directory server.
 */
package edu.fenmeno.securityuserapp.ldap;

import edu.fenmeno.commons.dir.LdapWrapper;
import edu.fenmeno.commons.dir.SearchHit;
import edu.fenmeno.securityuserapp.api.helpers.AppHelpers;
import edu.fenmeno.securityuserapp.db.objects.LdapServiceUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;

/**
 * LDAP stub used for testing ldap-related actions. The test credentials are set up in populateTestUsers.
 */
public class LdapWrapperImplStub implements LdapWrapper {
  /**
   * Filled once by the constructor and never changed afterwards.
   */
  private List<LdapServiceUser> mLdapTestUsers = new ArrayList<>();

    public LdapWrapperImplStub() {
        populateTestUsers();

    }
    private void populateTestUsers() {
        mLdapTestUsers.add(new LdapServiceUser("testldapuser1", "testpass1", true));
        mLdapTestUsers.add(new LdapServiceUser("testldapuser2", "testpass2", false));
    }

    @Override
  public boolean authenticate(String lanID, String pass) throws NamingException {
      // The flag is checked before any credential, so while it is set every call fails with a
      // communication-style NamingException.
      if(AppHelpers.sIsThrowLdapServerNotFoundException)
          throw new NamingException("javax.naming.CommunicationException: ldap.corp.example:389 [Root exception is java.net.UnknownHostException: ldap.corp.example]");
      // Username matches ignore case but passwords must match exactly, so "TESTLDAPUSER1" with
      // "testpass1" gives true and with "TestPass1" gives false.
      for(LdapServiceUser user : mLdapTestUsers){
          if(user.username.equalsIgnoreCase(lanID))
              return user.password.equals(pass);
      }
    // Unknown or null usernames return false rather than throwing.
    return false;
  }

    @Override
    public Collection<SearchHit> getObjectAttributes(String baseDn, String searchString, String[] returnAttrs, Integer sizeLimit) throws SizeLimitExceededException, NamingException {
        // Returns null for every argument and ignores the failure flag.
        return null;
    }
}
