package com.zoho.za.ueba.server.adsync;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

/*
 * This class is used to create & check whether domain table exist or not
 */
public class DomainTablesHandler {
	/**
	 * Only tables listed here get a per-domain copy. isInitSync checks only the first entry.
	 */
	private static List<String> tableToSplit;
	static {
		try {
			tableToSplit = new ArrayList<String>();
			tableToSplit.add("UEBAADUserDetails");
		} catch (Exception e) {
			LogWriter.ADSYNC.severe("DomainTablesHandler,init");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	private DomainTablesHandler() {
	}

	/*
	 * returns the table name pertaining to a particular domain.
	 */
	public static String getTableName(String tablename, long domainId) {
		if (tableToSplit.contains(tablename)) {
			// For example, UEBAADUserDetails with domain 7 becomes UEBAADUserDetails_7. Names not
			// in the list come back unchanged.
			return tablename += "_" + domainId;

		}
		return tablename;
	}

	/*
	 * Creates an empty domain table.
	 */
	public static boolean createDomainTables(long domainId) {
		try {
			for (String tablename : tableToSplit) {
				DBUtil.createTableCopy(tablename, "_" + domainId, tableToSplit);
			}
		} catch (Exception e) {
			LogWriter.ADSYNC.severe("CreateDomainTables:" + e.getMessage());
		}
		// Returns true even when copying failed. The failure is only logged.
		return true;

	}

	/*
	 * Checks whether domain table exists for a specific domain or not.
	 */
	public static boolean isInitSync(long domainId) {
		try {
			return !DBUtil.isTableExists(tableToSplit.get(0) + "_" + domainId);
		} catch (Exception e) {
			LogWriter.ADSYNC.severe("isInitBackup:" + e.getMessage());
		}
		// On a lookup error this reports not-initial, so the tables are not created again.
		return false;

	}
}
