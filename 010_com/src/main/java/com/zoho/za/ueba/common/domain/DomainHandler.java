/*
 * Adds, updates and schedules directory domains, and records their configuration and failures in
 * persistence tables. An add builds a property set in findDomainDetails, fills it through the
 * native lookup, and checks that at least one controller name and DEFAULT_NAMING_CONTEXT are
 * present. It then registers the domain and inserts a UEBAConfiguredDomains row; that insert
 * starts a background initial sync. The user-name overload of addDomain then either creates a
 * default daily schedule or rebinds an existing schedule id, read from SYNC_SCHEDULE_ID through
 * getScheduleId. Domains whose servers could not be reached are recorded in
 * UEBAUnConfiguredDomains, and getFailedDomains lists them.
 */
package com.zoho.za.ueba.common.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.discovery.ad.domain.DomainNativeImpl;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.admin.Credential;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.domain.schedule.DomainScheduler;
import com.zoho.za.ueba.common.general.AppData;
import com.zoho.za.ueba.common.scheduler.ScheduleManager;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.adsync.SyncInitiator;
import com.zoho.za.ueba.server.adsync.SyncObjectsConfig;
import com.zoho.za.ueba.server.dbsync.handler.DBSyncHandler;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Handler for performing operations on domains
 */
public class DomainHandler {

  /**
   * Every member is static, so the class is never instantiated.
   */
  private DomainHandler() {

  }

  /**
   * Add a domain
   * 
   * @param domain            DNS name of the domain
   * @param dcList            List of domain controller IP or host names
   * @param userName          Domain user name
   * @param password          Domain user password
   * @param isGlobalCatalouge Flags passed on to the domain details handler
   * @throws Exception When the domain details cannot be read after adding
   */
  public static void addDomain(String domain, List<String> dcList, String userName, String password, boolean... isGlobalCatalouge) throws Exception {

    // Wraps the plain user name and password in a Credential for the domain and delegates to the
    // overload that returns JSON. That overload's isSuccess flag decides whether scheduling runs
    // at all.
    JSONObject status = addDomain(domain, dcList, Credential.getCredential(userName, password, domain, null), isGlobalCatalouge);
    if (Boolean.parseBoolean(status.get("isSuccess").toString())) { //No I18N
      // Default schedule input is a daily sync at 02:00 with mask "1" and date "01".
      // createSchedule turns "Daily" into code "1" only when it matches the bundle text for
      // ueba.common.Daily, ignoring case.
      JSONObject inputJSONObject = new JSONObject();
      inputJSONObject.put("syncFreq", "Daily");
      inputJSONObject.put("syncDay", "Sunday");
      inputJSONObject.put("syncHr", "02");
      inputJSONObject.put("syncMin", "00");
      inputJSONObject.put("syncMask", "1");
      inputJSONObject.put("syncDate", "01");
      // The domain row is created inside the other overload, which returns only status, so the id
      // is read back by name here.
      Long domainId = Long.parseLong(GetDomainDetails.getDomainDetailsByName(domain).getProperty("DOMAIN_ID"));
      // A row just inserted by addConfiguredDomain holds SYNC_SCHEDULE_ID 0, which selects
      // createSchedule. Any nonzero value from getScheduleId is rebound to the domain instead.
      long scheduleId = getScheduleId(domainId);
      if (scheduleId != 0) {
        DomainScheduler.updateSyncScheduleId(scheduleId, domainId);
      } else {
        createSchedule(inputJSONObject, domainId);
        // The system parameter is written only while the cached AppData flag is not already
        // "true", and the cache is updated to match right after the write.
        if (!AppData.isUsersImported.equalsIgnoreCase("true")) {
          LogWriter.DBSYNC.info("Updating system param IS_USERS_IMPORTED to true");
          GeneralUtil.updateSystemParams("IS_USERS_IMPORTED", "true");
          AppData.isUsersImported = "true";
        }
      }
    }
  }

