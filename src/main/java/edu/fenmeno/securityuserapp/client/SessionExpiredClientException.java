/*
 * Checked exception with no fields, thrown by BaseClient whenever a reply has status 401.
 */
package edu.fenmeno.securityuserapp.client;

public class SessionExpiredClientException extends Exception {
}
