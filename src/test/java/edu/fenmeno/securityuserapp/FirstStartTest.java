/*
 * Checks that with sIsTest off and user.home pointed at an empty temporary folder, the first login
 * unpacks an initial database there and accepts the default Admin credentials for app myapp; both
 * settings are restored for the shared webapp.
 */
package edu.fenmeno.securityuserapp;

import static org.junit.Assert.assertTrue;

import edu.fenmeno.securityuserapp.api.helpers.AppHelpers;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FirstStartTest extends WebAppTestBase {

	@Test
	public void firstStartUnpacksTheInitialDatabase() throws Exception {
		String home = System.getProperty("user.home");
		File tempHome = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", tempHome.getPath());
		AppHelpers.sIsTest = false;
		try {
			assertTrue(sFactory.buildAuthenticationClient().login("myapp", "Admin", "Admin123").isAuthenticated);
			assertTrue(new File(tempHome, "securityUserAppData/csv/app_myapp/users.csv").isFile());
		}
		finally {
			AppHelpers.sIsTest = true;
			System.setProperty("user.home", home);
		}
	}
}
