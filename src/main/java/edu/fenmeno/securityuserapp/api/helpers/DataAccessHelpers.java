/*
 * Builds the data-access object for the application; only a CSV-backed implementation exists, so
 * any other database type yields null. The no-argument form reads its settings through a new
 * AppHelpers.
 */
package edu.fenmeno.securityuserapp.api.helpers;

import edu.fenmeno.securityuserapp.db.csv.DataAccessCsv;
import edu.fenmeno.securityuserapp.db.interfaces.DataAccessInterface;

import java.util.Properties;

/***********************************************************
 * DataAccessHelpers.java
 ***********************************************************/
public class DataAccessHelpers {

	/***********************************************************
	 * getDataAccess() - 
	 *
	 * @return
	 * @throws Exception 
	 ***********************************************************/
	public DataAccessInterface getDataAccess() throws Exception {
		AppHelpers appHelper = new AppHelpers();
		// Each call builds a new AppHelpers, which re-reads the properties file. isCsvDb() loads
		// and caches the properties, so getCsvDir and loadAppProperties on the same instance read
		// that cache.
		return getDataAccess(appHelper.isCsvDb(), appHelper.getCsvDir(), appHelper.loadAppProperties());
	}

	public DataAccessInterface getDataAccess(boolean isCsvDb, String csvDir, Properties appProps) throws Exception {
		DataAccessInterface dataAccess = null;
		// Only the CSV db is supported; otherwise null is returned
		if (isCsvDb) {
			dataAccess = new DataAccessCsv(csvDir, appProps);
		}

		return dataAccess;
	}
}
