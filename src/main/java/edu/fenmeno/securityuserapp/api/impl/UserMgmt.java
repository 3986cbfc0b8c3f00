/*
 * Serves the JAX-RS users routes: listing users, reading one, adding one, and reading or changing
 * a user token's expiration. Each route verifies the caller's usertoken first, and user records
 * are returned only after hidePasswords blanks their hash and salt. Changing an expiration
 * requires a caller named Admin, ignoring case, and the new time is clamped to between now and one
 * year ahead. Reading an expiration is allowed to Admin or to the token's own user. Both
 * expiration routes act within the app found from the caller's token.
 */
package edu.fenmeno.securityuserapp.api.impl;

import edu.fenmeno.securityuserapp.api.helpers.DataAccessHelpers;
import edu.fenmeno.securityuserapp.api.helpers.UserMgmtHelpers;
import edu.fenmeno.securityuserapp.api.interfaces.UserMgmtInterface;
import edu.fenmeno.securityuserapp.db.interfaces.DataAccessInterface;
import edu.fenmeno.securityuserapp.db.objects.App;
import edu.fenmeno.securityuserapp.db.objects.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("users")
public class UserMgmt implements UserMgmtInterface
{
    /**
     * A single parser and formatter for expiration strings, using year-month-day, 24-hour time and
     * milliseconds. strToDate and dateToStr both use it, so input and output share one format.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public User[] getUsers(@HeaderParam("usertoken") String userToken) throws Exception
    {
        TokenValidator tokenVal = new TokenValidator();
        tokenVal.verifyToken(userToken);

        UserMgmtHelpers userHelper = new UserMgmtHelpers();
        List<User> allUsers = userHelper.getAllUsers(userToken);
        hidePasswords(allUsers);
        return allUsers.toArray(new User[allUsers.size()]);
    }

    /**
     * Package-private and also called by ResourceMgmt.getOwner. It changes the passed User objects
     * in place rather than copying them.
     */
    void hidePasswords(List<User> users)
    {
        // Blank out the password hash and salt before the users are returned
        for (User user : users)
        {
            user.passwordHashIfLocal = "";
            user.passwordSaltIfLocal = "";
        }
    }

    @Path("{username}")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public User getUser(@HeaderParam("usertoken") String userToken, @PathParam("username") String username) throws Exception
    {
        TokenValidator tokenVal = new TokenValidator();
        tokenVal.verifyToken(userToken);

        UserMgmtHelpers userHelper = new UserMgmtHelpers();
        User user = userHelper.getUser(userToken, username);
        // Wrapping the single user in a list lets hidePasswords blank the same object that is
        // returned.
        hidePasswords(Arrays.asList(user));
        return user;
    }

    @Path("add")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Override
    public User addUser(@HeaderParam("usertoken") String userToken, User userToAdd) throws Exception
    {
        TokenValidator tokenVal = new TokenValidator();
        tokenVal.verifyToken(userToken);

        UserMgmtHelpers userHelper = new UserMgmtHelpers();
        // The record is stored first; the following getUser verifies the token again and reads the
        // user back by username.
        userHelper.addUserToDatabase(userToken, userToAdd);
        // Answer the user as stored, with its password fields hidden
        return getUser(userToken, userToAdd.username);
    }

    @Override
    public void editUser(String userToken, String username,
                         String userLastName, String userFirstName,
                         String userEmail, String userPhone, String password)
    {
        throw new IllegalStateException("NOT YET IMPLEMENTED");
    }

    @Override
    public void removeUser(String userToken, String username)
    {
        throw new IllegalStateException("NOT YET IMPLEMENTED");

    }

    @Path("editexpiration")
    @POST
    @Override
    public void editUserTokenExpiration(@HeaderParam("usertoken") String userToken, @FormParam("targetusertoken") String targetUserToken,
                                        @FormParam("newexpiration") String newExpirationDateTime) throws Exception
    {
        TokenValidator tokenVal = new TokenValidator();
        tokenVal.verifyToken(userToken);

        // The Admin check runs before the date is parsed, so a non-Admin caller is rejected even
        // when the date is malformed.
        verifyAdminToChangeExpiration(userToken);

        // strToDate throws ParseException when the text does not begin with the pattern; the
        // parsed time is then clamped by forceDateRange.
        Date newExpirationDate = forceDateRange(strToDate(newExpirationDateTime));

        DataAccessInterface dataAccess = new DataAccessHelpers().getDataAccess();
        App app = dataAccess.getAppFromUserToken(userToken);
        // The target token is updated within the app looked up from the caller's token, not from
        // the target's.
        dataAccess.updateTokenExpiration(app.appKey, targetUserToken, newExpirationDate);

    }

    @Path("expires")
    @POST
    @Override
    public String expires(@HeaderParam("usertoken") String userToken, @FormParam("targetusertoken") String targetUserToken) throws Exception
    {
        TokenValidator tokenVal = new TokenValidator();
        tokenVal.verifyToken(userToken);

        // This check runs before any expiration is read. The result is formatted with the same
        // pattern the edit route parses.
        verifyAdminOrOwnerToViewExpiration(userToken, targetUserToken);

        DataAccessInterface dataAccess = new DataAccessHelpers().getDataAccess();
        App app = dataAccess.getAppFromUserToken(userToken);
        Date expiration = dataAccess.getTokenExpiration(app.appKey, targetUserToken);
        return dateToStr(expiration);
    }

    private String dateToStr(Date date)
    {
        return mDateFormat.format(date);
    }

    private Date strToDate(String dateStr) throws ParseException
    {
        return mDateFormat.parse(dateStr);
    }

    private Date forceDateRange(Date date)
    {
        Date now = new Date();
        // The trailing l makes the final product long: 1000*60*60*24 is 86,400,000 and fits in an
        // int, but times 365 it is 31,536,000,000 ms, which an int could not hold.
        Date oneYearFromNow = new Date(now.getTime() + 1000 * 60 * 60 * 24 * 365l);
        // Example: a time in the past becomes now, a time two years ahead becomes exactly one year
        // ahead, and anything in between is kept.
        if (date.compareTo(now) < 0)
            return now;
        if (date.compareTo(oneYearFromNow) > 0)
            return oneYearFromNow;
        return date;
    }

    private void verifyAdminOrOwnerToViewExpiration(String userToken, String targetUserToken) throws Exception
    {
        DataAccessInterface dataAccess = new DataAccessHelpers().getDataAccess();
        User loggedInUser = dataAccess.getUserFromUserToken(userToken);
        User targetUser = dataAccess.getUserFromUserToken(targetUserToken);
        // A target token that maps to no user fails the check. Otherwise the caller must be named
        // Admin or share the username of the token's user, both compared ignoring case.
        boolean isAdminOrOwner = targetUser != null &&
                (loggedInUser.username.equalsIgnoreCase("Admin") ||
                        loggedInUser.username.equalsIgnoreCase(targetUser.username));
        if (!isAdminOrOwner)
            throw new IllegalArgumentException("User not authorized to view user token expiration");
    }

    private void verifyAdminToChangeExpiration(String userToken) throws Exception
    {
        DataAccessInterface dataAccess = new DataAccessHelpers().getDataAccess();
        User loggedInUser = dataAccess.getUserFromUserToken(userToken);
        // A caller token that maps to no user is treated as not Admin.
        boolean isAdmin = loggedInUser != null &&
                (loggedInUser.username.equalsIgnoreCase("Admin"));
        if (!isAdmin)
            throw new IllegalArgumentException("User not authorized to change the user token expiration");
    }

}
