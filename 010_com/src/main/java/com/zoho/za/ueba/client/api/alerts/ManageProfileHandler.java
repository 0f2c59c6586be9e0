/*
 * Backs the alert-profile screens. It lists profiles with their alert counts, supplies the form's
 * options, and creates, reads, updates, enables, disables and deletes profiles. A profile is one
 * UEBAAlertProfile row plus child rows for users and entities, entity types, a report with filters
 * or a risk card, an optional threshold and an optional mail notification. saveProfile writes all
 * of these in one data object. updateAlertProfile loads the same set through alertProfileQuery,
 * edits it in memory and writes it back, and alertProfileData turns it into the JSON keys the form
 * submits. Alert counts come from an Elasticsearch aggregation; deletion clears the child tables
 * and only flags the profile row.
 */
package com.zoho.za.ueba.client.api.alerts;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.dashboard.entities.DashboardEntitiesHandler;
import com.zoho.za.ueba.client.api.dashboard.users.DashboardUsersHandler;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.risk.RiskHandler;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.constants.ActionConstants;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.entities.EntitiesUtil;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.alert.processmanager.AlertMacroGroups;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileTypes;
import com.zoho.za.ueba.server.alert.profilemanager.AlertSeverity;
import com.zoho.za.ueba.server.i18n.UEBAI18N;
import com.zoho.za.ueba.server.notification.NotificationSettings;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.json.JSONArray;
import org.json.JSONObject;

public class ManageProfileHandler {
	/**
	 * Resource-bundle key, not the subject text itself. It is resolved through the request's
	 * bundle both for the new-profile form and as the fallback subject when a profile has no mail
	 * row.
	 */
	private static final String DEFAULT_MAIL_SUBJECT = "ueba.alert.default_mail_subject";
	
	/**
	 * Builds one page of the profile table. Profile rows come from the database, filtered by
	 * ownership and an optional name search. Each row is then decorated with localized labels and
	 * its alert count for the time window. Any exception is logged and an empty or partly built
	 * object is returned, so callers never see the failure.
	 */
	static JSONObject getAlertProfileTableData(long startTime, long endTime, JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq) {
		JSONObject tableData = new JSONObject();
		try {
			ADSResourceBundle rb = cReq.getRb();
			String tableviewid = "AlertProfilesTable";
			
			// Prepares the table input for this view id before the sort and paging keys below are
			// read from tableInputParams and tableNavigate.
			EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
			
			String sortcolumn = tableInputParams.get("sortColumn").toString();
			String sortorder = tableInputParams.get("sortOrder").toString();
			int start = Integer.parseInt(tableNavigate.get("start").toString());
			int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
			
			JSONObject searchdata = tableInputParams.getJSONObject("searchData");
			String searchColumn = null;
			Object searchValue = null;
			// Only the first key of searchData is used as the search column. With an empty object,
			// searchColumn and searchValue stay null and alertProfileListQuery adds no search
			// filter.
			Iterator keys = searchdata.keys();
			if (keys.hasNext()) {
				searchColumn = keys.next().toString();
				searchValue = searchdata.get(searchColumn);
			}
			
			// Fetched once for the whole page and keyed by profile id, so each row below needs
			// only a map lookup instead of its own Elasticsearch request.
			Map<Long, Object> alertsCount = profilesAlertsCount(startTime, endTime);
			SelectQuery query = alertProfileListQuery(searchColumn, searchValue, sortcolumn, sortorder, start, range, cReq.languageSuffix(), cReq.getUserId());
			List<Map<String, Object>> profilesList = new ArrayList<>();
			DBRetriever.executeQueryCV(query, profilesList);
			
			for (Map<String, Object> profile : profilesList) {
				// An empty description is shown as "-" so the cell is not blank.
				if (profile.get("DESCRIPTION").equals("")) {
					profile.put("DESCRIPTION", "-");
				}
				
				// The alert-action column only shows the email label or "-", driven by the stored
				// IS_ALERT_ACTION_CONFIGURED flag. Mail is the only action this handler saves.
				profile.put("ALERT_ACTIONS", ((boolean)profile.get("IS_ALERT_ACTION_CONFIGURED")) ? rb.getString("ueba.common.email") : "-");
				// Profiles that raised no alerts in the window have no bucket in the aggregation,
				// so they default to 0.
				profile.put("NO_OF_ALERT", alertsCount.getOrDefault(profile.get("ALERT_PROFILE_ID"), 0));
				// Replaces the stored severity number and profile type number with their localized
				// names. These maps then carry display text, not the raw values.
				profile.put("SEVERITY", rb.getString(AlertSeverity.getSeverity((int) profile.get("SEVERITY")).getNameKey()));
				profile.put("ALERT_PROFILE_TYPE", rb.getString(AlertProfileTypes.getProfileType((Integer) profile.get("ALERT_PROFILE_TYPE")).getTypeStrKey()));
			}
			
			// The count is taken from the same query, so it honours the same deletion, ownership
			// and search filters as the page rows.
			tableNavigate.put("totalcount", DBUtil.countofQuery(query));
			// ALERT_PROFILE_ID is passed as the row key, so the table identifies rows by profile
			// id. Enable, disable and delete take these ids.
			tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, profilesList, tableInputParams, tableNavigate, "ALERT_PROFILE_ID", null, cReq);
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableData;
	}
	