  /**
   * Returns isSuccess and statusMsg; on failure statusMsg is the exception's message, here a
   * resource key such as ads.domain_confg.domain.exist. findDomainDetails runs before the try, so
   * anything it throws reaches the caller instead of becoming a false status.
   */
  public static JSONObject addDomain(String domain, List<String> dcList, Credential cred, boolean... isGlobalCatalouge) throws Exception {
    boolean status = true;
    String statusMsg = "ads.domain_confg.native.success.configured";   // No I18N
    JSONObject result = new JSONObject();
    Properties domainDetails = findDomainDetails(domain, dcList, cred);
    try {

      // A name that is already registered fails with the exists key before any caching or lookup
      // work is done.
      if (ADSDomainHandler.checkDomainExists(domain)) {
        throw new Exception("ads.domain_confg.domain.exist");  // No I18N
      }
      DomainNativeImpl impl = new DomainNativeImpl();
      // The controller list is cached for the domain before the native lookup. The finally block
      // clears it under the upper-cased name on both success and failure.
      DBSyncHandler.addDCCache(domain, dcList);
      domainDetails = impl.getDomainDetails(domainDetails);
      if (!checkISValidDomainFromNative(domainDetails)) {
        throw new Exception("ads.domain_confg.domain.invalid"); // No I18N
      }
      // Registration happens only after validation passes, so an invalid domain leaves no domain
      // details behind.
      ADSDomainHandler.addDomainDetails(domainDetails, isGlobalCatalouge);

      // DOMAIN_ID is assigned when the domain is registered, so it is read back by name to build
      // the configured-domain row.
      Long domainId = Long.parseLong(GetDomainDetails.getDomainDetailsByName(domain).getProperty("DOMAIN_ID"));
      addConfiguredDomain(domainId, domain);
    } catch (Exception e) {
      status = false;
      statusMsg = e.getMessage();
      // Only a "given servers not operational" failure is recorded, and only when the first listed
      // controller ends with the domain name and the first flag is true. For example, domain
      // "corp.local" with first controller "dc1.corp.local" and flag true is added to
      // UEBAUnConfiguredDomains.
      if (statusMsg.equalsIgnoreCase("ads.domain_confg.native.failure.given_servers_not_opertional")) {  // No I18N
        if (dcList.get(0).endsWith(domain)) {
          if (isGlobalCatalouge.length > 0) {
            if (isGlobalCatalouge[0]) {
              updateFailureDetails(domain);
            }
          }
        }
      }
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    } finally {
      //need to clear dc cache for the domain
      DBSyncHandler.clearDCCache(domain.toUpperCase());
    }
    result.put("isSuccess", status);  // No I18N
    result.put("statusMsg", statusMsg);   // No I18N
    // A sync is triggered after both outcomes, once the DC cache has been cleared.
    DBSyncHandler.synchronizeNow("Domain Add Sync", false);
    return result;
  }

