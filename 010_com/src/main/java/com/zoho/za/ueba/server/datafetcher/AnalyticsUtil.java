/*
 * Static helpers over the QueryMapping and AnalyticsConfiguration tables and the retrain-data
 * indices. They read the last train time of a sub-category, the lowest last-analyze time across
 * enabled ML queries, and the newest event time from retrain data. They also set a time column for
 * a sub-category and load a product's analytics configuration as a map of column names to values.
 * Most readers return -1 or an empty map when nothing matches or an error was logged;
 * getLastEventTime has no catch, so its errors reach the caller.
 */
package com.zoho.za.ueba.server.datafetcher;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.SearchHit;

public class AnalyticsUtil
{
    private AnalyticsUtil()
    {
    }
    
    public static Long getLastTraintime(Long predefinedReportId)
    {
        // -1 is returned when no row matches or the lookup fails, so callers must treat -1 as
        // "unknown".
        long lasttrainTime=-1L;
        try
        {
            Criteria crit = new Criteria(Column.getColumn("QueryMapping","SUB_CATEGORY_ID"), predefinedReportId, 0);
            DataObject dobj = CommonUtil.getPersistence().get("QueryMapping", crit);
            if (!dobj.isEmpty())
            {
                // Only the first matching row is read; the value is parsed through its string
                // form, so a non-numeric value lands in the catch and -1 is returned.
                lasttrainTime = Long.parseLong(dobj.getFirstValue("QueryMapping", "LAST_TRAIN_TIME").toString());                
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e));
        }
        return lasttrainTime;
    }
    
    public static Long getLastAnalyzetime(Integer productID)
    {
        long lastanalyzeTime=-1L;
        DataSet dataSet = null;
        Connection connection = null;
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
            // Selects only the minimum of LAST_ANALYZE_TIME over the rows that pass the criteria
            // below, giving a single value for all of them.
            query.addSelectColumn(Column.getColumn("QueryMapping", "LAST_ANALYZE_TIME").minimum());
            Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "IS_ML"), true, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping","LAST_ANALYZE_TIME"), -1, 1));
            // Without a product id, rows of every product are included.
            if (productID != null)
            {
                criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping","PRODUCT_ID"), productID, 0));                
            }
            // The AnalyticsTask.queryList condition is added only when that shared list is
            // non-empty; an empty list leaves QUERY_ID unfiltered.
            if (AnalyticsTask.queryList.size() > 0)
            {
                criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"), AnalyticsTask.queryList.toArray(), 9));
            }
            criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "REPORT_ENABLED"), true, 0));
            query.setCriteria(criteria);
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query,connection);
            // An aggregate over no rows still yields one row with a null value, so the null check
            // keeps the result at -1.
            if(dataSet.next() && dataSet.getValue(1) !=null)
            {
                lastanalyzeTime = (long) dataSet.getValue(1);
            }
            
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e));
        }
        finally
        {
            // Runs on both success and failure so the connection is always released.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return lastanalyzeTime;
    }
    
    public static void updateTime(Integer subCategoryID,String columnName,long time)
    {
        try
        {
            LogWriter.ML.info("updateTime -> subCategoryID : "+subCategoryID+" columnName : "+columnName+" time : "+GeneralUtil.millisToTime(time));
            UpdateQuery updateObject = new UpdateQueryImpl("QueryMapping");
            // columnName is both the column being set and the column tested below, so one method
            // serves any time column of QueryMapping.
            updateObject.setUpdateColumn(columnName, time);
            Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"), subCategoryID, 0);
            // The row is changed only where its current value passes this comparison against the
            // new time, in addition to matching the sub-category.
            criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", columnName), time, 7));
            updateObject.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateObject);
            
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e));
        }
    }
    
    public static Map getAnalyticsConfigurations(int productID)
    {
        Map<String, Object> productAnalyticsConf = new HashMap<>();
        try {
            Criteria prodCrit = new Criteria(Column.getColumn("AnalyticsConfiguration", "PRODUCT_ID"), productID, 0);
            DataObject confDobj = CommonUtil.getPersistence().get("AnalyticsConfiguration", prodCrit);
            if (!confDobj.isEmpty()) {
                Row row = confDobj.getFirstRow("AnalyticsConfiguration");
               // Every column of the first matching row becomes a key, with its raw value, so
               // callers see the table's column names directly.
               List columnList = row.getColumns();
                for(Object object: columnList){
                    productAnalyticsConf.put(object.toString(), row.get(object.toString()));
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e));
        }
        // An unknown product or a failed read returns an empty map rather than null.
        return productAnalyticsConf;
    }

    public static Long getLastEventTime(Object subcategoryID){
        long lastEventTime = -1L;
        // The wildcard pattern searches all retrain-data indices at once.
        ESRetriever retriever = new ESRetriever("ueba_retraindata_*");
        retriever.setQuery(ESQueryUtil.getTermQueryBuilder("UEBA_SUB_CATEGORY_ID", subcategoryID));
        retriever.addSortField("TIME",false);
        // Sorting on TIME with a size of one means only the top hit is fetched and read.
        retriever.setSize(1);
        List<SearchHit> searchHits = retriever.executeAndRetrieveHits();
        if(!searchHits.isEmpty()){
            // Throws when the top hit has no TIME field, and the exception reaches the caller
            // because this method has no catch.
            lastEventTime= Long.parseLong(searchHits.get(0).getSourceAsMap().get("TIME").toString());
        }
        return lastEventTime;
    }
}
