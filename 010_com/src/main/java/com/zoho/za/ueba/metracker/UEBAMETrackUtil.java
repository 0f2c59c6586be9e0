/*
 * Reads usage figures from the product database and returns them as JSON: entity counts by type,
 * model counts by algorithm and encoding, audit event counts, scheduled report titles, the models
 * behind each custom report, risk score update rows and alert profile counts. Each method builds a
 * SelectQuery, runs it on a connection from RelationalAPI, walks the DataSet once and closes both
 * through DBUtil in a finally block. customReportDetails calls PreTempTable once and then filters
 * that list with check for each report row. Failures while running a query are logged and the
 * method returns whatever JSON it had built, often empty.
 */
package com.zoho.za.ueba.metracker;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileTypes;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static query helpers and no state, so the methods can be called in any order.
 */
public class UEBAMETrackUtil {

	/**
	 * Counts undeleted rows of UEBAUniqueEntitiesTable per ENTITY_TYPE: the group with type 0
	 * becomes UsersCount and every other type is added into EntitiesCount. For example, groups
	 * (type 0, 5), (type 1, 3) and (type 2, 4) give UsersCount 5 and EntitiesCount 7.
	 */
	public static JSONObject UsersEntitiesCount() {
		JSONObject UsersEntites = new JSONObject();
		Long UsersCount = 0L;
		Long EntitiesCount = 0L;
		SelectQuery query = null;
		Connection connection = null;
		DataSet dataset = null;
		try {
			query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
			Column countCol = Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_TYPE").count();
			countCol.setColumnAlias("ENTITY_TYPE_COUNT");
			query.addSelectColumn(countCol);
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_TYPE"));
			// Filters on IS_DELETED against false, so the count covers only rows not flagged as
			// deleted.
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "IS_DELETED"),
					false,
					0);
			query.setCriteria(criteria);
			List<Column> grupbyList = new ArrayList<Column>();
			grupbyList.add(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_TYPE"));
			GroupByClause gbc = new GroupByClause(grupbyList);
			query.setGroupByClause(gbc);
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(query, connection);
				// The loop ends at the end of the data or at the first group whose count is null;
				// a null DataSet leaves both totals at 0.
				while (dataset != null && dataset.next() && dataset.getValue("ENTITY_TYPE_COUNT") != null) {
					if(dataset.getAsLong("ENTITY_TYPE").equals(0L)) {
						// Index 1 reads the first selected column, the count, just as
						// alertProfileDetails reads the second selected column with index 2.
						UsersCount= dataset.getAsLong(1);
					}
					else {
					
					EntitiesCount =EntitiesCount+dataset.getAsLong(1);
					}
				}
				// Both keys are written only after the loop finishes, so a failure while reading
				// rows returns an object with no keys at all.
				UsersEntites.put("UsersCount", UsersCount);
				UsersEntites.put("EntitiesCount", EntitiesCount);

			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));

			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}		
			} catch (Exception e) {
			LogWriter.EXCEPTION.severe(e.getMessage());
		}		

		return UsersEntites;
	}

	/**
	 * Joins InnerModelTable to ModelTable on BASE_MODEL_ID and counts inner models for each
	 * ALGORITHM_ID and ENCODING_SCHEME_ID pair. Pair (1, 1) is reported as Time, pair (1, 3) as
	 * Volume and any group with algorithm 2 as Pattern; groups with other pairs are read and
	 * dropped.
	 */
	public static JSONObject TimeCountPattern() {
		JSONObject timeCountPattern = new JSONObject();
		SelectQuery query = null;
		Connection connection = null;
		DataSet dataset = null;
		try {
			query = new SelectQueryImpl(Table.getTable("InnerModelTable"));
			query.addSelectColumn(Column.getColumn("ModelTable", "ALGORITHM_ID"));
			query.addSelectColumn(Column.getColumn("ModelTable", "ENCODING_SCHEME_ID"));
			Column countColumn = Column.getColumn("InnerModelTable", "UNIQUE_ID").count();
			countColumn.setColumnAlias("INNER_MODEL_COUNT");
			query.addSelectColumn(countColumn);
			Join join = new Join("InnerModelTable", "ModelTable", new String[] { "BASE_MODEL_ID" },
					new String[] { "BASE_MODEL_ID" }, 2);
			query.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn("ModelTable", "ALGORITHM_ID"), 0, 1);
			query.setCriteria(criteria);
			List<Column> list = new ArrayList<Column>();
			list.add(Column.getColumn("ModelTable", "ALGORITHM_ID"));
			list.add(Column.getColumn("ModelTable", "ENCODING_SCHEME_ID"));
			GroupByClause group = new GroupByClause(list);

			query.setGroupByClause(group);
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(query, connection);
				// Each total starts at 0, so a kind with no matching group is still written with
				// 0.
				Long time = 0L, count = 0L, pattern = 0L;
				while (dataset != null && dataset.next() && dataset.getValue("INNER_MODEL_COUNT") != null) {
					if (dataset.getAsLong("ALGORITHM_ID").equals(1L) && dataset.getAsLong("ENCODING_SCHEME_ID").equals(1L)) {
						// The count is assigned, not added, so if several groups match one branch
						// the last group read wins.
						time = (dataset.getAsLong("INNER_MODEL_COUNT"));
					} else if (dataset.getAsLong("ALGORITHM_ID").equals(1L)&& dataset.getAsLong("ENCODING_SCHEME_ID").equals(3L)) {
						count = (dataset.getAsLong("INNER_MODEL_COUNT"));
					} else if (dataset.getAsLong("ALGORITHM_ID").equals(2L)) {
						pattern = (dataset.getAsLong("INNER_MODEL_COUNT"));
					}
				}
				timeCountPattern.put("Time", time);
				timeCountPattern.put("Volume", count);
				timeCountPattern.put("Pattern", pattern);
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}		
			} catch (Exception e) {
			LogWriter.EXCEPTION.severe(e.getMessage());
		}
			
		return timeCountPattern;

	}

	/**
	 * Counts TechnicianAudit rows per AUDIT_EVENT and stores each count as a string under the
	 * event's localized text.
	 */
	public static JSONObject AuditEventCount() {
		JSONObject auditEventCount = new JSONObject();
		Connection connection = null;
		DataSet dataset = null;
		SelectQuery query = null;
		try {

			Table technicianAudit = Table.getTable("TechnicianAudit");
			query = new SelectQueryImpl(technicianAudit);
			Column funColumn = Column.getColumn(technicianAudit.getTableAlias(), "AUDIT_EVENT").count();
			funColumn.setColumnAlias("AUDIT_EVENT_COUNT");

			query.addSelectColumn(funColumn);
			query.addSelectColumn(Column.getColumn(technicianAudit.getTableAlias(), "AUDIT_EVENT"));
			List<Column> grupbyList = new ArrayList<Column>();
			grupbyList.add(Column.getColumn("TechnicianAudit", "AUDIT_EVENT"));
			GroupByClause gbc = new GroupByClause(grupbyList);
			query.addSortColumn(new SortColumn(Column.getColumn(technicianAudit.getTableAlias(), "AUDIT_EVENT"), true));
			query.setGroupByClause(gbc);

			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(query, connection);
				// Each AUDIT_EVENT value is used as a key into this bundle;
				// java.util.ResourceBundle.getString throws when the key is missing, which ends
				// the loop and returns the events read so far.
				ResourceBundle rb = UEBAI18N.getInstance().getBundle();
				while (dataset != null && dataset.next()) {
					// Two events whose localized texts are equal share one JSON key, so the later
					// count replaces the earlier one.
					auditEventCount.put(rb.getString(dataset.getAsString("AUDIT_EVENT")),
							dataset.getAsString("AUDIT_EVENT_COUNT"));
				}

			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}		
			} catch (Exception e) {
			LogWriter.EXCEPTION.severe(e.getMessage());
		}
			
		return auditEventCount;

	}

	/**
	 * Lists the titles of reports that appear in UEBASchedulesReportsMapping, each localized with
	 * the given bundle and wrapped as a one-key object under ScheduledReports.
	 */
	public static JSONArray UEBAReportsTitle(ADSResourceBundle rb) {
		JSONArray scheduledReport = new JSONArray();
		Connection connection = null;
		DataSet dataset = null;
		SelectQuery query = null;
		try {
			query = new SelectQueryImpl(Table.getTable("UEBASchedulesReportsMapping"));
			// Applies distinct to the report id so that a report used by several schedules is
			// selected once.
			query.addSelectColumn(Column.getColumn("UEBASchedulesReportsMapping", "UEBA_REPORT_ID").distinct());			
			query.addSelectColumn(Column.getColumn("UEBAReports", "TITLE"));			
			query.addJoin(new Join("UEBASchedulesReportsMapping","UEBAReports",new String[] {"UEBA_REPORT_ID"},new String[] {"UEBA_REPORT_ID"},2));
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(query, connection);

				JSONObject report;
				while (dataset != null && dataset.next()) {
					report = new JSONObject();
					report.put("ScheduledReports", rb.getString(dataset.getAsString("TITLE")));
						scheduledReport.put(report);
				
				}

			} catch (Exception ex) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}		
			} catch (Exception e) {
			LogWriter.EXCEPTION.severe(e.getMessage());
		}
			
		return scheduledReport;
	}

	
	/**
	 * Builds one entry per custom report: a display name and an ml array holding one object with
	 * the Time, Count and Pattern feature lists found for that report. PreTempTable runs first and
	 * its result is scanned by check three times per report. Building the query happens outside
	 * the try block, so only failures while running it are logged.
	 */
	public static JSONArray customReportDetails(ADSResourceBundle rb) {
		JSONArray ret=PreTempTable();
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACustomReports"));
		query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_NAME"));
		query.addSelectColumn(Column.getColumn("UEBACustomReports", "UEBA_REPORT_ID"));
		query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_NAME"));
		// Rows come back sorted on REPORT_SOURCE_ID, so the output array follows that order.
		query.addSortColumn(new SortColumn(Column.getColumn("UEBACustomReports", "REPORT_SOURCE_ID"), true), 0);
		Join innerjoin = new Join("UEBACustomReports", "UEBAReports", new String[] { "REPORT_SOURCE_ID" },	new String[] { "UEBA_REPORT_ID" }, 1);
		Join join = new Join("UEBAReports", "SubCategoryGroup", new String[] { "REPORT_CATEGORY_ID" },	new String[] { "GROUP_ID" }, 1);
		query.addJoin(innerjoin);
		query.addJoin(join);
		DataSet dataSet = null;
		Connection connection = null;
		JSONArray details = new JSONArray();
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			String reportName;
			while (dataSet != null && dataSet.next()) {
				String groupName=dataSet.getAsString("GROUP_NAME");
				 // The name joins two localized strings with " - ": the report name key and
				 // GROUP_NAME with ".group_name" appended, so a group named logon looks up
				 // logon.group_name. A null GROUP_NAME fails here and stops the loop, leaving only
				 // the reports already added.
				 reportName=rb.getString(dataSet.getAsString("UEBA_REPORT_NAME")).concat(" - ").concat(rb.getString(groupName.concat(".group_name")));
				JSONArray array = new JSONArray();
				// Each check call scans the whole PreTempTable list, so this loop costs three full
				// scans per report row.
				JSONArray timeArray=check("Time",ret,dataSet.getAsLong("UEBA_REPORT_ID"));
				JSONArray countArray=check("Count",ret,dataSet.getAsLong("UEBA_REPORT_ID"));
				JSONArray patternArray=check("Pattern",ret,dataSet.getAsLong("UEBA_REPORT_ID"));
				JSONObject jsonObject=new JSONObject();
				jsonObject.put("Time", timeArray);
				jsonObject.put("Count", countArray);
				jsonObject.put("Pattern", patternArray);
				array.put(jsonObject);
				JSONObject json=new JSONObject();
				json.put("ReportName", reportName);
				json.put("ml",array);
				details.put(json);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);

		}
		
		return details;
	}
	
	/**
	 * Collects, for one report id and one view name, an object mapping PRIORITY_ID as text to
	 * FEATURE_LIST from every matching entry of ret. The view name matches without regard to case,
	 * and entries with an empty or absent FEATURE_LIST are skipped.
	 */
	public static JSONArray check(String viewName, JSONArray ret, Long id) {
        JSONArray array=new JSONArray();
		try {
        for(int i=0;i<ret.length();i++) {
        	JSONObject object=ret.getJSONObject(i);
        	// The cast depends on PreTempTable storing the id with getAsLong; if that id was null,
        	// org.json's put leaves the key out, get throws, and the array built up to that point
        	// is returned.
        	Long reportId=(Long) object.get("UEBA_REPORT_ID");
      	if(reportId.equals(id) && object.getString("viewName").equalsIgnoreCase(viewName)) {
        		JSONObject jsonObject=new JSONObject();
        		if(!object.optString("FEATURE_LIST").isEmpty()) {
        			// optString returns an empty string when PRIORITY_ID is absent, so such
        			// entries are keyed by the empty string.
        			jsonObject.put(object.optString("PRIORITY_ID"), object.getString("FEATURE_LIST"));
        			array.put(jsonObject);
        		} 	
        	}
        	
        }
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return array;
	}
	
	/**
	 * Joins UEBACustomReports through UEBACVConfig and UEBACVBaseModelMapping to modeltable and
	 * records, for each joined row, the report id, a view name, the feature list and the priority.
	 * It opens and closes its own connection, separate from the one used by customReportDetails.
	 */
	public static JSONArray PreTempTable() {
		JSONArray ret=new JSONArray();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("UEBACustomReports"));
		sql.addSelectColumn(Column.getColumn("UEBACustomReports", "UEBA_REPORT_ID"));
		sql.addSelectColumn(Column.getColumn("UEBACVConfig", "CV_NAME"));
		sql.addSelectColumn(Column.getColumn("UEBACVBaseModelMapping", "BASE_MODEL_ID"));
		sql.addSelectColumn(Column.getColumn("modeltable", "PRIORITY_ID"));
		sql.addSelectColumn(Column.getColumn("modeltable", "ALGORITHM_ID"));
		sql.addSelectColumn(Column.getColumn("modeltable", "ENCODING_SCHEME_ID"));
		sql.addSelectColumn(Column.getColumn("modeltable", "FEATURE_LIST"));
		Join joinConfig =new Join("UEBACustomReports", "UEBACVConfig", new String[] {"UEBA_REPORT_ID"},new String[] {"UEBA_REPORT_ID"}, 1);
		Join joinBaseModel =new Join("UEBACVConfig", "UEBACVBaseModelMapping", new String[] {"CV_ID"},new String[] {"CV_ID"}, 1);
		Join joinmodel=new Join("UEBACVBaseModelMapping","modeltable", new String[] {"BASE_MODEL_ID"},new String[] {"BASE_MODEL_ID"}, 1);
		sql.addJoin(joinConfig);
		sql.addJoin(joinBaseModel);
		sql.addJoin(joinmodel);		
		DataSet dataSet=null;
		Connection connection=null;
		String viewName="";
		try {
			connection =RelationalAPI.getInstance().getConnection();
			dataSet=RelationalAPI.getInstance().executeQuery(sql, connection);
			while(dataSet !=null && dataSet.next()) {
				// Algorithm 1 with encoding 3 is Count and algorithm 1 with encoding 1 is Time;
				// every other pair falls to Pattern, a wider rule than in TimeCountPattern, where
				// only algorithm 2 counts as Pattern.
				if(dataSet.getAsLong("ALGORITHM_ID").equals(1L) &&  dataSet.getAsLong("ENCODING_SCHEME_ID").equals(3L)) {//count
					viewName="Count";
				}
				else if(dataSet.getAsLong("ALGORITHM_ID").equals(1L) &&  dataSet.getAsLong("ENCODING_SCHEME_ID").equals(1L)) {//time
					viewName="Time";
				}
				else {//pattern
					viewName="Pattern";
				}
				// Since one of the three branches always runs, viewName is set again for each row
				// and never carries over from the previous one.
				JSONObject object=new JSONObject();
				object.put("UEBA_REPORT_ID", dataSet.getAsLong("UEBA_REPORT_ID"));
				object.put("viewName", viewName);
				object.put("FEATURE_LIST", dataSet.getAsString("FEATURE_LIST"));
				object.put("PRIORITY_ID", dataSet.getAsLong("PRIORITY_ID"));
				ret.put(object);
			}
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}  finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}		
		return ret;
	}
	
	/**
	 * Returns every RSCUpdateInfo row as an object with UPDATED_TIME formatted by
	 * DateTimeUtil.formatDate and CARDS_COUNT as a number; the query sets no sort, so rows keep
	 * the order the database gives.
	 */
	public static JSONArray riskScoreCustomizationUpdation() {
		SelectQuery query=new SelectQueryImpl(Table.getTable("RSCUpdateInfo"));
		query.addSelectColumn(Column.getColumn("RSCUpdateInfo", "UPDATED_TIME"));
		query.addSelectColumn(Column.getColumn("RSCUpdateInfo", "CARDS_COUNT"));
		DataSet dataset=null;
		Connection connection=null;
		JSONArray ret=new JSONArray();
		try {
			connection=RelationalAPI.getInstance().getConnection();
			dataset=RelationalAPI.getInstance().executeQuery(query,connection);
			
			while(dataset !=null && dataset.next()) {
				String time = DateTimeUtil.formatDate(dataset.getAsLong("UPDATED_TIME"));	
				JSONObject object=new JSONObject();
				object.put("UPDATED_TIME", time);
				object.put("CARDS_COUNT", dataset.getAsLong("CARDS_COUNT"));
				ret.put(object);
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}  finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return ret;
	}
	
	/**
	 * Counts alert profiles by type and, for report and card profiles, per localized report or
	 * card name. The profile is joined to both its report map and its card map, so counts are per
	 * joined row, not per distinct profile: a profile mapped to two reports adds 2 to Total and to
	 * Report.
	 */
	static JSONObject alertProfileDetails(ADSResourceBundle rb) {
		JSONObject object = new JSONObject();
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfile"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_TYPE"));
		query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_NAME"));
		query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_NAME"));
		query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"));
		String[] profileIdStr = { "ALERT_PROFILE_ID" };
		query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileReportMap", profileIdStr, profileIdStr,
				1));
		query.addJoin(new Join("UEBAAlertProfileReportMap", "UEBAReports", new String[] { "UEBA_REPORT_ID" },
				new String[] { "UEBA_REPORT_ID" }, 1));
		query.addJoin(new Join("UEBAReports", "SubCategoryGroup", new String[] { "REPORT_CATEGORY_ID" },
				new String[] { "GROUP_ID" }, 1));
		query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileCardMap", profileIdStr, profileIdStr,
				1));
		query.addJoin(new Join("UEBAAlertProfileCardMap", "UEBACardCatalog", new String[] { "CARD_ID" },
				new String[] { "CARD_ID" }, 1));

		DataSet dataset = null;
		Connection connection = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			String reportName, cardName;

			int totalProfileCount = 0, entityProfileCnt = 0, reportProfileCnt = 0, cardProfileCnt = 0;
			int profileType;
			JSONObject reportProfiles = new JSONObject();
			JSONObject cardProfiles = new JSONObject();
			while (dataset != null && dataset.next()) {
				// The stored type is matched against enum ordinals, so the numbers in
				// ALERT_PROFILE_TYPE must follow the declaration order of AlertProfileTypes; a
				// type matching none of the three branches adds only to Total.
				profileType = Integer.parseInt(dataset.getAsString(2));
				if (profileType == AlertProfileTypes.ENTITY.ordinal()) {
					entityProfileCnt++;
				} else if (profileType == AlertProfileTypes.REPORT.ordinal()) {
					// The group key here ends in .group_report_name, not the .group_name suffix
					// used by customReportDetails.
					reportName = rb.getString(dataset.getAsString(3)).concat(" - ")
							.concat(rb.getString(dataset.getAsString(4).concat(".group_report_name")));
					// optInt returns 0 for a name not yet present, so the first row for a name
					// stores 1 and each later row adds one.
					reportProfiles.put(reportName, reportProfiles.optInt(reportName) + 1);
					reportProfileCnt++;
				} else if (profileType == AlertProfileTypes.CARD.ordinal()) {
					cardName = rb.getString(dataset.getAsString(5));
					cardProfiles.put(cardName, cardProfiles.optInt(cardName) + 1);
					cardProfileCnt++;
				}
				totalProfileCount++;
			}
			// All keys are written after the loop, so any failure during the query or the loop
			// returns an empty object.
			object.put("Total", totalProfileCount);
			object.put("Entity", entityProfileCnt);
			object.put("Report", reportProfileCnt);
			object.put("Card", cardProfileCnt);
			object.put("Report details", reportProfiles);
			object.put("Card details", cardProfiles);

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);

		}

		return object;
	}
}
