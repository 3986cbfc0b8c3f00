/*
 * Turns the data layer's token status into an exception, or returns quietly when the status is Ok.
 * Every route in ResourceMgmt and UserMgmt calls verifyToken before any other work.
 */
package edu.fenmeno.securityuserapp.api.impl;

import edu.fenmeno.securityuserapp.api.helpers.DataAccessHelpers;
import edu.fenmeno.securityuserapp.db.interfaces.DataAccessInterface;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class TokenValidator
{
    private DataAccessInterface mDataAccess = new DataAccessHelpers().getDataAccess();

    public TokenValidator() throws Exception
    {

    }

    public void verifyToken(String userToken) throws Exception
    {
        DataAccessInterface.TokenStatus tokenStatus = mDataAccess.getTokenStatus(userToken);
        // Expired is tested first because it is also not Ok and would otherwise get the generic
        // error. Only this case is answered as HTTP 401 with a Bearer WWW-Authenticate challenge.
        if (DataAccessInterface.TokenStatus.Expired.equals(tokenStatus))
        {
            final String MSG = "User token has expired";
            final String HEADER = "WWW-Authenticate";
            final String HEADER_VAL = "Bearer realm=\"securityuserapp\",error=\"ExpiredUserToken\",error_description=\"User token has expired\"";

            // Respond with 401 and a bearer challenge describing the expired token
            Response rsp = Response.status(Response.Status.UNAUTHORIZED)
                    .entity(MSG)
                    .header(HEADER, HEADER_VAL)
                    .build();
            throw new WebApplicationException(new IllegalArgumentException(MSG), rsp);
        }
        else if (!DataAccessInterface.TokenStatus.Ok.equals(tokenStatus))
        {
            // Any status other than Ok or Expired lands here, including a null status.
            throw new IllegalArgumentException("User token blank, malformed, or not found");
        }
    }
}
