/*
 * Thrown by BaseClient when a reply has neither the expected status nor 401; it keeps the status
 * code for callers.
 */
package edu.fenmeno.securityuserapp.client;

public class RequestException extends Exception {
    private int statusCode;

    public RequestException(int statusCode) {
        super(String.format("HTTP Request Failed.  HTTP Response Status Code: %s", statusCode));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
