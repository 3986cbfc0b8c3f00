/*
 * Loads the application's properties once per instance and caches them, choosing a per-user
 * directory under the home folder or, if that is absent, a bundled classpath resource, and
 * expanding "~" in the database path. When the database type is "csv" it works out the CSV
 * directory and unpacks a bundled zip there if the apps table file is missing. The constructor
 * triggers this load through isCsvDb() and then builds the data-access object from the loaded
 * state. LDAP service users are read from and written to a CSV file beside the properties file,
 * guarded by a lock shared through CsvHelpers.
 */
package edu.fenmeno.securityuserapp.api.helpers;

import edu.fenmeno.securityuserapp.db.csv.CsvHelpers;
import edu.fenmeno.securityuserapp.db.csv.UnZip;
import edu.fenmeno.securityuserapp.db.interfaces.DataAccessInterface;
import edu.fenmeno.securityuserapp.db.objects.App;
import edu.fenmeno.securityuserapp.db.objects.LdapServiceUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/***********************************************************
 * AppHelpers.java
 ***********************************************************/
public class AppHelpers {
	/**
	 * Static switch read by every instance: when true, setCsvDir uses the bundled example CSV
	 * database instead of the configured path, and AuthenticationHelpers picks stub LDAP classes.
	 */
	public static boolean sIsTest = false;
	/**
	 * When non-null it replaces the file's IsUseLdap value, but only at the moment
	 * loadAppProperties first reads the file for an instance; null leaves the file's value alone.
	 */
	public static Boolean sIsUseLdap = null;
	public static boolean sIsThrowLdapServerNotFoundException = false;
	/**
	 * Directory holding both the properties file and the LDAP service user CSV; filled in by
	 * setPropertiesPaths.
	 */
	private String mAppPropertiesDir;
	private String mAppPropertiesPath;
	private String mAppLdapServiceUsersPath;
	/**
	 * Set only for a "csv" database type; staying null is how loadAppProperties knows there is
	 * nothing to deploy.
	 */
	private String mCsvDir;

	// appProperties keys
	public enum AppKeys {
		/**
		 * Properties are looked up by each constant's toString(), so a constant's name must match
		 * its key in the properties file exactly, including case.
		 */
		DatabaseUrlOrPath, DatabaseType, DbUsername, DbPassword, IsUseLdap, LdapServer, LdapPort, LdapAuthnameAttrib, LdapBaseDn, LdapServiceAcctBinding
	};

	/**
	 * Once non-null this cache is returned as is, so later edits to the file are not seen by this
	 * instance.
	 */
	private Properties mAppProps = null;
	private CsvHelpers mCsvHelper = null;
	private DataAccessInterface mDataAccess = null;

	public AppHelpers() throws Exception {
		mCsvHelper = new CsvHelpers();
		// Argument order matters: isCsvDb() is evaluated first and loads the properties, which
		// sets mCsvDir and mAppProps before they are read as the next two arguments. For a non-CSV
		// type the helper returns null, so mDataAccess stays null.
		mDataAccess = new DataAccessHelpers().getDataAccess(isCsvDb(), mCsvDir, mAppProps);

	}

	/***********************************************************
	 * loadLdapServiceUsers() - 
	 *
	 * @return
	 * @throws IOException 
	 ***********************************************************/
	public List<LdapServiceUser> loadLdapServiceUsers() throws IOException {
		List<LdapServiceUser> ldapUsers = new ArrayList<LdapServiceUser>();
		// mAppLdapServiceUsersPath is only set once loadAppProperties has run; the constructor
		// guarantees that through isCsvDb().
		List<String[]> lines = mCsvHelper.readAllLines(mAppLdapServiceUsersPath, true, CsvHelpers.sLockLdapServiceUsers);

		for (String[] line:lines) {
			// Each row needs at least three columns (username, password, default flag), or
			// indexing throws ArrayIndexOutOfBoundsException. The flag is true only for the text
			// "true" in any case: "TRUE" gives true, but "yes" gives false.
			ldapUsers.add(new LdapServiceUser(line[0], line[1], "true".equalsIgnoreCase(line[2])));
		}

		return ldapUsers;
	}

