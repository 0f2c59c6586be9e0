/*
 * Reads report categories and their sub-category groups from persistence and turns them into JSON
 * for the reports UI. Both queries share one category filter, CUSTOM_REPORT_VISIBLE against 1 or
 * CATEGORY against the adap_reports key, so a group is listed only when its category passes that
 * filter too. On any failure the exception is logged and a fallback is returned: an empty array
 * for categories, null for groups.
 */
package com.zoho.za.ueba.client.api.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.common.util.JSONUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportQueryUtil 
{
    private ReportQueryUtil () {}
    
    public static JSONArray getReportCategories () {
        try {
            SelectQuery query  = new SelectQueryImpl(Table.getTable("CategoryTable"));
            query.addSelectColumn(Column.getColumn("CategoryTable", "*"));
            // The OR makes the category keyed ueba.category.adap_reports pass even when its
            // CUSTOM_REPORT_VISIBLE value does not match 1.
            Criteria crit = new Criteria(Column.getColumn("CategoryTable", "CUSTOM_REPORT_VISIBLE"), 1, 0);
            crit =  crit.or(new Criteria (Column.getColumn("CategoryTable", "CATEGORY"), "ueba.category.adap_reports", 0));
            query.setCriteria(crit);
            query.addSortColumn(new SortColumn("CategoryTable", "PRIORITY", true));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            return JSONUtil.getTableDataAsJSON(dObj, "CategoryTable");
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return new JSONArray();
    }
    
    public static JSONObject getReportSubCategoryGroups () {
        try {
            SelectQuery query  = new SelectQueryImpl(Table.getTable("SubCategoryGroup"));
            query.addSelectColumn(Column.getColumn("SubCategoryGroup", "*"));
            // The inner join is needed because the criteria below test CategoryTable columns, and
            // it drops groups whose CATEGORY_ID has no category row.
            query.addJoin(new Join("SubCategoryGroup", "CategoryTable", 
                            new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn("CategoryTable", "CUSTOM_REPORT_VISIBLE"), 1, 0);
            crit =  crit.or(new Criteria (Column.getColumn("CategoryTable", "CATEGORY"), "ueba.category.adap_reports", 0));
            query.setCriteria(crit);
            // Sorting by CATEGORY_ID and then GROUP_ID keeps each category's groups together and
            // in a stable order.
            query.addSortColumn(new SortColumn("SubCategoryGroup", "CATEGORY_ID", true));
            query.addSortColumn(new SortColumn("SubCategoryGroup", "GROUP_ID", true));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            return JSONUtil.getTableDataAsJSON(dObj, "SubCategoryGroup", "GROUP_ID");
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        // Unlike getReportCategories, failure here yields null, so callers must check for null
        // before reading the result.
        return null;
    }
}
