/*
 * Serves a report's custom views: it reads report and view settings, builds the tab JSON the UI
 * shows, and stores each view's column order and visibility in UEBACVColumns, with
 * UEBAReportColumnsReRev holding the report-wide columns and their defaults. getReportCVIdArray
 * yields maps with cvID, name and criteriaType, which getReportTabDetails turns into tab objects
 * that getReportTableRangeList fills with paging choices. updateColumnList and setToDefaultColumn
 * write column settings, while checkShowAllColFlag and checkDefaultFlag read them back.
 * getReportDetailsEmber, getReportCVIdArray, setToDefaultColumn and updateColumnList log and
 * swallow exceptions; the tab and flag methods pass them to the caller.
 */
package com.zoho.za.ueba.client.api.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UEBACustomViewAPI {

	private static volatile UEBACustomViewAPI instance = null;
	 /**
	  * Double-checked locking: the volatile field lets a thread that skips the lock still see a
	  * fully built instance. Only updateColumnList needs the instance; every other method is
	  * static.
	  */
	 public static UEBACustomViewAPI getInstance(){
	        if(instance == null){
	            synchronized (UEBACustomViewAPI.class){
	                if(instance == null){
	                    instance = new UEBACustomViewAPI();
	                }
	            }
	        }
	        return instance;
	    }

	    private UEBACustomViewAPI(){

	    }
	    
	   
    /**
     * Copies every column of the UEBAReports row for reportId into the map, then swaps
     * UEBA_REPORT_NAME and TITLE for their resource-bundle text, treating the stored values as
     * bundle keys. If no row exists, the map comes back empty.
     */
    public static Map<String, Object> getReportDetailsEmber(Long reportId, ADSResourceBundle rb) {
    	HashMap<String, Object> reportMap = new HashMap<String, Object>();

		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), reportId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("UEBAReports", criteria);
			if (dataObject.isEmpty()) {
				return reportMap;
			}
			Row row = dataObject.getRow("UEBAReports");
			List list = row.getColumns();
			for (Object column : list) {
				String columnName = (String) column;
				reportMap.put(columnName, row.get(columnName));
			}
			// A null name or title throws here; the catch below then returns the map with raw
			// column values and no translated text.
			reportMap.put("UEBA_REPORT_NAME", rb.getString(reportMap.get("UEBA_REPORT_NAME").toString()));
			reportMap.put("TITLE", rb.getString(reportMap.get("TITLE").toString()));
			return reportMap;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportMap;
	}
    
    /**
     * Returns one map per UEBACVConfig row of the report, holding cvID, the translated CV_NAME and
     * CRITERIA_TYPE as a string, ordered by ascending CV_ID. On failure it returns the rows
     * gathered so far.
     */
    public static List<HashMap<String, Object>> getReportCVIdArray(Long reportId, ADSResourceBundle rb ) {
        List<HashMap<String, Object>> countResultList = new ArrayList<HashMap<String, Object>>();
        int i=0;
		try {
			SelectQuery cvQuery = new SelectQueryImpl(Table.getTable("UEBACVConfig"));
			cvQuery.addSelectColumn(Column.getColumn("UEBACVConfig", "*"));
			Criteria cvCriteria = new Criteria(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
			cvQuery.setCriteria(cvCriteria);
			cvQuery.addSortColumn(new SortColumn(Column.getColumn("UEBACVConfig", "CV_ID"), true), 0);
			DataObject dataObj = CommonUtil.getPersistence().get(cvQuery);
			if (!dataObj.isEmpty()) {
				Iterator iterator = dataObj.getRows("UEBACVConfig");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					HashMap<String, Object> countMap = new  HashMap<String, Object>();
		            countMap.put("cvID",(Long) row.get("CV_ID"));
		            countMap.put("name",rb.getString(row.get("CV_NAME").toString()));
		            countMap.put("criteriaType",row.get("CRITERIA_TYPE").toString());
		            // i always equals the list size, so add(i, ...) appends.
		            countResultList.add(i,countMap);
		            i++;
		        }     
		    }
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return countResultList;
    }
    
    /**
     * Turns each map from getReportCVIdArray into a tab object. A map missing cvID or
     * criteriaType, or holding non-numeric text, throws out of the whole call.
     */
    public static JSONArray getReportTabDetails(List<HashMap<String, Object>> cvIdList, ADSResourceBundle rb)  throws Exception {	    
	    JSONArray tabList = new JSONArray();
	    for(HashMap<String, Object> map: cvIdList){
	    	JSONObject tab = new JSONObject();
	    	JSONObject tabInputParams = new JSONObject();
			int k;
	    	long cvId = Long.parseLong(map.get("cvID").toString());
	    	int criteriaType = Integer.parseInt(map.get("criteriaType").toString());
	    	tabInputParams.put("cvId",Long.parseLong(map.get("cvID").toString()));
			tabInputParams.put("displayName",rb.getString(map.get("name").toString()));
	    	// Tab identifiers are built from the view id; for cvId 12 they are tabId_12, #tabId_12
	    	// and tabName_12.
	    	tabInputParams.put("tabId","tabId_"+cvId);
	    	tabInputParams.put("tabIdh","#tabId_"+cvId);
	    	tabInputParams.put("tabName","tabName_"+cvId);
	    	tabInputParams.put("showAddOrRemove",true);
	    	tabInputParams.put("showAdvSearch",true);
	    	tabInputParams.put("showFilter",true);
	    	tabInputParams.put("showAdvSearchMethod","advSearchAction");
	    	tabInputParams.put("criteriaType",criteriaType);
	    	getReportTableRangeList(tabInputParams);
	    	tab.put("tabInputParams",tabInputParams);
	    	tab.put("tabReportData",new JSONObject());
	    	tab.put("tabChartData",new JSONObject());
	    	
	    	final JSONArray userServerNames = new JSONArray();
			final JSONArray userServerValues = new JSONArray();
			final String usersStr = rb.getString("ueba.reports.users");
			final String hostsStr = rb.getString("ueba.reports.hosts");
			// criteriaType picks the user/host choices: 0 gives users ("0"), 1 gives hosts ("1"),
			// and 2 gives users then hosts ("0", "1"). The two arrays stay index-aligned for the
			// loop below.
			if (criteriaType == 0) {
				userServerNames.put(usersStr);
				userServerValues.put("0");
			}
			else if (criteriaType == 1) {
				userServerNames.put(hostsStr);
				userServerValues.put("1");
			}
			else if (criteriaType == 2) {
				userServerNames.put(usersStr);
				userServerNames.put(hostsStr);
				userServerValues.put("0");
				userServerValues.put("1");
			}
			final JSONArray userServerCategories = new JSONArray();
			for (k = 0; k < userServerNames.length(); ++k) {
				final JSONObject obj = new JSONObject();
				obj.put("value", userServerNames.get(k));
				obj.put("id", userServerValues.get(k));
				userServerCategories.put(obj);
			}
			// A type of -1 gets no dropdown and a fixed selection of "2". Any other type outside 0
			// to 2 leaves the list empty, so getJSONObject(0) below throws and the exception
			// escapes the method.
			if (criteriaType == -1) {
				tab.put("selectedUserServer", "2");
			}
			else {
				tab.put("userServerInputList", userServerCategories);
				tab.put("userServerDropdown", true);
				// The default selection is the first choice, so type 2 starts on users ("0").
				tab.put("selectedUserServer", userServerCategories.getJSONObject(0).get("id"));
			}

			tabList.put(tab);
	    }
		return tabList;
	}
    
    /**
     * Does nothing if rangeList is already present, so earlier paging settings survive. Otherwise
     * it sets page size 25, start 1, and page-size choices 25, 50, 75 and 100.
     */
    public static void getReportTableRangeList(JSONObject inputParams) throws Exception {
        if (!inputParams.has("rangeList")) {
            int pagelength = 25;
            inputParams.put("rangeValue", 25);
            inputParams.put("startValue", 1);
            JSONArray rangeList = new JSONArray();
            for (int i = 1; i <= 4; i++) {
                JSONObject rangevalue = new JSONObject();
                rangevalue.put("value", pagelength * i);
                rangeList.put(rangevalue);
            }
            inputParams.put("rangeList", rangeList);
        }
    }
    
    /**
     * When ReportUtil.isUebaCvColumnsEmpty(cvId) is false, the view's own UEBACVColumns rows are
     * deleted; the flag methods then fall back to the report-level rows. Otherwise the report's
     * UEBAReportColumnsReRev rows have REPORT_VISIBLE reset from REPORT_DEFAULT_VISIBLE.
     */
    public static void setToDefaultColumn (Long cvId, Long reportId) {
    	try {
            if (!ReportUtil.getInstance().isUebaCvColumnsEmpty(cvId)) {
                // The whole UEBACVColumns table is loaded with null criteria; deleteRows then
                // removes only this view's rows, and update writes the deletion.
                DataObject delrow = CommonUtil.getPersistence().get("UEBACVColumns", (Criteria)null);
                Criteria criteria = new Criteria(Column.getColumn("UEBACVColumns", "CV_ID"), cvId, 0);
                delrow.deleteRows("UEBACVColumns", criteria);
                CommonUtil.getPersistence().update(delrow);
            }
            else {
                final Criteria c = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportId, 0);
                final DataObject dObj = CommonUtil.getPersistence().get("UEBAReportColumnsReRev", c);
                if (!dObj.isEmpty()) {
                    for (Iterator it = dObj.getRows("UEBAReportColumnsReRev", (Criteria)null); it.hasNext(); ) {
                        Row row = (Row)it.next();
                        // Parsing through toString accepts a Boolean or the text true. A null
                        // default throws and aborts the whole reset, which the catch only logs.
                        final boolean defaultVisible = Boolean.parseBoolean(row.get("REPORT_DEFAULT_VISIBLE").toString());
                        row.set("REPORT_VISIBLE", defaultVisible);
                        dObj.updateRow(row);
                    }
                }
                CommonUtil.getPersistence().update(dObj);
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Has three cases. With visibleColumns given, chosen ids are ranked first and all other report
     * columns are ranked after them, hidden. With no list and no stored rows, every report column
     * is copied as visible in report priority order. With no list but stored rows, the rows are
     * marked visible.
     */
    public boolean updateColumnList(Long cvId, Long reportId, Long[] visibleColumns, ADSResourceBundle rb) {
        try {
            boolean isAdd = false;
            Row row = null;
            Criteria criteria = new Criteria(Column.getColumn("UEBACVColumns", "CV_ID"), cvId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("UEBACVColumns", criteria);
            if (visibleColumns != null) {
                int i = 0;
                // Index i sets the rank, so array order is display order; a null slot is skipped
                // but still uses up its rank.
                while (i < visibleColumns.length) {
                    Long columnConfId = visibleColumns[i];
                    if (columnConfId != null) {
                        Criteria columnCriteria = new Criteria(Column.getColumn("UEBACVColumns", "COLUMN_ID"), columnConfId, QueryConstants.EQUAL);
                        row = dataObject.getRow("UEBACVColumns", columnCriteria);
                        if (row != null) {
                            row.set("PRIORITY_ID", i + 1);
                            row.set("REPORT_VISIBLE", true);
                            dataObject.updateRow(row);
                        }
                        else {
                            // The OR latches isAdd, because the addRow below makes dataObject
                            // non-empty for later ids. isAdd is true only when the view had no
                            // stored rows when this branch was reached.
                            isAdd = isAdd || dataObject.isEmpty();
                            row = new Row("UEBACVColumns");
                            row.set("REPORT_VISIBLE", true);
                            row.set("CV_ID", cvId);
                            row.set("COLUMN_ID", columnConfId);
                            row.set("PRIORITY_ID", i + 1);
                            dataObject.addRow(row);
                        }
                    }
                    ++i;
                }
                // columns not chosen as visible are placed after the visible ones
                int j = visibleColumns.length;
                Criteria viewCriteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
                DataObject viewDataObject = CommonUtil.getPersistence().get("UEBAReportColumnsReRev", viewCriteria);
                Iterator viewIterator = viewDataObject.getRows("UEBAReportColumnsReRev");
                while (viewIterator.hasNext()) {
                    row = (Row)viewIterator.next();
                    Long columnConfId = (Long)row.get("COLUMN_ID");
                    // One column-details lookup is made per report column, and it is used only to
                    // spot VIEW_DETAILS.
                    JSONObject columnDetails = ReportUtil.getColumnDetails(columnConfId, rb);
                    boolean visible = false;
                    // The VIEW_DETAILS column stays visible even when the caller did not choose
                    // it.
                    if (columnDetails.get("COLUMN_NAME").toString().equalsIgnoreCase("VIEW_DETAILS")) {
                        visible = true;
                    }
                    if (!isIdPresent(columnConfId, visibleColumns)) {
                        ++j;
                        Criteria columnCriteria = new Criteria(Column.getColumn("UEBACVColumns", "COLUMN_ID"), columnConfId, QueryConstants.EQUAL);
                        row = dataObject.getRow("UEBACVColumns", columnCriteria);
                        if (row != null) {
                            row.set("PRIORITY_ID", j);
                            row.set("REPORT_VISIBLE", visible);
                            dataObject.updateRow(row);
                        }
                        else {
                            row = new Row("UEBACVColumns");
                            row.set("REPORT_VISIBLE", visible);
                            row.set("CV_ID", cvId);
                            row.set("COLUMN_ID", columnConfId);
                            row.set("PRIORITY_ID", j);
                            dataObject.addRow(row);
                        }
                    }
                }
            }
            else if (dataObject.isEmpty()) {
                isAdd = true;
                // j counts from 1 in the report's PRIORITY_ID order, so the view starts as a
                // renumbered copy of the report layout.
                int j = 0;
                Criteria viewCriteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportId, QueryConstants.EQUAL);
                Table table = Table.getTable("UEBAReportColumnsReRev");
                SelectQuery query = new SelectQueryImpl(table);
                query.setCriteria(viewCriteria);
                query.addSelectColumn(Column.getColumn("UEBAReportColumnsReRev", "*"));
                query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportColumnsReRev", "PRIORITY_ID"), true));
                DataObject viewDataObject = CommonUtil.getPersistence().get(query);
                Iterator viewIterator = viewDataObject.getRows("UEBAReportColumnsReRev");
                while (viewIterator.hasNext()) {
                    ++j;
                    row = (Row)viewIterator.next();
                    Long columnConfId = (Long)row.get("COLUMN_ID");
                    row = new Row("UEBACVColumns");
                    row.set("REPORT_VISIBLE", true);
                    row.set("CV_ID", cvId);
                    row.set("COLUMN_ID", columnConfId);
                    row.set("PRIORITY_ID", j);
                    dataObject.addRow(row);
                }
            }
            else {
                dataObject.set("UEBACVColumns", "REPORT_VISIBLE", true);
            }
            // A view that had no rows is stored with add; one that already had rows is stored with
            // update, which carries both the changed and the appended rows.
            if (isAdd) {
                CommonUtil.getPersistence().add(dataObject);
            }
            else {
                CommonUtil.getPersistence().update(dataObject);
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return false;
    }

	/**
	 * Linear search. id must be non-null because it is dereferenced, while null entries in ids
	 * simply never match.
	 */
	private static boolean isIdPresent(Long id, Long[] ids) {
		for (Long columnId : ids) {
			if (id.equals(columnId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks the view's own column rows when isUebaCvColumnsEmpty(cvId) is false, and otherwise
	 * the report-wide rows. The result is true if any checked row has REPORT_VISIBLE false, and
	 * false when there are no rows.
	 */
	public static Boolean checkShowAllColFlag(Long cvId, final Long reportId) throws Exception {
        boolean showAllColFlag = false;
        String tableName;
        Criteria criteria;
        if (!ReportUtil.getInstance().isUebaCvColumnsEmpty(cvId)) {
            tableName = "UEBACVColumns";
            criteria = new Criteria(Column.getColumn("UEBACVColumns", "CV_ID"), cvId, 0);
        }
        else {
            tableName = "UEBAReportColumnsReRev";
            criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportId, 0);
        }
        final DataObject dObj = CommonUtil.getPersistence().get(tableName, criteria);
        if (!dObj.isEmpty()) {
            Row row;
            // the flag is set as soon as one hidden column is found
            for (Iterator<?> it = dObj.getRows(tableName, (Criteria)null); it.hasNext(); ) {
                row = (Row)it.next();
                // Unboxing a null REPORT_VISIBLE throws, and the exception reaches the caller.
                if (!(Boolean)row.get("REPORT_VISIBLE")) {
                    showAllColFlag = true;
                    break;
                }
            }
        }
        return showAllColFlag;
    }
    
    /**
     * Returns true if any report column's current visibility differs from REPORT_DEFAULT_VISIBLE.
     * When the view has its own rows, the current value comes from ReportUtil.isCvColumnVisible;
     * otherwise it comes from the report row itself. No rows gives false.
     */
    public static Boolean checkDefaultFlag (Long cvId, final Long reportId) throws Exception {
    	boolean defaultflag = false;
    	if (!ReportUtil.getInstance().isUebaCvColumnsEmpty(cvId)) {
            final Criteria c = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportId, 0);
            final DataObject dObj = CommonUtil.getPersistence().get("UEBAReportColumnsReRev", c);
            if (!dObj.isEmpty()) {
                Row row;
                boolean reportVisisble;
                // the flag is set as soon as one column differs from its default visibility
                for (Iterator<?> it = dObj.getRows("UEBAReportColumnsReRev", (Criteria)null); it.hasNext(); ) {
                    row = (Row)it.next();
                    // Parsing through toString accepts a COLUMN_ID held as Long or as numeric
                    // text.
                    final Long columnId = Long.parseLong(row.get("COLUMN_ID").toString());
                    reportVisisble = ReportUtil.isCvColumnVisible(cvId, columnId);
                    if (reportVisisble != Boolean.parseBoolean(row.get("REPORT_DEFAULT_VISIBLE").toString())) {
                        defaultflag = true;
                        break;
                    }
                }
            }
        }
    	else {
            final Criteria c = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"), reportId, 0);
            final DataObject dObj = CommonUtil.getPersistence().get("UEBAReportColumnsReRev", c);
            if (!dObj.isEmpty()) {
                Row row;
                for (Iterator<?> it = dObj.getRows("UEBAReportColumnsReRev", (Criteria)null); it.hasNext(); ) {
                    row = (Row)it.next();
                    // In this branch both values come from the same report row, since the view has
                    // no rows of its own.
                    if (row.get("REPORT_VISIBLE") != row.get("REPORT_DEFAULT_VISIBLE")) {
                        defaultflag = true;
                        break;
                    }
                }
            }
        }
    	return defaultflag;
    }

}