	/***********************************************************
	 * saveLdapServiceUsers() - 
	 *
	 * @param ldapServiceUsers
	 * @throws IOException
	 ***********************************************************/
	public void saveLdapServiceUsers(List<LdapServiceUser> ldapServiceUsers) throws IOException {
		List<String[]> lines = new ArrayList<String[]>();
		// The header row is written first, so the saved file keeps its column names on its first
		// line.
		lines.add(new String[]{"#LdapUser", "Password", "IsDefault"});

		for (LdapServiceUser ldapUser:ldapServiceUsers) {
			// isDefault + "" writes "true" or "false", which loadLdapServiceUsers parses back with
			// equalsIgnoreCase.
			lines.add(new String[]{ldapUser.username, ldapUser.password, ldapUser.isDefault + ""});
		}

		mCsvHelper.writeAllLines(mAppLdapServiceUsersPath, lines, CsvHelpers.sLockLdapServiceUsers);
	}

	/***********************************************************
	 * loadAppProperties() - 
	 *
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 ***********************************************************/
	public Properties loadAppProperties() throws FileNotFoundException, IOException {
		if (mAppProps != null) {
			return mAppProps;
		}
		// The paths must be resolved before the file can be opened below.
		setPropertiesPaths();
		mAppProps = new Properties();
		// try-with-resources closes the stream even if load throws; a missing file surfaces as
		// FileNotFoundException.
		try (FileInputStream propsIn = new FileInputStream(new File(mAppPropertiesPath))) {
			mAppProps.load(propsIn);
		}

		// Prepare the database
		String absolutePath = replaceRelativeUserHome(mAppProps.getProperty(AppKeys.DatabaseUrlOrPath.toString()));
		// The DatabaseUrlOrPath key must exist, since its value was expanded on the line above.
		// Writing the expanded value back means setCsvDir and the data-access layer see the
		// absolute form.
		mAppProps.setProperty(AppKeys.DatabaseUrlOrPath.toString(), absolutePath);
		// Must run after the expansion above so a configured CSV directory is already absolute.
		setCsvDir(mAppProps);
		// Only the CSV db has a directory to deploy
		if (mCsvDir != null) {
			deployDbIfNonexistent(mCsvDir);
		}

		// Override the LDAP setting from the properties file if it was set explicitly
		if (sIsUseLdap != null) {
			// The boolean becomes "true" or "false" through + "".
			mAppProps.setProperty(AppKeys.IsUseLdap.toString(), sIsUseLdap + "");
		}

		return mAppProps;
	}

	/***********************************************************
	 * setPropertiesPaths() - 
	 *
	 ***********************************************************/
	private void setPropertiesPaths() {
		// For example, a user.home of "/home/u" gives "/home/u/.securityUserApp/".
		mAppPropertiesDir = System.getProperty("user.home") + "/.securityUserApp/";

		// If user's ".securityUserApp" directory does not exist, use the bundled appProperties resource directory
		if (!new File(mAppPropertiesDir).exists()) {
			// The fallback turns the resource URL into a File through a URI. This works only when
			// the resource is a plain directory on disk, because File(URI) accepts only "file:"
			// URIs.
			mAppPropertiesDir = new File(URI.create(this.getClass().getClassLoader().getResource("appProperties").toString())).getPath();
		}

		// Both files live in the same directory, so choosing the directory above decides where
		// both are read and saved.
		mAppPropertiesPath = mAppPropertiesDir + "/securityUserApp.properties";
		mAppLdapServiceUsersPath = mAppPropertiesDir + "/ldapMgmtAccts.csv";
	}

