/*
 * Builds an in-memory list of enabled reports with their module, category and subcategory group,
 * which GlobalSearchHandler searches instead of querying the database each time. The static
 * initializer fills the list when the class is first used. Calling run() later rebuilds it, and
 * getSearchReportsTempTable hands out the current array.
 */
package com.zoho.za.ueba.client.api.app;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.zoho.za.ueba.common.api.log.LogWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalSearchRunnable implements Runnable {
	/**
	 * Each entry has MODULE_ID, MODULE_NAME, CATEGORY, CATEGORY_ID, GROUP_NAME, UEBA_REPORT_NAME
	 * and UEBA_REPORT_ID, all stored as strings.
	 */
	private static JSONArray searchReportsTempTable;
	
	static {
		// Loading the class, for example through the first getSearchReportsTempTable call, runs
		// the query once so the cache exists before any search reads it.
		new GlobalSearchRunnable().run();
	}
	
	public void run() {
		createTempTable();
	}
	
	public static JSONArray getSearchReportsTempTable() {
		return searchReportsTempTable;
	}
	
	/**
	 * Joins module to category to subcategory group to report, keeps only rows where all three of
	 * category, group and report are enabled, and orders them by the report's group id through the
	 * table view manager.
	 */
	private static void createTempTable() {
		SelectQuery query= new SelectQueryImpl(Table.getTable("ModuleTable"));
		query.addSelectColumn(Column.getColumn("ModuleTable", "MODULE_ID"));
		query.addSelectColumn(Column.getColumn("ModuleTable", "NAME"));
	    query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY"));
	    query.addSelectColumn(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"));
	    query.addSelectColumn(Column.getColumn("SubCategoryGroup", "GROUP_NAME"));
	    query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_NAME"));
	    query.addSelectColumn(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"));
	    Join moduleJoin = new Join(Table.getTable("ModuleTable"), Table.getTable("CategoryTable"),
												new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, 2);
	    Join categoryJoin= new Join(Table.getTable("CategoryTable"), Table.getTable("SubCategoryGroup"),
												new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, 2);
	    Join reportJoin= new Join("SubCategoryGroup", "UEBAReports", new String[] { "GROUP_ID" },
	    										new String[] { "REPORT_CATEGORY_ID" }, 2);
	    Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "REPORT_ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL);
	    criteria =(Criteria) criteria.and(new Criteria(Column.getColumn("SubCategoryGroup", "REPORT_ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL));
	    criteria =(Criteria) criteria.and(new Criteria(Column.getColumn("UEBAReports", "REPORT_ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL));
		query.addJoin(moduleJoin);
		query.addJoin(categoryJoin);
		query.addJoin(reportJoin);
		query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), true));
        query.setRange(new Range(1, -1));
        // The field is given a new array before the query runs, so a failed query leaves it empty
        // or only partly filled.
        searchReportsTempTable = new JSONArray();
		try {
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount=model.getRowCount();
			// Values are read by position in the order the columns were added, so the fifth
			// column, GROUP_NAME, is stored under the GROUP_NAME key. Adding or reordering select
			// columns changes these indexes.
			for(int i=0;i<rowcount;i++) {
				JSONObject eachRow=new JSONObject();
				String MODULE_ID=model.getValueAt(i,0).toString();
				String MODULE_NAME=model.getValueAt(i,1).toString();
				String CATEGORY=model.getValueAt(i, 2).toString();
				String CATEGORY_ID=model.getValueAt(i, 3).toString();
				String REPORT_CATEGORY_ID = model.getValueAt(i, 4).toString();
				String UEBA_REPORT_NAME=model.getValueAt(i,5).toString();
				String UEBA_REPORT_ID=model.getValueAt(i,6).toString();
				eachRow.put("MODULE_ID", MODULE_ID);
				eachRow.put("MODULE_NAME", MODULE_NAME);
				eachRow.put("CATEGORY", CATEGORY);
				eachRow.put("CATEGORY_ID", CATEGORY_ID);
				eachRow.put("GROUP_NAME", REPORT_CATEGORY_ID);
				eachRow.put("UEBA_REPORT_NAME", UEBA_REPORT_NAME);
				eachRow.put("UEBA_REPORT_ID", UEBA_REPORT_ID);
				searchReportsTempTable.put(eachRow);
			}
					
		}catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

}
