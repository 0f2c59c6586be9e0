package com.zoho.za.ueba.client.api.alerts.managealert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.table.TableUniqueIdentifier;
import com.manageengine.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.manageengine.ads.fw.common.util.JSONUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertTableStructureModel extends ClientTableStructureProviderImpl {

    /**
     * These columns are kept even when a user has a custom column list. Row handling depends on
     * some of them, such as INDEX_AND_ID and ALERT_GENERATED_TIME.
     */
    public static final List<String> MANTATORY_COLUMN = Arrays.asList("INDEX_AND_ID","NOTES","ALERT_GENERATED_TIME","MESSAGE","ALERT_MESSAGE","ALERT_SEVERITY","ALERT_MESSAGE_KEYS");


    @Override
    protected JSONArray getColumnDefinition(TableUniqueIdentifier clientURI, DataObject dobj) throws JSONException, DataAccessException, BaseStatusCode {

        JSONArray columnDefinitionArray = new JSONArray();
        boolean hasCustomizedColumns=false;
        try{
            // If there is no custom structure request, this throws NullPointerException, and the
            // default column set is used.
            Long userId = clientURI.getCustomStructureRequest().getLong("USER_ID");
            hasCustomizedColumns = hasCustomColumn(userId);
        }catch (NullPointerException nullPointerException){
            LogWriter.EXCEPTION.log(Level.INFO,"no user id retrived from customstructure");
        }

        // Only configuration rows whose COLUMN_DISPLAY_TYPE is compared against VISIBLE and FIXED
        // are considered.
        Criteria columnDisplaytypeCri = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMN_DISPLAY_TYPE"), new String[]{"VISIBLE","FIXED"}, 8);
        Iterator<?> rowIterator = dobj.getRows("ADSUIColumnConfigurations", columnDisplaytypeCri);
        while(rowIterator.hasNext()) {
            Row columnRow = (Row) rowIterator.next();
            // A user with custom columns gets only the mandatory columns here. That user's chosen
            // fields are appended afterwards by customizeColumnDefinition.
            if (hasCustomizedColumns){
                if(MANTATORY_COLUMN.contains(columnRow.get("COLUMNNAME").toString()))
                {
                    // The table name must be AlertTable to line up with the "AlertTable_" key
                    // prefix in AlertTableModel.
                    columnRow.set("COLUMN_TABLENAME", "AlertTable");
                    columnDefinitionArray.put(JSONUtil.rowToJSON(columnRow));
                }
            }else{
                columnRow.set("COLUMN_TABLENAME", "AlertTable");
                columnDefinitionArray.put(JSONUtil.rowToJSON(columnRow));
            }

        }

        JSONArray additionalCols = this.customizeColumnDefinition(clientURI, dobj);
        if (additionalCols != null){
            for(int i=0; i < additionalCols.length(); ++i) {
                columnDefinitionArray.put(additionalCols.get(i));
            }
        }

        return columnDefinitionArray;
    }

    protected JSONArray customizeColumnDefinition(TableUniqueIdentifier clientURI, DataObject dataObject) throws BaseStatusCode {
        JSONArray additionalCol =new JSONArray();
        boolean hasCustomizedColumns=false;
        // The default 1 is never queried, because any failure before this point leaves
        // hasCustomizedColumns false.
        long userId=1;
        try {
            userId = clientURI.getCustomStructureRequest().getLong("USER_ID");
            hasCustomizedColumns = hasCustomColumn(userId);
        }catch (NullPointerException nullPointerException){
            LogWriter.EXCEPTION.log(Level.INFO,"no user id retrived from customstructure");
        }catch (JSONException e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));

        }
        try
        {
            Long tableId = (Long)dataObject.getFirstValue("ADSUITableDetails", "TABLEID");
            if(hasCustomizedColumns){
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUserBasedAlertFields"));
                selectQuery.addSelectColumn(new Column( null ,"*"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("UEBAUserBasedAlertFields","USER_ID"),userId,0));
                // The user's fields come back in ORDER sequence, so the appended columns follow
                // that order.
                selectQuery.addSortColumn(new SortColumn("UEBAUserBasedAlertFields","ORDER",true));
                try {
                    Iterator itr = CommonUtil.getPersistence().get(selectQuery).getRows("UEBAUserBasedAlertFields");
                    while (itr.hasNext()){
                        Row userRow = (Row) itr.next();
                        // Each user field name is looked up in the table's column configuration.
                        Row columnDefinitionRow =  dataObject.getRow("ADSUIColumnConfigurations", new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMNNAME"),userRow.get("FIELD_NAME"),0));
                        columnDefinitionRow.set("COLUMN_TABLENAME","AlertTable");
                        columnDefinitionRow.set("CLASS","");
                        additionalCol.put(JSONUtil.rowToJSON(columnDefinitionRow));
                    }
                } catch (Exception e) {
                    // A failure stops appending, and the columns collected so far are still
                    // returned.
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                }
            }
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return additionalCol;
    }

    private boolean hasCustomColumn(Long userId) {
        boolean result = false;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUserBasedAlertFields"));
        selectQuery.addSelectColumn(new Column( null ,"*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("UEBAUserBasedAlertFields","USER_ID"),userId,0));
        selectQuery.addSortColumn(new SortColumn("UEBAUserBasedAlertFields","ORDER",true));
        try {
            // Any row for the user counts as customized. A database error counts as not
            // customized.
            result = !CommonUtil.getPersistence().get(selectQuery).isEmpty();
        } catch (DataAccessException e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return result;
    }




    private JSONObject getNewCustomColumn(){
        JSONObject column = new JSONObject();
        try {
            column.put("CUSTOMEXPRESSION","{}");
            column.put("COLUMN_TABLENAME","AlertTable");
            column.put("ISINDICATOR",0);
            column.put("DISPLAY_NAME","");
            column.put("ISHTML",0);
            column.put("COLUMN_DISPLAY_TYPE","FIXED");
            column.put("ISSORTABLE",0);
            column.put("IS_PSEUDO",false);
            column.put("IS_EXPORTABLE",true);
            column.put("INDEX",-1.0d);
            column.put("WEIGHT" ,0.0d);
            column.put("CONFIG_ID", -1);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return column;
    }

}