	/***********************************************************
	 * setCsvDir() - Set the dir for csv db
	 *
	 * @param appProps 
	 ***********************************************************/
	private void setCsvDir(Properties appProps) {
		// Only set when using the CSV db
		if ("csv".equals(mAppProps.get(AppKeys.DatabaseType.toString()))) {
			// Test mode ignores the configured path and points at the bundled example CSV
			// database.
			if (sIsTest) {
				mCsvDir = new File(URI.create(this.getClass().getClassLoader().getResource("databaseExamples/csv").toString())).getPath();
			}
			else {
				mCsvDir = mAppProps.getProperty(AppKeys.DatabaseUrlOrPath.toString());
			}
			// The expansion is repeated here; a path with no "~" comes back unchanged.
			mCsvDir = replaceRelativeUserHome(mCsvDir);
		}
	}

	/***********************************************************
	 * deployDbIfNonexistent() - 
	 *
	 * @param dirToDeployTo
	 ***********************************************************/
	private void deployDbIfNonexistent(String dirToDeployTo) {
		
		// A null or empty argument also takes the deploy branch below, so the caller must pass a
		// real directory.
		File dir = new File(dirToDeployTo);
		File appsCsv = new File(dir, "apps.csv");

		// Sanity check to ensure apps table exists
		if (dirToDeployTo == null || dirToDeployTo.length() == 0 || !dir.exists() || !appsCsv.exists()) {
			// Deployment runs only when the directory or its apps.csv is missing; a directory that
			// already holds apps.csv is left untouched. mkdirs first creates any missing parent
			// directories.
			dir.mkdirs();
			// Class.getResource with a leading "/" resolves from the classpath root, unlike the
			// ClassLoader lookups above, which take no leading slash.
			String csvZipPath = new File(URI.create(this.getClass().getResource("/csvDbDeploy.zip").toString())).getPath();
			UnZip unzip = new UnZip();
			unzip.unZipIt(csvZipPath, dirToDeployTo, false);
		}
	}

	/***********************************************************
	 * replaceRelativeUserHome() - If relative directory to user's ~/ is used to represent the directory, replace that with absolute path for the
	 * current user
	 *
	 * @param dir
	 * @return
	 ***********************************************************/
	private String replaceRelativeUserHome(String dir) {
		// Every "~" is replaced, not only a leading one: "~/db/csv" with home "/home/u" becomes
		// "/home/u/db/csv". A null argument throws NullPointerException.
		if (dir.contains("~")) {
			String userDir = System.getProperty("user.home");
			dir = dir.replace("~", userDir);
		}
		return dir;
	}

	/***********************************************************
	 * getAppByAppKey() - 
	 *
	 * @param appKey
	 * @return
	 * @throws Exception
	 ***********************************************************/
	public App getAppByAppKey(String appKey) throws Exception {
		// Delegates to the data-access object built in the constructor, which is null for a
		// non-CSV database.
		return mDataAccess.getAppFromAppKey(appKey);
	}

	/***********************************************************
	 * getAppFromUserToken() - 
	 *
	 * @param userToken
	 * @return
	 * @throws Exception
	 ***********************************************************/
	public App getAppFromUserToken(String userToken) throws Exception {
		return mDataAccess.getAppFromUserToken(userToken);
	}

	/***********************************************************
	 * isCsvDb() - 
	 *
	 * @return
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 ***********************************************************/
	public boolean isCsvDb() throws FileNotFoundException, IOException {
		Properties appProps = loadAppProperties();
		// The comparison is case-sensitive, so a type of "CSV" does not count as a CSV database.
		boolean isCsvDb = "csv".equals(appProps.get(AppKeys.DatabaseType.toString()));
		return isCsvDb;
	}

	/***********************************************************
	 * getCsvDir() - 
	 *
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 ***********************************************************/
	public String getCsvDir() throws FileNotFoundException, IOException {
		// Called for its side effect: loading computes mCsvDir, which is null for a non-CSV
		// database.
		loadAppProperties();
		return mCsvDir;
	}

}