	/**
	 * Builds the list query. Deleted profiles are excluded, non-administrators see only profiles
	 * whose USER_ID is their own, and paging is applied through a Range. For example, from 0 and
	 * size 10 gives the first ten rows.
	 */
	private static SelectQuery alertProfileListQuery(String searchColumn, Object searchValue, String sortColumn, String sortOrder, int from, int size, String languageSuffix, Long userId) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfile"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_NAME"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "DESCRIPTION"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "SEVERITY"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_TYPE"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "IS_ALERT_ACTION_CONFIGURED"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "IS_ENABLED"));
		Criteria criteria = new Criteria(Column.getColumn("UEBAAlertProfile", "IS_DELETED"), false, QueryConstants.EQUAL);
		if(!UEBATechnicianHandler.isAdministrator()) {
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAAlertProfile", "USER_ID"), userId, QueryConstants.EQUAL));
		}
		// Only a search on ALERT_PROFILE_NAME is applied, against the language-suffixed column, so
		// users search the name in their own locale. A search on any other column is ignored.
		if (searchColumn != null && searchColumn.equalsIgnoreCase("ALERT_PROFILE_NAME")) {
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAAlertProfile", searchColumn+languageSuffix), searchValue, QueryConstants.CONTAINS, false));
		}
		query.setCriteria(criteria);
		// A name sort also uses the suffixed column. Any other sort column is used exactly as the
		// client sent it. The order is ascending only when sortOrder equals "ASC" ignoring case;
		// any other value sorts descending.
		if (sortColumn != null) {
			if (sortColumn.equalsIgnoreCase("ALERT_PROFILE_NAME")) {
				query.addSortColumn(new SortColumn(Column.getColumn("UEBAAlertProfile", sortColumn+languageSuffix), sortOrder.equalsIgnoreCase("ASC")));
			}
			else {
				query.addSortColumn(new SortColumn(Column.getColumn("UEBAAlertProfile", sortColumn), sortOrder.equalsIgnoreCase("ASC")));
			}
		}
		query.setRange(new Range(from, size));
		return query;
	}
	
	
	/**
	 * Counts alerts per profile within [startTime, endTime] using a terms aggregation on
	 * ALERT_PROFILE_ID over every index matching ueba_alerts_*. Setting the size to 0 returns no
	 * documents, only the buckets. Integer.MAX_VALUE as the bucket limit keeps any profile from
	 * being cut off. When there are no hits, the map stays empty.
	 */
	private static Map<Long, Object> profilesAlertsCount(long startTime, long endTime) {
		Map<Long, Object> alertsCount = new HashMap<>();
		ESRetriever retriever = new ESRetriever("ueba_alerts_*");
		BoolQueryBuilder query = new BoolQueryBuilder();
		query.must(ESQueryUtil.getRangeQueryBuilder("ALERT_GENERATED_TIME", startTime, endTime));
		retriever.setQuery(query);
		retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("profile_based_alerts", "ALERT_PROFILE_ID", Integer.MAX_VALUE, "count", "DESC"));
		retriever.setSize(0);
		retriever.executeWithRetry();
		if(retriever.getTotalHits() > 0) {
			Aggregations aggregations = retriever.getAggregations();
			Terms termsAgg = aggregations.get("profile_based_alerts");
			for(Terms.Bucket entry : termsAgg.getBuckets()) {
			    // Bucket keys are read as strings and parsed to long so they match the Long
			    // profile ids used as map keys in getAlertProfileTableData. For example, key "12"
			    // with 4 documents becomes 12L -> 4.
			    long key = Long.parseLong(entry.getKeyAsString());
			    long docCount = entry.getDocCount();
			    alertsCount.put(key, docCount);
			}
		}
		return alertsCount;
	}
	
	/**
	 * Collects the static data the profile form needs. This covers whether a mail server is set up
	 * and which content format to use, the default subject and body, the risk cards to choose
	 * from, the macros for each profile type, and the relational and logical operator options for
	 * report filters. On an exception the error is logged and the parts built so far are returned.
	 */
	static JSONObject alertProfileFormData(ClientRequest cReq) {
		JSONObject formData = new JSONObject();
		try {
			JSONObject mail = new JSONObject();
			mail.put("isMailConfigured", NotificationSettings.getInstance().isMailServerConfigured());
			mail.put("isHtmlFormat", ProductConstants.isHtmlFormat);
			mail.put("defaultMailContent", ManageProfileUtil.defaultMailContent(cReq.getRb()));
			mail.put("defaultMailSubject", cReq.getRb().getString(DEFAULT_MAIL_SUBJECT));
			formData.put("mailData", mail);
			
			formData.put("riskCards", RiskHandler.topCardsDropDown(cReq));
			formData.put("profileBasedMacrosData", alertProfileMacrosData(cReq));
			
			JSONObject filterData = new JSONObject();
			Map<Integer, List<HashMap<String, Object>>> relationalOperatorsList = ActionConstants.getRelationalOperations(cReq.getRb());
			List<HashMap<String, Object>> logicalOperationsList = ActionConstants.getLogicalOperaions(cReq.getRb());
			filterData.put("relOpOptions", JSONUtil.mapToJSONObject(relationalOperatorsList));
			filterData.put("logOpOptions", JSONUtil.listToJSONArray(logicalOperationsList));
			formData.put("filterData", filterData);
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return formData;
	}
	
	
	/**
	 * Rejects a profile whose name already exists for the request's language suffix. The rejection
	 * returns status false and an i18n key in errMsg for the client to translate. Otherwise the
	 * status comes from saveProfile. Errors are logged and rethrown so the caller can report the
	 * failure.
	 */
	static JSONObject saveAlertProfile(JSONObject profileData, ClientRequest cReq) throws Exception {
		JSONObject returnObject = new JSONObject();
		try {
			if (ManageProfileUtil.isProfileNameExist(profileData.getString("alertProfileName"), cReq.languageSuffix())) {
				returnObject.put("status", false);
				returnObject.put("errMsg", "ueba.alert.profile_name_exist");
			}
			else {
				returnObject.put("status", saveProfile(profileData, cReq));
			}
			
			return returnObject;
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			throw e;
		}
	}
	
	/**
	 * Assembles every row of a new profile in one WritableDataObject and writes it with a single
	 * DataAccess.add. Child rows take ALERT_PROFILE_ID, and filter and mail map rows take
	 * FILTER_ID and NOTIFICATION_ID, from rows that have not been saved yet. That makes them
	 * depend on being added in this same data object. It returns true only after the add succeeds;
	 * on any error it logs and rethrows.
	 */
	private static boolean saveProfile(JSONObject profileData, ClientRequest cReq) throws Exception {
		try {
			List<String> profileNames = UEBAI18N.getLocaleColumnsList("ALERT_PROFILE_NAME");
			DataObject dobj = new WritableDataObject();
			Row proileRow = new Row("UEBAAlertProfile");
			/*Putting the same profile name for normal and locale columns. For supporting localization*/
			for (String profileName : profileNames) {
				proileRow.set(profileName, profileData.getString("alertProfileName").trim());
			}
			proileRow.set("DESCRIPTION", profileData.getString("description"));
			proileRow.set("SEVERITY", profileData.getInt("severity"));
			proileRow.set("ALERT_PROFILE_TYPE", profileData.getInt("alertProfileType"));
			proileRow.set("ALERT_MESSAGE", profileData.getString("alertMessage"));
			// Business-hours configuration is stored as 0 when isBusinessConf is false.
			// alertProfileData reads 0 back as "not configured", so a real configuration value
			// must not be 0.
			proileRow.set("BUSSINESSHOURS_CONF", profileData.getBoolean("isBusinessConf") ? profileData.getInt("businessHoursConf") : 0);
			proileRow.set("IS_ALERT_ACTION_CONFIGURED", profileData.getBoolean("isAlertActionConf"));
			// New profiles from this path are always marked custom and enabled, owned by the
			// session user, and stamped with the current time.
			proileRow.set("IS_CUSTOM_PROFILE", true);
			proileRow.set("IS_ENABLED", true);
			proileRow.set("USER_ID", cReq.getSessionAttribute("USER_ID"));
			proileRow.set("LOCALE", UEBAI18N.getLocaleString(cReq.getLocale()));
			proileRow.set("CREATION_TIME", System.currentTimeMillis());
			dobj.addRow(proileRow);
			
			Integer profileType = profileData.getInt("alertProfileType");
			
			// Selected users are mapped for every profile type, but selected entities only for
			// non-card profiles. For a card profile, entitiesList is never read.
			JSONArray usersList = profileData.getJSONArray("usersList");
			for (int i = 0; i < usersList.length(); i++) {
				Row entityMapRow = new Row("UEBAAlertProfileEntityMap");
				entityMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
				entityMapRow.set("ENTITY_ID", usersList.getInt(i));
				dobj.addRow(entityMapRow);

			}
			if (!profileType.equals(AlertProfileTypes.CARD.getType())) {
				JSONArray entitiesList = profileData.getJSONArray("entitiesList");
				for (int i = 0; i < entitiesList.length(); i++) {
					Row entityMapRow = new Row("UEBAAlertProfileEntityMap");
					entityMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
					entityMapRow.set("ENTITY_ID", entitiesList.getInt(i));
					dobj.addRow(entityMapRow);

				}
			}
			
			JSONArray entityTypeList = profileData.getJSONArray("entityTypeList");
			for (int i = 0; i < entityTypeList.length(); i++) {
				// For card profiles only entity type 0 is kept. That is the type getEntityText
				// labels with the all-users key, and the same value that alertProfileData uses to
				// pick out users. Any other selected type is skipped.
				if (profileType.equals(AlertProfileTypes.CARD.getType()) && entityTypeList.getInt(i) != 0) {
					continue;
				}
				Row entityTypeMapRow = new Row("UEBAAlertProfileEntityTypeMap");
				entityTypeMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
				entityTypeMapRow.set("ENTITY_TYPE", entityTypeList.getInt(i));
				dobj.addRow(entityTypeMapRow);
			}
			
			// A report profile stores which report it uses and its filter list. A card profile
			// stores the card and its risk threshold. Other types store neither.
			if (profileType.equals(AlertProfileTypes.REPORT.getType())) {
				Row reportMapRow = new Row("UEBAAlertProfileReportMap");
				reportMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
				reportMapRow.set("UEBA_REPORT_ID", profileData.getLong("selectedReportID"));
				dobj.addRow(reportMapRow);
				
				JSONArray filterList = profileData.getJSONArray("filterList");
				for(int i=0; i < filterList.length(); i++) {
					JSONObject filter = filterList.getJSONObject(i);
					
					Row filterRow = new Row("UEBAFilterDetails");
					// opt is used so a filter without logicalOp stores null instead of throwing.
					// relationalOp, columnId and searchValue are required and throw if missing.
					filterRow.set("LOGICAL_OPERATOR", filter.opt("logicalOp"));
					filterRow.set("RELATIONAL_OPERATOR", filter.getInt("relationalOp"));
					filterRow.set("COLUMN_ID", filter.getLong("columnId"));
					filterRow.set("VALUE", filter.get("searchValue"));
					// PRIORITY keeps the order in which filters were submitted, starting at 1.
					// Three filters get 1, 2 and 3.
					filterRow.set("PRIORITY", i+1);
					dobj.addRow(filterRow);
					
					Row filterMapRow = new Row("UEBAAlertProfileFilterMap");
					filterMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
					filterMapRow.set("FILTER_ID", filterRow.get("FILTER_ID"));
					dobj.addRow(filterMapRow);
				}
			}
			else if (profileType.equals(AlertProfileTypes.CARD.getType())) {
				Row cardMapRow = new Row("UEBAAlertProfileCardMap");
				cardMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
				cardMapRow.set("CARD_ID", profileData.getLong("cardId"));
				cardMapRow.set("THRESHOLD_SCORE", profileData.getLong("thresholdRiskscore"));
				// The card threshold is always compared with greater-or-equal, so the submitted
				// thresholdRiskscore acts as a minimum.
				cardMapRow.set("RELATIONAL_OPERATOR", QueryConstants.GREATER_EQUAL);
				dobj.addRow(cardMapRow);
			}
			
			boolean isThresholdConf = profileData.getBoolean("isThresholdConf");
			// Thresholds apply only to non-card profiles. The interval arrives in minutes and is
			// stored in milliseconds: 5 becomes 5 * 60000 = 300000.
			if (!profileType.equals(AlertProfileTypes.CARD.getType()) && isThresholdConf) {
				Row thresholdRow = new Row("UEBAAlertProfileThreshold");
				thresholdRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
				thresholdRow.set("THRESHOLD_COUNT", profileData.get("thresholdCount"));
				thresholdRow.set("TIME_INTERVAL", profileData.getInt("thresholdInterval")*(60*1000L));
				dobj.addRow(thresholdRow);

			}
			boolean isAlertActionConf = profileData.getBoolean("isAlertActionConf");
			// When an alert action is configured, both the HTML and the plain mail content are
			// stored. alertProfileData later returns one of them according to
			// ProductConstants.isHtmlFormat.
			if (isAlertActionConf) {
				JSONObject mail = profileData.getJSONObject("mail");
				Row mailRow = new Row("UEBAMailNotificationDetails");
				mailRow.set("MAIL_ID", mail.getString("to"));
				mailRow.set("MAIL_SUBJECT", mail.getString("subject"));
				mailRow.set("MAIL_CONTENT", mail.getString("mailContent"));
				mailRow.set("MAIL_CONTENT_PLAIN", mail.getString("mailContentPlain")); 
				dobj.addRow(mailRow);
				
				Row mailMapRow = new Row("UEBAAlertProfileMailNotiMap");
				mailMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
				mailMapRow.set("NOTIFICATION_ID", mailRow.get("NOTIFICATION_ID"));
				dobj.addRow(mailMapRow);
			}
			
			DataAccess.add(dobj);

			return true;
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			throw e;
		}
	}
	
	/**
	 * Updates a profile in place. It loads the profile and all its child rows with
	 * alertProfileQuery, changes them inside that one data object, and persists everything with a
	 * single update call. The profile name, owner and enabled flag are never changed here. The
	 * deleteRows, getRow and updateRow calls below only see rows that alertProfileQuery fetched.
	 */
	static boolean updateAlertProfile(JSONObject profileData, ClientRequest cReq) throws Exception {
		try {
			Long profileId = profileData.getLong("alertProfileId");
			DataObject dobj = CommonUtil.getPersistence().get(alertProfileQuery(profileId));
			Row proileRow = dobj.getRow("UEBAAlertProfile");
			
			// The stored description is resolved through the bundle before comparing, and it is
			// overwritten only when the resolved text differs from the submitted one. Resubmitting
			// the displayed text unchanged therefore keeps the stored value as-is.
			if (!cReq.getRb().getString((String)proileRow.get("DESCRIPTION")).equals(profileData.getString("description"))) {
				proileRow.set("DESCRIPTION", profileData.getString("description"));
			}
			proileRow.set("SEVERITY", profileData.getInt("severity"));
			proileRow.set("ALERT_PROFILE_TYPE", profileData.getInt("alertProfileType"));
			proileRow.set("ALERT_MESSAGE", profileData.getString("alertMessage"));
			proileRow.set("BUSSINESSHOURS_CONF", profileData.getBoolean("isBusinessConf") ? profileData.getInt("businessHoursConf") : 0);
			proileRow.set("IS_ALERT_ACTION_CONFIGURED", profileData.getBoolean("isAlertActionConf"));
			dobj.updateRow(proileRow);
			
			Integer profileType = profileData.getInt("alertProfileType");
			
			// Entity mappings are replaced rather than diffed. All rows for this profile are
			// removed from the data object, then rebuilt from the submitted lists with the same
			// card-type rules as saveProfile.
			dobj.deleteRows("UEBAAlertProfileEntityMap", new Criteria(Column.getColumn("UEBAAlertProfileEntityMap", "ALERT_PROFILE_ID"), profileId, QueryConstants.EQUAL));
			JSONArray usersList = profileData.getJSONArray("usersList");
			for (int i = 0; i < usersList.length(); i++) {
				Row entityMapRow = new Row("UEBAAlertProfileEntityMap");
				entityMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
				entityMapRow.set("ENTITY_ID", usersList.getInt(i));
				dobj.addRow(entityMapRow);

			}
			if (!profileType.equals(AlertProfileTypes.CARD.getType())) {
				JSONArray entitiesList = profileData.getJSONArray("entitiesList");
				for (int i = 0; i < entitiesList.length(); i++) {
					Row entityMapRow = new Row("UEBAAlertProfileEntityMap");
					entityMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
					entityMapRow.set("ENTITY_ID", entitiesList.getInt(i));
					dobj.addRow(entityMapRow);

				}
			}
			
			// Entity-type mappings are replaced the same way. A card profile again keeps only type
			// 0.
			dobj.deleteRows("UEBAAlertProfileEntityTypeMap", new Criteria(Column.getColumn("UEBAAlertProfileEntityTypeMap", "ALERT_PROFILE_ID"), profileId, QueryConstants.EQUAL));
			JSONArray entityTypeList = profileData.getJSONArray("entityTypeList");
			for (int i = 0; i < entityTypeList.length(); i++) {
				if (profileType.equals(AlertProfileTypes.CARD.getType()) && entityTypeList.getInt(i) != 0) {
					continue;
				}
				Row entityTypeMapRow = new Row("UEBAAlertProfileEntityTypeMap");
				entityTypeMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
				entityTypeMapRow.set("ENTITY_TYPE", entityTypeList.getInt(i));
				dobj.addRow(entityTypeMapRow);
			}
			
			// The report mapping is upserted: it is updated if the profile already has one and
			// added otherwise.
			if (profileType.equals(AlertProfileTypes.REPORT.getType())) {
				Row reportMapRow = dobj.getRow("UEBAAlertProfileReportMap");
				if (reportMapRow == null) {
					reportMapRow = new Row("UEBAAlertProfileReportMap");
					reportMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
					reportMapRow.set("UEBA_REPORT_ID", profileData.getLong("selectedReportID"));
					dobj.addRow(reportMapRow);
				}
				else {
					reportMapRow.set("UEBA_REPORT_ID", profileData.getLong("selectedReportID"));
					dobj.updateRow(reportMapRow);
				}
				
				// The old filter ids are read from the existing filter map rows before any new
				// ones are added below. This way only the previous filters' detail rows are
				// deleted and the new ones survive.
				Iterator itr = dobj.getRows("UEBAAlertProfileFilterMap"); 
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					dobj.deleteRowsIgnoreFK("UEBAFilterDetails", new Criteria(Column.getColumn("UEBAFilterDetails", "FILTER_ID"), row.get("FILTER_ID"), QueryConstants.EQUAL));
				}
				
				JSONArray filterList = profileData.getJSONArray("filterList");
				for(int i=0; i < filterList.length(); i++) {
					JSONObject filter = filterList.getJSONObject(i);
					
					Row filterRow = new Row("UEBAFilterDetails");
					filterRow.set("LOGICAL_OPERATOR", filter.opt("logicalOp"));
					filterRow.set("RELATIONAL_OPERATOR", filter.getInt("relationalOp"));
					filterRow.set("COLUMN_ID", filter.getLong("columnId"));
					filterRow.set("VALUE", filter.get("searchValue"));
					filterRow.set("PRIORITY", i+1);
					dobj.addRow(filterRow);
					
					Row filterMapRow = new Row("UEBAAlertProfileFilterMap");
					filterMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
					filterMapRow.set("FILTER_ID", filterRow.get("FILTER_ID"));
					dobj.addRow(filterMapRow);
				}
			}
			else if (profileType.equals(AlertProfileTypes.CARD.getType())) {
				// The card mapping is upserted as well. isNewCardMap records whether the row had
				// to be created, so the same field settings can end in either addRow or updateRow.
				Row cardMapRow = dobj.getRow("UEBAAlertProfileCardMap");
				boolean isNewCardMap = cardMapRow == null;
				if (isNewCardMap) {
					cardMapRow = new Row("UEBAAlertProfileCardMap");
					cardMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
				}
				cardMapRow.set("CARD_ID", profileData.getLong("cardId"));
				cardMapRow.set("THRESHOLD_SCORE", profileData.getLong("thresholdRiskscore"));
				cardMapRow.set("RELATIONAL_OPERATOR", QueryConstants.GREATER_EQUAL);
				if (isNewCardMap) {
					dobj.addRow(cardMapRow);
				}
				else {
					dobj.updateRow(cardMapRow);
				}
			}
			
			boolean isThresholdConf = profileData.getBoolean("isThresholdConf");
			if (!profileType.equals(AlertProfileTypes.CARD.getType()) && isThresholdConf) {
				// The threshold row is upserted for non-card profiles with a threshold, using the
				// same minute-to-millisecond conversion as saveProfile. In every other case, any
				// existing threshold row is deleted.
				Row thresholdRow = dobj.getRow("UEBAAlertProfileThreshold");
				if (thresholdRow == null) {
					thresholdRow = new Row("UEBAAlertProfileThreshold");
					thresholdRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
					thresholdRow.set("THRESHOLD_COUNT", profileData.get("thresholdCount"));
					thresholdRow.set("TIME_INTERVAL", profileData.getInt("thresholdInterval")*(60*1000L));
					dobj.addRow(thresholdRow);
				}
				else {
					thresholdRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
					thresholdRow.set("THRESHOLD_COUNT", profileData.get("thresholdCount"));
					thresholdRow.set("TIME_INTERVAL", profileData.getInt("thresholdInterval")*(60*1000L));
					dobj.updateRow(thresholdRow);
				}

			}
			else {
				dobj.deleteRows("UEBAAlertProfileThreshold", new Criteria(Column.getColumn("UEBAAlertProfileThreshold", "ALERT_PROFILE_ID"), profileId, QueryConstants.EQUAL));
			}
			
			boolean isAlertActionConf = profileData.getBoolean("isAlertActionConf");
			// The mail notification is upserted while an alert action is configured. A new details
			// row also gets a new map row linking it to the profile. When the action is switched
			// off, the details row found through the existing map row is deleted.
			if (isAlertActionConf) {
				JSONObject mail = profileData.getJSONObject("mail");
				Row mailRow = dobj.getRow("UEBAMailNotificationDetails");
				if (mailRow == null) {
					mailRow = new Row("UEBAMailNotificationDetails");
					mailRow.set("MAIL_ID", mail.getString("to"));
					mailRow.set("MAIL_SUBJECT", mail.getString("subject"));
					mailRow.set("MAIL_CONTENT", mail.getString("mailContent"));
					mailRow.set("MAIL_CONTENT_PLAIN", mail.getString("mailContentPlain")); 
					dobj.addRow(mailRow);
					
					Row mailMapRow = new Row("UEBAAlertProfileMailNotiMap");
					mailMapRow.set("ALERT_PROFILE_ID", proileRow.get("ALERT_PROFILE_ID"));
					mailMapRow.set("NOTIFICATION_ID", mailRow.get("NOTIFICATION_ID"));
					dobj.addRow(mailMapRow);
				}
				else {
					mailRow.set("MAIL_ID", mail.getString("to"));
					mailRow.set("MAIL_SUBJECT", mail.getString("subject"));
					mailRow.set("MAIL_CONTENT", mail.getString("mailContent"));
					mailRow.set("MAIL_CONTENT_PLAIN", mail.getString("mailContentPlain"));
					dobj.updateRow(mailRow);
				}
			}
			else { 
				Row row = dobj.getRow("UEBAAlertProfileMailNotiMap");
				if (row != null) {
					dobj.deleteRows("UEBAMailNotificationDetails", new Criteria(Column.getColumn("UEBAMailNotificationDetails", "NOTIFICATION_ID"), row.get("NOTIFICATION_ID"), QueryConstants.EQUAL));
				}
			}
			
			CommonUtil.getPersistence().update(dobj);
			return true;
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			throw e;
		}
	}
	
	
	/**
	 * Reads one profile into the same JSON keys that the form submits to saveAlertProfile and
	 * updateAlertProfile, so the result can be edited and sent back. On an exception the error is
	 * logged and the keys filled so far are returned.
	 */
	static JSONObject alertProfileData(Long profileId, ClientRequest cReq) {
		JSONObject profileData = new JSONObject();
		try {
			DataObject dobj = CommonUtil.getPersistence().get(alertProfileQuery(profileId));
			
			Row profileRow = dobj.getRow("UEBAAlertProfile");
			
			profileData.put("alertProfileId", profileRow.get("ALERT_PROFILE_ID"));
			profileData.put("alertProfileNameSource", profileRow.get("ALERT_PROFILE_NAME"));
			// Both names are returned: the base ALERT_PROFILE_NAME column as the source, and the
			// request's language-suffixed column as the displayed name.
			profileData.put("alertProfileName", profileRow.get("ALERT_PROFILE_NAME"+cReq.languageSuffix()));
			profileData.put("description", cReq.getRb().getString(profileRow.get("DESCRIPTION").toString()));
			profileData.put("severity", profileRow.get("SEVERITY"));
			profileData.put("alertProfileType", profileRow.get("ALERT_PROFILE_TYPE"));
			profileData.put("alertMessage", profileRow.get("ALERT_MESSAGE"));
			profileData.put("businessHoursConf", profileRow.get("BUSSINESSHOURS_CONF"));
			// isBusinessConf is derived from the stored value, with 0 meaning not configured. This
			// matches the 0 that saveProfile stores when business hours are off.
			profileData.put("isBusinessConf", profileData.getInt("businessHoursConf") == 0 ? false : true);
			profileData.put("isAlertActionConf", profileRow.get("IS_ALERT_ACTION_CONFIGURED"));
			profileData.put("entityTypeList", getProfileEntityGroups(dobj.getRows("UEBAAlertProfileEntityTypeMap")));
			// Users and other entities come from the entity rows that alertProfileQuery joined
			// through the entity map. They are split by ENTITY_TYPE 0 versus any other value,
			// which rebuilds the usersList and entitiesList the form sent.
			profileData.put("usersList", getProfileEntityList(dobj.getRows("UEBAUniqueEntitiesTable", new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_TYPE"), 0, QueryConstants.EQUAL))));
			profileData.put("entitiesList", getProfileEntityList(dobj.getRows("UEBAUniqueEntitiesTable", new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_TYPE"), 0, QueryConstants.NOT_EQUAL))));
			profileData.put("selectedEntityText", getEntityText(profileData.getJSONArray("entityTypeList"), profileData.getJSONArray("usersList"), profileData.getJSONArray("entitiesList"), cReq.getRb()));
			
			// For report profiles this expects a report map row to exist, and it resolves the
			// report's name through the bundle for display. Filters are returned in the order the
			// data object yields them.
			if (profileData.getInt("alertProfileType") == AlertProfileTypes.REPORT.getType()) {
				Row row = dobj.getRow("UEBAAlertProfileReportMap");
				profileData.put("selectedReportID", row.get("UEBA_REPORT_ID"));
				profileData.put("selectSourceDataText", cReq.getRb().getString(ReportUtil.getReportNameFromId(profileData.getLong("selectedReportID"))));
				
				Iterator iter = dobj.getRows("UEBAFilterDetails");
				JSONArray filterList = new JSONArray();
				while(iter.hasNext()) {
					row = (Row) iter.next();
					JSONObject filterObject = new JSONObject();
					filterObject.put("logicalOp", row.get("LOGICAL_OPERATOR"));
					filterObject.put("relationalOp", row.get("RELATIONAL_OPERATOR"));
					filterObject.put("columnId", row.get("COLUMN_ID"));
					filterObject.put("searchValue", row.get("VALUE"));
					
					filterList.put(filterObject);
				}
				profileData.put("filterList", filterList);
			}
			else if (profileData.getInt("alertProfileType") == AlertProfileTypes.CARD.getType()) {
				// For card profiles the card fields are added only if a card map row exists.
				// Otherwise the keys are simply absent.
				Row row = dobj.getRow("UEBAAlertProfileCardMap");
				if (row != null) {
					profileData.put("cardId", row.get("CARD_ID"));
					profileData.put("thresholdRiskscore", row.get("THRESHOLD_SCORE"));
				}
			}
			
			Row row = dobj.getRow("UEBAAlertProfileThreshold");
			if (row == null) {
				profileData.put("isThresholdConf", false);
			}
			else {
				profileData.put("isThresholdConf", true);
				profileData.put("thresholdCount", row.get("THRESHOLD_COUNT"));
				// The stored interval is converted back to minutes: 300000 / 60000 = 5.
				profileData.put("thresholdInterval", ((int) row.get("TIME_INTERVAL"))/(60*1000L));
			}
			
			row = dobj.getRow("UEBAMailNotificationDetails");
			JSONObject mail = new JSONObject();
			// Without a mail row the form gets an empty recipient with the default subject and
			// body. With one, the body is the HTML or plain variant according to
			// ProductConstants.isHtmlFormat.
			if (row == null) {
				mail.put("to", "");
				mail.put("subject", cReq.getRb().getString(DEFAULT_MAIL_SUBJECT));
				mail.put("mailContent", ManageProfileUtil.defaultMailContent(cReq.getRb()));
			}
			else {
				mail.put("to", row.get("MAIL_ID"));
				mail.put("subject", row.get("MAIL_SUBJECT"));
				mail.put("mailContent", ProductConstants.isHtmlFormat ? row.get("MAIL_CONTENT") : row.get("MAIL_CONTENT_PLAIN"));
			}
			profileData.put("mail", mail);
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return profileData;
		
	}
	
	/**
	 * Sets IS_ENABLED to the given status for every listed profile id with one UPDATE using IN. It
	 * returns true on success; on failure it logs and rethrows.
	 */
	static boolean enableDisableAlertProfile(JSONArray profileIds, boolean status) throws Exception {
		try {
			UpdateQuery query = new UpdateQueryImpl("UEBAAlertProfile");
			query.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"), JSONUtil.JSONArrayToList(profileIds).toArray(), QueryConstants.IN));
			query.setUpdateColumn("IS_ENABLED", status);
			CommonUtil.getPersistence().update(query);
			return true;
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			throw e;
		}
	}
	
	/**
	 * Deletes a profile's child data and soft-deletes the profile by setting IS_DELETED, which
	 * alertProfileListQuery filters out. Filter details and mail details have no profile column,
	 * so they are found by joining through their map tables. Those two deletes therefore run
	 * first, while the map rows still link them to the profiles.
	 */
	static boolean deleteAlertProfile(JSONArray profileIds) throws Exception {
		try {
			Object[] profilesArray = JSONUtil.JSONArrayToList(profileIds).toArray();
			DeleteQuery filterTableDeletequery = new DeleteQueryImpl("UEBAFilterDetails");
			filterTableDeletequery.addJoin(new Join("UEBAFilterDetails", "UEBAAlertProfileFilterMap", new String[]{"FILTER_ID"},new String[]{"FILTER_ID"}, Join.LEFT_JOIN));
			filterTableDeletequery.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileFilterMap", "ALERT_PROFILE_ID"), profilesArray, QueryConstants.IN));
			CommonUtil.getPersistence().delete(filterTableDeletequery);
			
			DeleteQuery mailTableDeletequery = new DeleteQueryImpl("UEBAMailNotificationDetails");
			mailTableDeletequery.addJoin(new Join("UEBAMailNotificationDetails", "UEBAAlertProfileMailNotiMap", new String[]{"NOTIFICATION_ID"},new String[]{"NOTIFICATION_ID"}, Join.LEFT_JOIN));
			mailTableDeletequery.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileMailNotiMap", "ALERT_PROFILE_ID"), profilesArray, QueryConstants.IN));
			CommonUtil.getPersistence().delete(mailTableDeletequery);
			
			DeleteQuery entityMapTableDeleteQuery = new DeleteQueryImpl("UEBAAlertProfileEntityMap");
			entityMapTableDeleteQuery.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileEntityMap", "ALERT_PROFILE_ID"), profilesArray, QueryConstants.IN));
			CommonUtil.getPersistence().delete(entityMapTableDeleteQuery);
			
			DeleteQuery entityTypeMapTableDeleteQuery = new DeleteQueryImpl("UEBAAlertProfileEntityTypeMap");
			entityTypeMapTableDeleteQuery.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileEntityTypeMap", "ALERT_PROFILE_ID"), profilesArray, QueryConstants.IN));
			CommonUtil.getPersistence().delete(entityTypeMapTableDeleteQuery);
			
			DeleteQuery reportMapTableDeleteQuery = new DeleteQueryImpl("UEBAAlertProfileReportMap");
			reportMapTableDeleteQuery.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileReportMap", "ALERT_PROFILE_ID"), profilesArray, QueryConstants.IN));
			CommonUtil.getPersistence().delete(reportMapTableDeleteQuery);
			
			DeleteQuery cardMapTableDeleteQuery = new DeleteQueryImpl("UEBAAlertProfileCardMap");
			cardMapTableDeleteQuery.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileCardMap", "ALERT_PROFILE_ID"), profilesArray, QueryConstants.IN));
			CommonUtil.getPersistence().delete(cardMapTableDeleteQuery);
			
			DeleteQuery thresholdTableDeleteQuery = new DeleteQueryImpl("UEBAAlertProfileThreshold");
			thresholdTableDeleteQuery.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileThreshold", "ALERT_PROFILE_ID"), profilesArray, QueryConstants.IN));
			CommonUtil.getPersistence().delete(thresholdTableDeleteQuery);
			
			// The profile row itself is kept and only flagged. This runs last, after every child
			// delete has succeeded, because an exception in an earlier step skips it.
			UpdateQuery query = new UpdateQueryImpl("UEBAAlertProfile");
			query.setUpdateColumn("IS_DELETED", true);
			query.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"), profilesArray, QueryConstants.IN));
			CommonUtil.getPersistence().update(query);
			return true;
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			throw e;
		}
	}
	
	/**
	 * Feeds the user picker in the profile form. It returns one page of the distribution table for
	 * the overall anomaly card, spanning time 0 to now, plus the full list of users for selection.
	 * On an exception the error is logged and a partial object is returned.
	 */
	static JSONObject entitySelectUserTableData(JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq) {
		JSONObject returnObject = new JSONObject();
		try {
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			JSONObject hostTableColumns = DashboardUsersHandler.hostTableandColumns();
			String tableviewid = "EntitySelectUserTable";
			returnObject.put("tableData", DashboardUtil.distributionTableData((Table) hostTableColumns.get("table"), (List<Column>) hostTableColumns.get("columnsList"), cardId, new int[] {0}, 8, "0-100", 0L, System.currentTimeMillis(), false, false, tableviewid, tableInputParams, tableNavigate, cReq));
			returnObject.put("allUsers", EntitiesUtil.getEntitiesList(new int[] {0}, 8));
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnObject;
	}
	
	/**
	 * Same as entitySelectUserTableData, but the table and columns come from
	 * DashboardEntitiesHandler and the full list is returned under allEntities.
	 */
	static JSONObject entitySelectHostTableData(JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq) {
		JSONObject returnObject = new JSONObject();
		try {
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			JSONObject hostTableColumns = DashboardEntitiesHandler.hostTableandColumns();
			String tableviewid = "EntitySelectHostTable";
			returnObject.put("tableData", DashboardUtil.distributionTableData((Table) hostTableColumns.get("table"), (List<Column>) hostTableColumns.get("columnsList"), cardId, new int[] {0}, 9, "0-100", 0L, System.currentTimeMillis(), false, false, tableviewid, tableInputParams, tableNavigate, cReq));
			returnObject.put("allEntities", EntitiesUtil.getEntitiesList(new int[] {0}, 9));
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnObject;
	}
	
	/**
	 * Lists the macros the form can insert for each profile type, keyed by the type number as a
	 * string. Each type gets three arrays: alert message, mail subject and mail content macros.
	 * Every macro has id MACRO_NAME and a localized value from DISPLAY_NAME.
	 */
	static JSONObject alertProfileMacrosData(ClientRequest cReq) {
		JSONObject macrosData = new JSONObject();
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAMacrosMapping"));
		query.addSelectColumn(Column.getColumn("UEBAMacrosMapping", "MAP_ID"));
		query.addSelectColumn(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"));
		query.addSelectColumn(Column.getColumn("UEBAMacrosMapping", "MACRO_ID"));
		query.addSelectColumn(Column.getColumn("UEBAMacros", "MACRO_ID"));
		query.addSelectColumn(Column.getColumn("UEBAMacros", "MACRO_NAME"));
		query.addSelectColumn(Column.getColumn("UEBAMacros", "DISPLAY_NAME"));
		query.addJoin(new Join("UEBAMacrosMapping", "UEBAMacros", new String[]{"MACRO_ID"},new String[]{"MACRO_ID"}, Join.LEFT_JOIN));
		// All mapping rows are fetched once, sorted by group and then PRIORITY. The per-type loop
		// below filters this data object in memory instead of running a query per group.
		query.addSortColumn(new SortColumn(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("UEBAMacrosMapping", "PRIORITY"), true));
		try {
			ADSResourceBundle rb = cReq.getRb();
			DataObject dobj = CommonUtil.getPersistence().get(query);
			List<AlertProfileTypes> types = AlertProfileTypes.getTypes();
			for (AlertProfileTypes type : types) {
				JSONObject macros = new JSONObject();
				JSONArray macroArray = new JSONArray();
				// The three groups for a type come from AlertMacroGroups. Each group's mapping
				// rows are then looked up in UEBAMacros by MACRO_ID within the same data object.
				Criteria crit = new Criteria(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"), AlertMacroGroups.getAlertMsgMacroGroup(type).getId(), QueryConstants.EQUAL);
				Iterator iter = dobj.getRows("UEBAMacrosMapping", crit);
				while(iter.hasNext()) {
					Row mapRow = (Row) iter.next();
					crit = new Criteria(Column.getColumn("UEBAMacros", "MACRO_ID"), mapRow.get("MACRO_ID"), QueryConstants.EQUAL);
					Row macroRow = dobj.getRow("UEBAMacros", crit);
					JSONObject macro = new JSONObject();
					macro.put("id", macroRow.get("MACRO_NAME"));
					macro.put("value", rb.getString(macroRow.get("DISPLAY_NAME").toString()));
					macroArray.put(macro);
				}
				macros.put("alertMsgMacros", macroArray);
				
				macroArray = new JSONArray();
				crit = new Criteria(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"), AlertMacroGroups.getMailSubjectMacroGroup(type).getId(), QueryConstants.EQUAL);
				iter = dobj.getRows("UEBAMacrosMapping", crit);
				while(iter.hasNext()) {
					Row mapRow = (Row) iter.next();
					crit = new Criteria(Column.getColumn("UEBAMacros", "MACRO_ID"), mapRow.get("MACRO_ID"), QueryConstants.EQUAL);
					Row macroRow = dobj.getRow("UEBAMacros", crit);
					JSONObject macro = new JSONObject();
					macro.put("id", macroRow.get("MACRO_NAME"));
					macro.put("value", rb.getString(macroRow.get("DISPLAY_NAME").toString()));
					macroArray.put(macro);
				}
				macros.put("mailSubjectMacros", macroArray);
				
				macroArray = new JSONArray();
				crit = new Criteria(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"), AlertMacroGroups.getMailContentMacroGroup(type).getId(), QueryConstants.EQUAL);
				iter = dobj.getRows("UEBAMacrosMapping", crit);
				while(iter.hasNext()) {
					Row mapRow = (Row) iter.next();
					crit = new Criteria(Column.getColumn("UEBAMacros", "MACRO_ID"), mapRow.get("MACRO_ID"), QueryConstants.EQUAL);
					Row macroRow = dobj.getRow("UEBAMacros", crit);
					JSONObject macro = new JSONObject();
					macro.put("id", macroRow.get("MACRO_NAME"));
					macro.put("value", rb.getString(macroRow.get("DISPLAY_NAME").toString()));
					macroArray.put(macro);
				}
				macros.put("mailMsgMacros", macroArray);
				
				macrosData.put(String.valueOf(type.getType()), macros);
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return macrosData;
	}
	
	/**
	 * Selects one profile and all its child tables, using left joins so a profile lacking any
	 * child row is still returned. updateAlertProfile and alertProfileData both rely on every
	 * child table being in the result. A table dropped from this query would appear empty to both
	 * methods.
	 */
	private static SelectQuery alertProfileQuery(Long profileId) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfile"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "*"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfileEntityMap", "*"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfileEntityTypeMap", "*"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfileReportMap", "*"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfileCardMap", "*"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfileThreshold", "*"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfileMailNotiMap", "*"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfileFilterMap", "*"));
		query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "*"));
		query.addSelectColumn(Column.getColumn("UEBAMailNotificationDetails", "*"));
		query.addSelectColumn(Column.getColumn("UEBAFilterDetails", "*"));
		String[] profileIdStr = {"ALERT_PROFILE_ID"};
		query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileEntityMap", profileIdStr,profileIdStr, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileEntityTypeMap", profileIdStr,profileIdStr, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileReportMap", profileIdStr,profileIdStr, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileCardMap", profileIdStr,profileIdStr, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileThreshold", profileIdStr,profileIdStr, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileMailNotiMap", profileIdStr,profileIdStr, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileFilterMap", profileIdStr,profileIdStr, Join.LEFT_JOIN));
		// Entity rows are joined through the entity map and detail rows through their map tables,
		// so only entities, mail details and filter details linked to this profile are loaded.
		query.addJoin(new Join("UEBAAlertProfileEntityMap", "UEBAUniqueEntitiesTable", new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAAlertProfileMailNotiMap", "UEBAMailNotificationDetails", new String[]{"NOTIFICATION_ID"},new String[]{"NOTIFICATION_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("UEBAAlertProfileFilterMap", "UEBAFilterDetails", new String[]{"FILTER_ID"},new String[]{"FILTER_ID"}, Join.LEFT_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"), profileId, QueryConstants.EQUAL));
		return query;
	}
	
	/**
	 * Collects ENTITY_ID from each row, in iteration order. It returns an empty array when there
	 * are none.
	 */
	private static JSONArray getProfileEntityList(Iterator entityMapRows) {
		JSONArray entityList = new JSONArray();
		while (entityMapRows.hasNext()) {
			Row entityRow = (Row) entityMapRows.next();
			entityList.put(entityRow.get("ENTITY_ID"));
		}
		return entityList;
	}
	
	/**
	 * Collects ENTITY_TYPE from each entity-type map row into an array, in iteration order.
	 */
	private static JSONArray getProfileEntityGroups(Iterator entityTypeMapRows) {
		JSONArray entityGroups = new JSONArray();
		while (entityTypeMapRows.hasNext()) {
			Row entityTypeRow = (Row) entityTypeMapRows.next();
			entityGroups.put(entityTypeRow.get("ENTITY_TYPE"));
		}
		return entityGroups;
	}
	
	
	/**
	 * Builds the comma-separated selection summary shown on the form. It holds one all-users or
	 * all-hosts label per entity type, with 0 meaning users and any other value hosts, followed by
	 * the names of the selected users and entities. Each part has its own error handling, so a
	 * failure in one still returns the text from the other.
	 */
	private static String getEntityText(JSONArray entityTypeList, JSONArray usersList, JSONArray entitesList, ADSResourceBundle rb) {
		StringBuilder text = new StringBuilder();
		try {
			for (int i = 0; i < entityTypeList.length(); i++) {
				if (entityTypeList.getInt(i) == 0) {
					text.append(rb.getString("ueba.alert.all_users"));
				}
				else {
					text.append(rb.getString("ueba.alert.all_hosts"));
				}
				text.append(", ");
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		Connection connection = null;
		DataSet dataset = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
			// Users and entities are matched with two IN criteria joined by OR, so one query
			// returns names for both lists.
			Criteria crit = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), JSONUtil.JSONArrayToList(usersList).toArray(), QueryConstants.IN);
			crit = crit.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), JSONUtil.JSONArrayToList(entitesList).toArray(), QueryConstants.IN));
			query.setCriteria(crit);
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataset.next()) {
				text.append(dataset.getAsString(1));
				text.append(", ");
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally {
			// The data set and connection are closed in finally so they are released even when the
			// query fails.
			DBUtil.closeDataSetAndConnection(dataset, connection);
			
		}
		// Every item is followed by ", ", so cutting at the last comma drops the trailing
		// separator. For example, "All users, alice, " becomes "All users, alice". If nothing was
		// appended there is no comma and the empty text is returned as-is.
		return text.lastIndexOf(",") < 0 ? text.toString() : text.substring(0, text.lastIndexOf(","));
	}
	
	/**
	 * Reassigns every profile whose USER_ID is in the list with one UPDATE using IN. Errors are
	 * logged and not rethrown, so callers get no signal of failure.
	 */
	public static void mapProfilesToDefaultAdmin(List<Long> userId) {
		//Map alert profiles of the given users to the default admin
		try{
			UpdateQuery query = new UpdateQueryImpl("UEBAAlertProfile");
			query.setUpdateColumn("USER_ID", 1L);
			query.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfile", "USER_ID"), userId.toArray(), QueryConstants.IN));
			CommonUtil.getPersistence().update(query);
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