  /**
   * Deletes every UEBADeletedDomainUserDetails row whose DOMAIN_NAME matches the domain's name,
   * flat name or DNS name. Returns true only when the delete call completes without throwing.
   */
  public static boolean removeDomainUserDetails(Properties domainProp) {
    boolean deleted = false;
    try {
      Persistence persistence = CommonUtil.getPersistence();
      Criteria criteria = new Criteria(Column.getColumn("UEBADeletedDomainUserDetails", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_NAME"), 0, false);
      criteria = criteria.or(new Criteria(Column.getColumn("UEBADeletedDomainUserDetails", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_FLAT_NAME"), 0, false));
      criteria = criteria.or(new Criteria(Column.getColumn("UEBADeletedDomainUserDetails", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_DNS_NAME"), 0, false));
      persistence.delete(criteria);
      deleted = true;
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return deleted;
  }

  /**
   * Wraps the credentials the same way as addDomain, but discards the status string returned by
   * the overload.
   */
  public static void updateDomain(String domain, List<String> dcList, String userName, String password, boolean... isGlobalCatalouge) {
    updateDomain(domain, dcList, Credential.getCredential(userName, password, domain, null), isGlobalCatalouge);
  }

  /**
   * Returns "success", or on failure the exception's message. Unlike addDomain, it does no
   * existence check, no validation and no controller caching.
   */
  public static String updateDomain(String domain, List<String> dcList, Credential cred, boolean... isGlobalCatalouge) {
    Properties domainDetails = findDomainDetails(domain, dcList, cred);
    String errorMsg = "success";
    try {
      DomainNativeImpl ins = new DomainNativeImpl();
      Properties finalizedDomain = ins.getDomainDetails(domainDetails);
      ADSDomainHandler.updateDomainDetails(finalizedDomain, isGlobalCatalouge);
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
      LogWriter.EXCEPTION.info(errorMsg);
      errorMsg = e.getMessage();
    }
    return errorMsg;
  }

  /**
   * Expects string values for all five keys; a missing or non-string value throws inside the try
   * and is only logged. The syncFreq text is compared with localized bundle text and mapped to
   * Monthly "0", Daily "1" or Weekly "2"; any other text passes a null frequency to
   * DomainScheduler.
   */
  public static void createSchedule(JSONObject inputJSONObject, Long domainId) {
    try {
      ADSResourceBundle rb = UEBAI18N.getInstance().getBundle();
      LogWriter.DBSYNC.info("Creating sync schedule..");
      String syncMask = (String) inputJSONObject.get("syncMask");
      String syncDate = (String) inputJSONObject.get("syncDate");
      String syncFreq = (String) inputJSONObject.get("syncFreq");
      String syncHr = (String) inputJSONObject.get("syncHr");
      String syncMin = (String) inputJSONObject.get("syncMin");
      String backupFreq = null;
      if (syncFreq.equalsIgnoreCase(rb.getString("ueba.common.Monthly"))) {
        backupFreq = "0";
      } else if (syncFreq.equalsIgnoreCase(rb.getString("ueba.common.Daily"))) {
        backupFreq = "1";
      } else if (syncFreq.equalsIgnoreCase(rb.getString("ueba.common.Weekly"))) {
        backupFreq = "2";
      }
      DomainScheduler domainScheduler = new DomainScheduler(backupFreq, syncHr, syncMin, syncMask, syncDate); // No I18n
      domainScheduler.updateSchedule(domainId);
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
  }

  public static void updateSchedule(JSONObject inputJSONObject, Long domainId) {
    try {
      String syncMask = (String) inputJSONObject.get("syncMask");
      String syncDate = (String) inputJSONObject.get("syncDate");
      String syncFreq = (String) inputJSONObject.get("syncFreq");
      String syncHr = (String) inputJSONObject.get("syncHr");
      String syncMin = (String) inputJSONObject.get("syncMin");
      // Reuses the domain's existing schedule id: its calendar and task input rows are rewritten
      // in place and then rebound to the domain.
      long domainSyncSchedueId = getScheduleId(domainId);
      String unit;
      // A minute of "00" selects an hours unit and any other minute a minutes unit; for example
      // 02:00 gives Hours and 02:30 gives Minutes.
      if (syncMin.equals("00")) {
        unit = "Hours";  // No I18n
      } else {
        unit = "Minutes";  // No I18n
      }
      ScheduleManager.updateCalendarTable(domainSyncSchedueId, syncFreq, syncHr, syncMin, unit, syncMask, syncDate); // No I18n
      ScheduleManager.updateTaskInputTable(domainSyncSchedueId);
      DomainScheduler.updateSyncScheduleId(domainSyncSchedueId, domainId);
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
  }

  /**
   * Returns -1 when no configured row exists for the id or the lookup throws. Otherwise it returns
   * SYNC_SCHEDULE_ID, which is 0 for a row that has not been scheduled yet.
   */
  public static long getScheduleId(long domainId) {
    long schedId = -1;
    try {
      Criteria criteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_ID"), domainId, 0); // No I18n
      DataObject dobj = CommonUtil.getPersistence().get("UEBAConfiguredDomains", criteria); // No I18n
      if (!dobj.isEmpty()) {
        schedId = Long.parseLong(dobj.getFirstValue("UEBAConfiguredDomains", "SYNC_SCHEDULE_ID").toString()); // No I18n
      }
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return schedId;
  }

  /**
   * Has no domain filter: it reads every configured domain ordered by UNIQUE_ID and returns the
   * first row's schedule id, or -1 when the table is empty or the read fails.
   */
  public static long getScheduleId() {
    long schedId = -1;
    try {
      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAConfiguredDomains"));
      selectQuery.addSelectColumn(Column.getColumn("UEBAConfiguredDomains", "*")); // No I18n
      selectQuery.addSortColumn(new SortColumn("UEBAConfiguredDomains", "UNIQUE_ID", true)); // No I18n
      DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
      if (!dobj.isEmpty()) {
        schedId = Long.parseLong(dobj.getFirstValue("UEBAConfiguredDomains", "SYNC_SCHEDULE_ID").toString()); // No I18n
      }
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return schedId;
  }

  /**
   * Inserts a row only when none exists for the name. A SYNC_SCHEDULE_ID of 0 marks it as
   * unscheduled for addDomain's branch, and "-" is the initial last-sync status.
   */
  private static void addConfiguredDomain(Long domainId, String domainName) {
    try {
      Criteria criteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_NAME"), domainName, 0, false); // No I18n
      DataObject dataObject = CommonUtil.getPersistence().get("UEBAConfiguredDomains", criteria); // No I18n
      if (dataObject.isEmpty()) {
        Row symParamRow = new Row("UEBAConfiguredDomains"); // No I18n
        symParamRow.set("DOMAIN_NAME", domainName); // No I18n
        symParamRow.set("DOMAIN_ID", domainId); // No I18n
        symParamRow.set("SYNC_SCHEDULE_ID", 0L); // No I18n
        symParamRow.set("LAST_SYNC_STATUS", "-"); // No I18n
        dataObject.addRow(symParamRow);
        CommonUtil.getPersistence().add(dataObject);
        // The sync configuration and the initial "autoSync" sync run on a new thread so the add
        // returns without waiting. Errors there are only logged and never change the status that
        // addDomain returns.
        new Thread(() -> {
          try {
            SyncObjectsConfig.addSyncConfigForObject(domainId);
            //add initialsync here
            JSONObject intitiatorInfo = new JSONObject();
            intitiatorInfo.put("initiator", "autoSync"); // No I18n
            SyncInitiator.startSync(domainId, intitiatorInfo, false);
          } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
          }
        }).start();
      }
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
  }

  /**
   * Builds the input for the native lookup. Authentication is marked required only with a
   * non-empty user name and a non-null password; otherwise empty strings are stored, so user ""
   * gives IS_AUTHENTICATION_REQUIRED "false". cred itself must not be null.
   */
  public static Properties findDomainDetails(String domain, List<String> dcList, Credential cred) {
    Properties domainDetails = new Properties();
    domainDetails.put("DOMAIN_CONTROLLER_LIST", dcList); // No I18n
    domainDetails.put("DOMAIN_NAME", domain); // No I18n
    if (cred.getUserName() != null && !cred.getUserName().isEmpty() && cred.getPassword() != null) {
      domainDetails.put("IS_AUTHENTICATION_REQUIRED", "true"); // No I18n
      domainDetails.put("USER_DISTINGUISHED_NAME", cred.getUserName()); // No I18n
      domainDetails.put("PASSWORD", cred.getPassword()); // No I18n
    } else {
      domainDetails.put("IS_AUTHENTICATION_REQUIRED", "false"); // No I18n
      domainDetails.put("USER_DISTINGUISHED_NAME", ""); // No I18n
      domainDetails.put("PASSWORD", ""); // No I18n
    }
    return domainDetails;
  }

  private static boolean checkISValidDomainFromNative(Properties prop) {
    List<String> domainList = collectDCListFromNativeProperties(prop);
    return checkISValidDomainFromNative(prop, domainList);
  }

  private static List<String> collectDCListFromNativeProperties(Properties prop) {
    List<String> domainControllerList = new ArrayList<String>();
    try {
      try {
        // The first branch needs an ArrayList with at least one element. Another List type or an
        // empty list throws, and the inner catch falls back to plain name collection, which gives
        // no names for an empty list. A missing list throws in both paths, so an empty result is
        // returned and validation fails.
        ArrayList<?> dcList = (ArrayList<?>) prop.get("DOMAIN_CONTROLLER_LIST"); // No I18n
        if (dcList.get(0) instanceof Properties) {
          collectDCNamesFromProp(dcList, domainControllerList);
        } else {
          collectDCNames(dcList, domainControllerList);
        }
      } catch (Exception e) {
        List<?> dcList = (List<?>) prop.get("DOMAIN_CONTROLLER_LIST"); // No I18n
        collectDCNames(dcList, domainControllerList);
      }
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return domainControllerList;
  }

  /**
   * Reads DOMAIN_CONTROLLER_NAME from each entry; an entry without that key adds null.
   */
  private static void collectDCNamesFromProp(List<?> dcData, List<String> domainControllerList) {
    for (Object dcDatum : dcData) {
      Properties prop = (Properties) dcDatum;
      domainControllerList.add(prop.getProperty("DOMAIN_CONTROLLER_NAME")); // No I18n
    }
  }

  /**
   * Null entries are skipped and every other entry is added through toString.
   */
  private static void collectDCNames(List<?> dcData, List<String> domainControllerList) {
    for (Object dcName : dcData) {
      if (dcName != null) {
        domainControllerList.add(dcName.toString());
      }
    }
  }

  /**
   * A domain counts as valid when at least one controller entry was collected and the lookup set
   * DEFAULT_NAMING_CONTEXT.
   */
  private static boolean checkISValidDomainFromNative(Properties prop, List<String> domainList) { // No I18n
    return (domainList != null) && !domainList.isEmpty() && prop.containsKey("DEFAULT_NAMING_CONTEXT"); // No I18n
  }

  /**
   * Returns "success" unless the stored STATUS_MESSAGE maps to a credential error key. If
   * STATUS_MESSAGE is missing, getcredentialErrorMessage throws; this is logged and the result
   * stays "success".
   */
  public static String checkForCredentialError(Long domainId) {
    String credentialError = "success";
    try {

      Properties prop = GetDomainDetails.getConfiguredValues(domainId);
      String statusMessage = prop.getProperty("STATUS_MESSAGE");
      credentialError = getcredentialErrorMessage(statusMessage);
      if (credentialError.equalsIgnoreCase("")) {
        credentialError = "success";
      }
    } catch (Exception e) {
      LogWriter.GENERAL.severe(LogWriter.getStackTrace(e));
    }
    return credentialError;
  }

  public static String getcredentialErrorMessage(String statusMessage) {
    String message = "";
    // The admin-privilege check runs first, so a message containing both phrases gives the
    // privilege key. When neither phrase matches, "" is returned.
    if (statusMessage.contains("user/system.no_adminprivilege")) {
      message = "ueba.import_users.err_msg_admin_privilege";
    } else if (statusMessage.contains("username/password.wrong")) {
      message = "ueba.import_users.err_msg_invalid_cred";
    }
    return message;
  }

  /**
   * Method to update sync schedule for existing domains
   * newly added domain schedule changes are done in addDomain() itself
   */
  public static void createDomainSchedules() {
    try {
      LogWriter.GENERAL.info("Inside createDomainSchedules()"); // No I18n
      // Pads numbers to two digits, so 2 becomes "02".
      DecimalFormat formatter = new DecimalFormat("00");
      // The first configured domain's schedule, ordered by UNIQUE_ID, is the template. It is
      // deleted before a schedule is created from it for each domain.
      long schedId = getScheduleId();
      Row syncCalendarRow = com.zoho.za.ueba.client.api.domain.DomainHandler.getScheduleDetails(schedId);
      JSONObject retObject = new JSONObject();
      if (syncCalendarRow != null) {
        ScheduleManager.deleteSchedule(schedId);
        // REPEAT_FREQUENCY is lowercased, for example "Daily" becomes "daily"; createSchedule
        // compares it with the bundle text ignoring case.
        retObject.put("syncFreq", syncCalendarRow.get("REPEAT_FREQUENCY").toString().toLowerCase());
        retObject.put("syncMask", syncCalendarRow.get("DAY_OF_WEEK").toString());
        retObject.put("syncDate", formatter.format(syncCalendarRow.get("DATE_OF_MONTH")));
        // With an hours unit, TIME_OF_DAY is the hour itself. With any unit other than Hours or
        // Minutes, syncHr and syncMin stay unset, so createSchedule's get throws and the error is
        // only logged.
        if (((String) syncCalendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours")) {
          retObject.put("syncHr", formatter.format((Long) syncCalendarRow.get("TIME_OF_DAY")));
          retObject.put("syncMin", "00");
        } else if (((String) syncCalendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes")) {
          // With a minutes unit, TIME_OF_DAY is treated as total minutes: 150 gives syncHr "02"
          // and syncMin "30".
          retObject.put("syncHr", formatter.format((Long) syncCalendarRow.get("TIME_OF_DAY") / 60));                      // No I18N
          retObject.put("syncMin", formatter.format((Long) syncCalendarRow.get("TIME_OF_DAY") % 60));                     // No I18N
        }
        LogWriter.GENERAL.info("Creating domain schedules");
        // Every configured domain, including the one that supplied the template, gets its own
        // schedule built from the same JSON input.
        DataObject dataObject = CommonUtil.getPersistenceLite().get("UEBAConfiguredDomains", (Criteria) null); // No I18n
        if (!dataObject.isEmpty()) {
          Iterator iterator = dataObject.getRows("UEBAConfiguredDomains"); // No I18n
          while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            Long domainId = Long.parseLong(row.get("DOMAIN_ID").toString()); // No I18n
            createSchedule(retObject, domainId);
          }
        }
      }
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
  }

  /**
   * Rewrites CLASS_NAME in TaskEngine_Task rows that still name the api.domain.schedule DomainSync
   * class, so those tasks name the common.domain.schedule class instead. Failures are only logged.
   */
  public static void updateDomainSchedulerClass() {
    try {
      LogWriter.GENERAL.info("Inside updateDomainSchedulerClass()");
      Criteria criteria = new Criteria(Column.getColumn("TaskEngine_Task", "CLASS_NAME"), "com.zoho.za.ueba.api.domain.schedule.DomainSync", 0);
      UpdateQuery upquery = new UpdateQueryImpl("TaskEngine_Task");
      upquery.setUpdateColumn("CLASS_NAME", "com.zoho.za.ueba.common.domain.schedule.DomainSync");
      upquery.setCriteria(criteria);
      CommonUtil.getPersistence().update(upquery);
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
  }

  /**
   * Adds the domain only if it is not already listed, so repeated failures for one domain leave a
   * single row.
   */
  public static void updateFailureDetails(String domainName) {
    try {
      LogWriter.GENERAL.info("Inside updateFailureDetails(): domainName - " + domainName);
      Criteria criteria = new Criteria(Column.getColumn("UEBAUnConfiguredDomains", "DOMAIN_NAME"), domainName, 0, false); // No I18n
      DataObject dataObject = CommonUtil.getPersistence().get("UEBAUnConfiguredDomains", criteria);
      if (dataObject.isEmpty()) {
        Row row = new Row("UEBAUnConfiguredDomains"); // No I18n
        row.set("DOMAIN_NAME", domainName); // No I18n
        dataObject.addRow(row);
        CommonUtil.getPersistence().add(dataObject);
        LogWriter.GENERAL.info("Inside updateFailureDetails(): added entry for domainName - " + domainName);
      } else {
        LogWriter.GENERAL.info("Inside updateFailureDetails():Skipped entry since already present for domainName - " + domainName);
      }
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
  }

  /**
   * Joins every failed-domain name with ", ", for example "a.com, b.com". Returns "" when there
   * are none or the read fails.
   */
  public static String getFailedDomains() {
    String domainArray = "";
    try {
      DataObject dataObject = CommonUtil.getPersistence().get("UEBAUnConfiguredDomains", (Criteria) null); // No I18n
      if (!dataObject.isEmpty()) {
        Iterator iter = dataObject.getRows("UEBAUnConfiguredDomains");
        while (iter.hasNext()) {
          Row row = (Row) iter.next();
          String domainName = row.get("DOMAIN_NAME").toString();
          domainArray = domainArray.equals("") ? domainName : domainArray + ", " + domainName; // No I18n
        }
      }
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return domainArray;
  }

}
