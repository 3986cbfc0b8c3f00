/*
 * Super admin username stored with a password salt and hash.
 */
package edu.fenmeno.securityuserapp.db.objects;

public class SuperAdmin {
    public String username;
    public String passwordSalt;
    public String passwordHash;
}
