package edu.fenmeno.securityuserapp.db.objects;

/**
 * This entity holds the credentials of an LDAP service/test user.
 */
public class LdapServiceUser {

    /**
     * isDefault flags one entry as the default configuration; the stub sets it only for
     * testldapuser1.
     */
    public LdapServiceUser(String lanid, String pass,
                           boolean isDefaultConfig) {
        username = lanid;
        password = pass;
        isDefault = isDefaultConfig;
    }

    public String username;
    public String password;
    public boolean isDefault;

}
