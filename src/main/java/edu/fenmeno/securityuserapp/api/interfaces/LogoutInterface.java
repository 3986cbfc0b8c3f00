/*
 * Declares one operation, logout, which takes only the user token and returns nothing.
 */
package edu.fenmeno.securityuserapp.api.interfaces;

public interface LogoutInterface {
    public void logout(String usertoken) throws Exception;
}
