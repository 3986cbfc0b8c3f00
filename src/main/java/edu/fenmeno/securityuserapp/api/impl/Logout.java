/*
 * Ends a session: the POST endpoint under "logout" verifies the usertoken header, then deletes
 * that token through the user helper, and returns no body.
 */
package edu.fenmeno.securityuserapp.api.impl;

import edu.fenmeno.securityuserapp.api.helpers.UserMgmtHelpers;
import edu.fenmeno.securityuserapp.api.interfaces.LogoutInterface;

import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

@Path("logout")
public class Logout implements LogoutInterface {

	@Override
	@POST
	public void logout(@HeaderParam("usertoken") String userToken) throws Exception {
		new TokenValidator().verifyToken(userToken);
		UserMgmtHelpers userHelper = new UserMgmtHelpers();
		userHelper.deleteUserToken(userToken);
	}
}
