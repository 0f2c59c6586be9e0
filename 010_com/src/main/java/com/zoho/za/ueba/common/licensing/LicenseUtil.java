/*
 * Loads install and registration state from the SYSTEMPARAMS table into ProductSubscriptionInfo,
 * creating those rows on a first run, and works out the edition code and days left from the
 * license details JSON. For T or F codes, getSubscriptionType and getDaysToExpire read the flag
 * and dates that setLicenseData fills. A null value there ends in a logged exception and a result
 * of -1 or 0. updateLicenseDetailsToMetracker copies selected license fields into a tracking
 * record.
 */
package com.zoho.za.ueba.common.licensing;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.util.CommonUtil;
import com.me.tools.zcutil.METrack;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.general.AppData;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class LicenseUtil extends DispatchAction {
	/**
	 * Any exception, such as an unparsable stored date, is logged and skips every remaining step,
	 * including the subscription and password updates.
	 */
	public static void setLicenseData() {
		try {
			Criteria criteria = new Criteria(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), "INSTALLED_DATE", 0, false)
			.or(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), "IS_REGISTERED", 0, false)
			.or(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), "REGISTERED_DATE", 0, false)
			.or(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), "INSTALLED_TIME", 0, false);

			DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("SYSTEMPARAMS", criteria);
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			// No matching rows at all is treated as a first run and handled in the else branch.
			if (!obj.isEmpty()) {
				Iterator iter = obj.getRows("SYSTEMPARAMS");
				boolean isInstalledTimeRowAdded = false;
				while (iter.hasNext()) {
					Row row = (Row)iter.next();
					if (String.valueOf(row.get("PARAM_NAME")).equalsIgnoreCase("INSTALLED_DATE")) {
						ProductSubscriptionInfo.installedDate = sdf.parse(String.valueOf(row.get("PARAM_VALUE")));
					} else if (String.valueOf(row.get("PARAM_NAME")).equalsIgnoreCase("IS_REGISTERED")) {
						String paramValue = String.valueOf(row.get("PARAM_VALUE"));
						// A one-character value counts as registered only when it is "1"; longer
						// values go through Boolean.parseBoolean, so "true" in any case means
						// registered and anything else does not.
						if (paramValue.length() == 1) {
							ProductSubscriptionInfo.isRegistered = paramValue.equals("1");
						} else {
							ProductSubscriptionInfo.isRegistered = Boolean.parseBoolean(paramValue);
						}
					} else if (String.valueOf(row.get("PARAM_NAME")).equalsIgnoreCase("REGISTERED_DATE")) {
						ProductSubscriptionInfo.registeredDate = sdf.parse(String.valueOf(row.get("PARAM_VALUE")));
					} else if (String.valueOf(row.get("PARAM_NAME")).equalsIgnoreCase("INSTALLED_TIME")) {
						isInstalledTimeRowAdded = true;
					}
				}
				// An existing install that lacks INSTALLED_TIME gets the current time; other rows
				// are not filled in, so a missing IS_REGISTERED keeps the flag's earlier value.
				if (!isInstalledTimeRowAdded) {
					DataObject dobj = new WritableDataObject();
					Row row = new Row("SYSTEMPARAMS");
					row.set("PARAM_NAME", "INSTALLED_TIME");
					row.set("PARAM_VALUE", Long.valueOf(System.currentTimeMillis()));
					dobj.addRow(row);
					Persistence per = (Persistence)BeanUtil.lookup("Persistence");
					per.add(dobj);
				}
			} else {
				// On a first run it stores today's date, an unregistered flag, the current millis
				// and, when present, the base build number, then sets the date and flag in memory;
				// registeredDate stays unset.
				DataObject dobj = new WritableDataObject();
				Row row1 = new Row("SYSTEMPARAMS");
				row1.set("PARAM_NAME", "INSTALLED_DATE");
				row1.set("PARAM_VALUE", sdf.format(date));
				Row row2 = new Row("SYSTEMPARAMS");
				row2.set("PARAM_NAME", "IS_REGISTERED");
				row2.set("PARAM_VALUE", Boolean.valueOf(false));
				Row row3 = new Row("SYSTEMPARAMS");
				row3.set("PARAM_NAME", "INSTALLED_TIME");
				row3.set("PARAM_VALUE", Long.valueOf(System.currentTimeMillis()));
				

				String baseBuild = GeneralUtil.getBuildProperty("product.build_number");
				if(baseBuild != null)
				{
					Row row4 = new Row("SYSTEMPARAMS");
					row4.set("PARAM_NAME", "BASE_BUILD_NUMBER");
					row4.set("PARAM_VALUE", baseBuild);
					dobj.addRow(row4);
				}
				
				dobj.addRow(row1);
				dobj.addRow(row2);
				dobj.addRow(row3);
				Persistence per = (Persistence)BeanUtil.lookup("Persistence");
				per.add(dobj);
				ProductSubscriptionInfo.installedDate = date;
				ProductSubscriptionInfo.isRegistered = false;
			}
			// Runs after the fields above are set, because getSubscriptionType reads them.
			ProductSubscriptionInfo.subscriptionType = getSubscriptionType();
			AppData.isDefaultPassword = GeneralUtil.checkSystemParams("IS_DEFAULT_PASSWORD", "true");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public static int getSubscriptionType() {
		return getSubscriptionType(LicenseManager.getLicenseDetails());
	}

	/**
	 * Returns an EditionType ordinal, or -1 for an unknown code or any exception, such as a
	 * missing LICENSE_TYPE_CODE, or a null registration flag or date with a T or F code.
	 */
	public static int getSubscriptionType(JSONObject licenseDetails) {
		try{
			char licenseTypeCode = ((String)licenseDetails.get("LICENSE_TYPE_CODE")).charAt(0);
			// Registered trial or free licenses take this path, and a registered T code always
			// becomes ExtendedTrial.
			if (((licenseTypeCode == 'T') || (licenseTypeCode == 'F')) && ProductSubscriptionInfo.isRegistered)
			{
				Date today = new Date();
				int daysSinceRegistered = (int)((today.getTime() - ProductSubscriptionInfo.registeredDate.getTime()) / 86400000L);
				int daysSinceInstalled = (int)((today.getTime() - ProductSubscriptionInfo.installedDate.getTime()) / 86400000L);

				// A registered free license stays an extended trial between day 30 and 45 after install,
				// or while it is within 15 days of a registration done in the first 30 days
				if (licenseTypeCode != 'T') {
					// Example: a license installed 40 days ago fails the first test, so it is
					// ExtendedTrial; installed 50 and registered 20 days ago passes both (20 >
					// 15), so Free; installed 20 and registered 10 passes only the first, so
					// ExtendedTrial.
					if (((daysSinceInstalled <= 30) || (daysSinceInstalled >= 45))
							&& ((daysSinceInstalled - daysSinceRegistered > 30) || (daysSinceRegistered > 15))) {
						return EditionType.Free.ordinal();
					}
				}

				return EditionType.ExtendedTrial.ordinal();
			}

			// Unregistered codes map directly: F is Free, T is Trial and R is Standard.
			if (licenseTypeCode == 'F')return EditionType.Free.ordinal();
			if (licenseTypeCode == 'T')return EditionType.Trial.ordinal();
			if (licenseTypeCode == 'R')return EditionType.Standard.ordinal();
		}catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return -1;
	}

	/**
	 * Also overwrites the shared subscriptionType and may change DAYS_TO_EXPIRE in the passed
	 * JSON; returns 0 if anything throws, for example when DAYS_TO_EXPIRE is absent and no
	 * extension applies.
	 */
	public static int getDaysToExpire(JSONObject licenseDetails) {
		int daysToExpire = 0;
		try {
			ProductSubscriptionInfo.subscriptionType = getSubscriptionType(licenseDetails);
			if (ProductSubscriptionInfo.subscriptionType == EditionType.ExtendedTrial.ordinal()) {
				if (licenseDetails.has("DAYS_TO_EXPIRE")) {
					licenseDetails.put("DAYS_TO_EXPIRE", licenseDetails.getInt("DAYS_TO_EXPIRE") + 15);
				} else {
					Date today = new Date();
					int daysSinceInstalled = (int)((today.getTime() - ProductSubscriptionInfo.installedDate.getTime()) / 86400000L);
					int daysSinceRegistered = (int)((today.getTime() - ProductSubscriptionInfo.registeredDate.getTime()) / 86400000L);
					// Example: an install 40 days old gives 45 - 40 = 5; otherwise a registration
					// 10 days old gives 15 - 10 = 5.
					if ((daysSinceInstalled > 30) && (daysSinceInstalled < 45)) {
						licenseDetails.put("DAYS_TO_EXPIRE", 45 - daysSinceInstalled);
					} else {
						licenseDetails.put("DAYS_TO_EXPIRE", 15 - daysSinceRegistered);
					}
				}
			}
			// A never-expiring license reports 1 whatever DAYS_TO_EXPIRE holds, though that key
			// may already have been changed above.
			if ((licenseDetails.has("EXPIRY_DATE")) && (licenseDetails.get("EXPIRY_DATE").toString().equalsIgnoreCase("never"))) {
				daysToExpire = 1;
			} else {
				daysToExpire = licenseDetails.getInt("DAYS_TO_EXPIRE");
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return daysToExpire;
	}

	public static void updateLicenseDetailsToMetracker() {
		LogWriter.GENERAL.info("LicenseUtil.updateLicenseDetailsToMetracker() ");
		try {
			Properties metrackerData = new Properties();
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			metrackerData.put("licensetype", licenseDetails.get("LICENSE_TYPE"));
			metrackerData.put("currenttracking", "");

			// The country lookup has its own try, so a missing or unparsable country does not stop
			// the record update.
			try {
				if ((licenseDetails.getJSONObject("COMPONENT_DETAILS").has("LicenseDetails")) && (new JSONObject((String)licenseDetails.getJSONObject("COMPONENT_DETAILS").get("LicenseDetails")).has("country"))) {
					metrackerData.put("country", new JSONObject((String)licenseDetails.getJSONObject("COMPONENT_DETAILS").get("LicenseDetails")).get("country"));
				}
			} catch (Exception e) {
				LogWriter.GENERAL.severe("Error in getting Country details from license" + e);
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			if (licenseDetails.getJSONObject("COMPONENT_DETAILS").has("LicenseDetails")) {
				// LicenseDetails holds a JSON string; a missing GenerationDate here throws and
				// stops the whole update, unlike the country lookup.
				metrackerData.put("generationdate", new JSONObject((String)licenseDetails.getJSONObject("COMPONENT_DETAILS").get("LicenseDetails")).get("GenerationDate"));
			}
			if (licenseDetails.has("EXPIRY_DATE")) {
				metrackerData.put("expirydate", licenseDetails.get("EXPIRY_DATE"));
			}
			metrackerData.put("licensetypecode", licenseDetails.get("LICENSE_TYPE_CODE"));
			metrackerData.put("version", licenseDetails.get("BUILD_NO"));
			// Any earlier failure, such as a missing LICENSE_TYPE, LICENSE_TYPE_CODE or BUILD_NO,
			// is logged and skips this update.
			METrack.updateRecord(metrackerData, "LicenseDetails", null);
		} catch (Exception e) {
			LogWriter.GENERAL.severe("Error in updateLicenseDetailsToMetracker" + e);
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
