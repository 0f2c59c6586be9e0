package com.zoho.za.ueba.server.i18n;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.i18n.I18NUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class I18NKeyValuesHandler {
    private I18NKeyValuesHandler() {}

    /**
     * For each configuration row, this fills per-locale translated columns of the named table. A
     * failure in one row is logged inside copyKeyValues, and the loop goes on.
     */
    public static void processI8NTableColumnsConfiguration() {
        try {
            LogWriter.GENERAL.info("Going to process I18N columns in table");
            DataObject dObj = CommonUtil.getPersistence().get("I18NTableColumnsConfiguration", (Criteria) null);
            if(!dObj.isEmpty()) {
                Iterator iter = dObj.getRows("I18NTableColumnsConfiguration");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    copyKeyValues(row);
                }
            }
            LogWriter.GENERAL.info("Process of I18Ntablecolumns completed");
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    private static void copyKeyValues(Row row) {
        try {
            String tableName = row.get ("TABLE_NAME").toString();
            String columnName = row.get ("COLUMN_NAME").toString();
            Object valCol = row.get ("VALUE_COLUMN_NAME");
            // With no VALUE_COLUMN_NAME, the translated columns take the key column's name as
            // their base.
            String valueColumn = valCol != null ? valCol.toString() : columnName;
            Object prefixInclude = row.get ("PREFIX_INCLUDE");
            Object suffixInclude = row.get ("SUFFIX_INCLUDE");
            LogWriter.GENERAL.log(Level.INFO, "Process I18N Key column {0} of table {1} ", new Object[]{columnName, tableName});
            JSONArray localeList = I18NUtil.getLocaleSettings();
            for (int i=0; i<localeList.length(); i++){
                JSONObject localeInfo = localeList.getJSONObject(i);
                String language = localeInfo.get ("LANGUAGE").toString();
                String country = localeInfo.get ("COUNTRY").toString();
                // Locale entries with language "--" get no column.
                if(language.equals("--")) {
                    continue;
                }
                // Example: base STATUS with ja and JP gives STATUS_ja_JP. This must match the
                // names built by UEBAI18N.getLocaleColumnsList.
                String valueColumnName=valueColumn+"_"+language+"_"+country;
                ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(new Locale(language, country));
                LogWriter.GENERAL.log(Level.INFO, "Process I18N Key column {0} to column {1}", new Object[]{columnName, valueColumnName});
                // The column is added only once; later runs reuse it as it stands. It is nullable,
                // so existing rows need no value when it is added.
                if (!DBUtil.isColumnExists(tableName, valueColumnName)){
                    ColumnDefinition colDef = new ColumnDefinition();
                    colDef.setColumnName(valueColumnName);
                    colDef.setDataType("NCHAR");
                    colDef.setMaxLength(400);
                    colDef.setNullable(true);
                    AlterTableQuery alterQuery = new AlterTableQueryImpl(tableName);
                    alterQuery.addColumn(colDef);
                    CommonUtil.getPersistence().alterTable(alterQuery);
                }
                // Loads every row of the table with no criteria and rewrites all of them for each
                // locale.
                DataObject dObj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
                if(!dObj.isEmpty()) {
                    Iterator iter = dObj.getRows(tableName);
                    while (iter.hasNext()) {
                        Row updateRow = (Row) iter.next();
                        // A null key cell throws NullPointerException, which ends the rest of the
                        // rows and locales for this configuration row.
                        String i18nkey = updateRow.get(columnName).toString();
                        // Example: prefix "ueba.", key "high" and suffix ".label" give the bundle
                        // key "ueba.high.label".
                        if(prefixInclude != null) {
                            i18nkey = prefixInclude + i18nkey;
                        }
                        if(suffixInclude != null) {
                            i18nkey = i18nkey + suffixInclude;
                        }
                        updateRow.set(valueColumnName, rb.getString(i18nkey));
                        dObj.updateRow(updateRow);
                    }
                    // One update per locale writes all rows changed in this pass.
                    CommonUtil.getPersistence().update(dObj);
                }
            }

        } catch (Exception e) {
            // Any failure stops this configuration row. Columns already added and locales already
            // written stay in place.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }


}
