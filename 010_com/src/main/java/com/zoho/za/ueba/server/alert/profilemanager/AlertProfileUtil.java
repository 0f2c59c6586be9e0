/*
 * Static helpers that read the report data linked to an alert profile: the base model ids behind
 * its reports, its report filters and its card settings. The two direct queries each open a
 * connection, read the results, and close the data set and connection in a finally block. A
 * failure is logged, and the helper returns whatever it had gathered, which may be an empty
 * result.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.report.ReportFilter;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

public class AlertProfileUtil {

	/**
	 * Joins the profile's report map to the reports, then each report to its CV config and that
	 * config's base model mappings, and collects BASE_MODEL_ID. The set drops duplicates when
	 * several reports share a model.
	 */
	static Set<Long> getBaseModelIds(Long profileId) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReports"));
		query.addSelectColumn(Column.getColumn("UEBACVBaseModelMapping", "BASE_MODEL_ID"));
		query.addJoin(new Join("UEBAReports", "UEBAAlertProfileReportMap", new String[] {"UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, 1));
		query.addJoin(new Join("UEBAReports", "UEBACVConfig", new String[] {"UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, 1));
		query.addJoin(new Join("UEBACVConfig", "UEBACVBaseModelMapping", new String[] {"CV_ID" }, new String[] { "CV_ID" }, 1));
		query.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileReportMap", "ALERT_PROFILE_ID"), profileId, QueryConstants.EQUAL));
		
		Connection connection = null;
		DataSet dataset = null;
		Set<Long> baseModelIds = new HashSet<>();
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query,  connection);
			while(dataset.next()) {
				// Column 1 is the only selected column, BASE_MODEL_ID.
				baseModelIds.add(dataset.getAsLong(1));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally{
			// Runs even after a failure, when the data set or connection may still be null because
			// getConnection or executeQuery threw.
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return baseModelIds;
	}
	
	/**
	 * Builds the filter query for this profile, joining each filter to its column's name and data
	 * type, and leaves reading and shaping the results to ReportFilter.
	 */
	static LinkedHashMap<Integer, HashMap<String, Object>> getfilterMap(Long profileId, String languageSuffix){
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAFilterDetails"));
		query.addSelectColumn(Column.getColumn("UEBAFilterDetails", "*"));
		query.addSelectColumn(Column.getColumn("UEBAColumns",  "COLUMN_NAME"));
		query.addSelectColumn(Column.getColumn("UEBAColumns",  "COLUMN_DATA_TYPE"));
		query.addJoin(new Join("UEBAFilterDetails", "UEBAAlertProfileFilterMap", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 1));
		query.addJoin(new Join("UEBAFilterDetails", "UEBAColumns", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 1));
		query.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileFilterMap", "ALERT_PROFILE_ID"), profileId, QueryConstants.EQUAL));
		return ReportFilter.getfilterMap(query, languageSuffix);
	}
	
	/**
	 * Reads only the first matching row, so if several cards are mapped to the profile only one is
	 * returned. With no mapping, or on error, the result is an empty JSON object.
	 */
	static JSONObject getProfileCardDetails(Long profileId) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfileCardMap"));
		query.addSelectColumn(Column.getColumn("UEBAAlertProfileCardMap", "*"));
		query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"));
		query.addJoin(new Join("UEBAAlertProfileCardMap", "UEBACardCatalog", new String[] {"CARD_ID" }, new String[] { "CARD_ID" }, 1));
		query.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfileCardMap", "ALERT_PROFILE_ID"), profileId, QueryConstants.EQUAL));
		Connection connection = null;
		DataSet dataset = null;
		JSONObject profileCardInfo = new JSONObject();
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query,  connection);
			if(dataset.next()) {
				profileCardInfo.put("CARD_ID", dataset.getValue("CARD_ID"));
				profileCardInfo.put("CARD_NAME", dataset.getValue("CARD_NAME"));
				profileCardInfo.put("THRESHOLD_SCORE", dataset.getValue("THRESHOLD_SCORE"));
				profileCardInfo.put("RELATIONAL_OPERATOR", dataset.getValue("RELATIONAL_OPERATOR"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally{
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return profileCardInfo;
	}
}
