/*
 * Serves the domain-management screen. It reads a domain's sync schedule, builds the column
 * descriptors and paged row data for the configured-domains table, and lists the domains for a
 * picker. It also deletes a domain in a fixed order. getTableColumnList produces descriptors whose
 * parseType and display name drive getTableDataList, which hands each cell to parseValue;
 * parseValue in turn calls the private lookups for schedule time, domain controller, sync status
 * and user count. Deletion first archives user identities from the per-domain user table, then
 * soft-deletes entities, removes the schedule and sync rows, and finally drops that table.
 */
package com.zoho.za.ueba.client.api.domain;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.common.scheduler.ScheduleManager;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups static helpers only; every method opens its own query through the shared persistence
 * accessors and keeps no state between calls.
 */
public class DomainHandler {

    /**
     * Private so the class is used only through its static methods.
     */
    private DomainHandler() {

    }

    /**
     * Builds the schedule fields for the edit form from the Calendar row of the domain's schedule.
     * When no row exists, only sync_freq is set, to "-". Any exception is logged and the object is
     * returned with whatever keys were already filled.
     */
    static JSONObject getScheduleInfo(Long domainId) {
        JSONObject retObject = new JSONObject();
        try {
            // The "00" pattern pads to two digits, so a DATE_OF_MONTH of 5 becomes "05" and an
            // hour of 7 becomes "07".
            DecimalFormat formatter = new DecimalFormat("00");
            long schedId = com.zoho.za.ueba.common.domain.DomainHandler.getScheduleId(domainId);

            Row syncCalendarRow = getScheduleDetails(schedId);
            if (syncCalendarRow != null) {
                retObject.put("sync_freq", syncCalendarRow.get("REPEAT_FREQUENCY").toString().toLowerCase());
                retObject.put("sync_day", syncCalendarRow.get("DAY_OF_WEEK"));
                retObject.put("sync_date", formatter.format(syncCalendarRow.get("DATE_OF_MONTH")));

                // TIME_OF_DAY is read in the unit named by UNIT_OF_TIME. For "Hours" it is already
                // the hour and the minute is fixed at "00". For "Minutes" it is split, so 90 gives
                // sync_hr "01" and sync_min "30". Any other unit leaves both keys absent.
                if (((String) syncCalendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours")) {
                    retObject.put("sync_hr", formatter.format(((Long) syncCalendarRow.get("TIME_OF_DAY"))));
                    retObject.put("sync_min", "00");
                } else if (((String) syncCalendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes")) {
                    retObject.put("sync_hr", formatter.format(((Long) syncCalendarRow.get("TIME_OF_DAY")) / 60));
                    retObject.put("sync_min", formatter.format(((Long) syncCalendarRow.get("TIME_OF_DAY")) % 60));
                }
            } else {
                retObject.put("sync_freq", "-");
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return retObject;
    }

    /**
     * Returns the first Calendar row whose SCHEDULE_ID matches, or null when there is none or the
     * query fails, so callers must null-check.
     */
    public static Row getScheduleDetails(long scheduleId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Calendar"));
            query.addSelectColumn(Column.getColumn("Calendar", "*"));

            Criteria idCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);

            query.setCriteria(idCriteria);

            DataObject dobj = CommonUtil.getPersistence().get(query);
            if (dobj.isEmpty()) {
                return null;
            } else {
                return dobj.getFirstRow("Calendar");
            }
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Looks up DOMAIN_NAME in ADSDomainConfiguration. It returns an empty string, not null, when
     * the id is unknown or the lookup throws.
     */
    public static String getDomainNameFromId(Long domainId) {
        String domain = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get("ADSDomainConfiguration", criteria);
            if (!dobj.isEmpty()) {
                domain = dobj.getFirstValue("ADSDomainConfiguration", "DOMAIN_NAME").toString();
            }
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return domain;
    }

    /**
     * Defines the seven table columns. Three of them share the alias DOMAIN_ID (actions, domain
     * controller, user count) and are told apart later only by their localized display name and
     * parseType. The parseType values select the branch in parseValue: 0 raw text, 1 timestamp, 2
     * next schedule run, 3 domain controller, 4 user count, 5 sync status.
     */
    static JSONArray getTableColumnList(ADSResourceBundle rb) {

        JSONArray columnList = new JSONArray();

        columnList.put(getColumnObject(1, "DOMAIN_ID", rb.getString("ueba.UEBAColumnConfiguration.displayname.actions"), false, false, "", 0, true, true, false));
        columnList.put(getColumnObject(2, "DOMAIN_NAME", rb.getString("ueba.common.domain"), false, false, "", 0, true, true, false));
        columnList.put(getColumnObject(3, "DOMAIN_ID", rb.getString("ueba.UEBAColumnConfiguration.displayname.Domain_controller"), false, false, "", 3, true, true, false));
        columnList.put(getColumnObject(4, "LAST_SYNC_TIME", rb.getString("ueba.UEBAColumnConfiguration.displayname.last_sync_time"), false, false, "", 1, true, true, false));
        columnList.put(getColumnObject(5, "LAST_SYNC_STATUS", rb.getString("ueba.UEBAColumnConfiguration.displayname.last_sync_status"), false, false, "", 5, true, true, false));
        columnList.put(getColumnObject(6, "DOMAIN_ID", rb.getString("ueba.UEBAColumnConfiguration.displayname.no_of_users"), false, false, "", 4, true, true, false));
        columnList.put(getColumnObject(7, "SYNC_SCHEDULE_ID", rb.getString("ueba.UEBAColumnConfiguration.displayname.next_sync_time"), false, false, "", 2, true, true, false));

        return columnList;
    }

    /**
     * Packs one column descriptor into JSON under fixed key names that getTableDataList reads back
     * ("columnalias", "displayname", "parseType").
     */
    private static JSONObject getColumnObject(int order, String columnalias, String displayname, boolean sortenabled, boolean searchenabled, String tablealias, int parseType, boolean visible, boolean isData, boolean isCheckBox) {
        JSONObject column = new JSONObject();

        try {
            column.put("order", order);
            column.put("columnalias", columnalias);
            column.put("displayname", displayname);
            column.put("sortenabled", sortenabled);
            column.put("searchenabled", searchenabled);
            column.put("tablealias", tablealias);
            column.put("parseType", parseType);
            column.put("visible", visible);
            column.put("isData", isData);
            column.put("isCheckBox", isCheckBox);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return column;
    }

    /**
     * Returns one page of configured domains plus the unpaged total. tabInputParams must carry
     * integer startValue and rangeValue. Each row becomes an object with a rowId of DOMAIN_ID and
     * one cell per descriptor, in descriptor order. On any exception the returned object may lack
     * tableDataListArray and totalCount.
     */
    static JSONObject getTableDataList(JSONArray tableColumnListArray, Boolean isAscending, JSONObject tabInputParams, ADSResourceBundle rb, Locale locale) {
        JSONObject tableData = new JSONObject();
        JSONArray tableDataListArray = new JSONArray();
        try {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAConfiguredDomains"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAConfiguredDomains", "*"));
            // Sorting by UNIQUE_ID keeps page boundaries stable between requests for the same
            // direction.
            selectQuery.addSortColumn(new SortColumn("UEBAConfiguredDomains", "UNIQUE_ID", isAscending));

            // The total is taken before setRange is applied, so it counts every configured domain,
            // not just the page. It loads the full row set to do so.
            long tableDataTotalCount = CommonUtil.getPersistenceLite().get(selectQuery).size("UEBAConfiguredDomains");

            selectQuery.setRange(new Range(tabInputParams.getInt("startValue"), tabInputParams.getInt("rangeValue")));

            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);

            // A size of -1 is treated as no rows, so the client always receives a non-negative
            // count.
            if (tableDataTotalCount == -1L) {
                tableDataTotalCount = 0L;
            }

            if (!dataObject.isEmpty()) {

                Iterator iterator = dataObject.getRows("UEBAConfiguredDomains");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();

                    JSONObject columnValues = new JSONObject();

                    columnValues.put("rowClass", "cur-pointer");
                    columnValues.put("rowId", row.get("DOMAIN_ID"));

                    JSONArray columnDataArray = new JSONArray();

                    int size = tableColumnListArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject obj = tableColumnListArray.getJSONObject(i);
                        // Every cell, including the actions cell, is first converted by parseValue
                        // from the row value named by the alias. For the three DOMAIN_ID columns
                        // this passes the domain id into branches 0, 3 and 4.
                        String columnValue = parseValue(obj.getInt("parseType"), row.get(obj.getString("columnalias")), rb, locale);
                        boolean isData = true;

                        JSONObject columnDataObject = new JSONObject();
                        columnDataObject.put("bgcolumn", false);
                        columnDataObject.put("visible", true);

                        // The actions column is recognised by matching its display name against
                        // the same resource string used in getTableColumnList. Both come from the
                        // same bundle, so they agree as long as the same bundle is passed to both
                        // methods. The cell is marked non-data and carries the edit, sync and
                        // delete handler names.
                        if (obj.getString("columnalias").equalsIgnoreCase("DOMAIN_ID") && obj.getString("displayname").equalsIgnoreCase(rb.getString("ueba.UEBAColumnConfiguration.displayname.actions"))) {
                            isData = false;
                            columnDataObject.put("isActions", true);
                            columnDataObject.put("widthstyle", "min-width:100px;");


                            columnDataObject.put("modifyAction", true);
                            columnDataObject.put("modifyActionMethod", "showEditDomain");
                            columnDataObject.put("modifyActionTooltip", rb.getString("ueba.import_users.edit_domain"));

                            columnDataObject.put("syncAction", true);
                            columnDataObject.put("syncActionMethod", "syncNow");
                            columnDataObject.put("syncActionTooltip", rb.getString("ueba.import_users.sync_now"));

                            columnDataObject.put("deleteAction", true);
                            columnDataObject.put("deleteActionMethod", "confirmAction");
                            columnDataObject.put("deleteActionTooltip", rb.getString("ueba.import_users.delete_domain"));
                        }

                        // For the user-count column, a numeric count becomes a link that calls
                        // showUsers with the count as its text and an empty value. A "-" (sync not
                        // completed) stays plain data.
                        if (obj.getString("columnalias").equalsIgnoreCase("DOMAIN_ID") && obj.getString("displayname").equalsIgnoreCase(rb.getString("ueba.UEBAColumnConfiguration.displayname.no_of_users"))) {
                            if (!Objects.equals(columnValue, "-")) {
                                columnDataObject.put("actionName", "showUsers");
                                columnDataObject.put("linkText", columnValue);
                                columnDataObject.put("isLink", true);
                                columnDataObject.put("columnValue", "");
                                columnDataObject.put("isData", false);
                            } else {
                                columnDataObject.put("columnValue", columnValue);
                                columnDataObject.put("isData", isData);
                            }
                        } else {
                            columnDataObject.put("columnValue", columnValue);
                            columnDataObject.put("isData", isData);
                        }
                        // Every cell is flagged for HTML escaping, so the domain names and
                        // localized messages placed here are shown as text.
                        columnDataObject.put("escapehtml", true);
                        columnDataObject.put("columnalias", obj.getString("columnalias"));

                        columnDataArray.put(columnDataObject);

                    }

                    columnValues.put("columnValues", columnDataArray);

                    tableDataListArray.put(columnValues);
                }
            }
            tableData.put("tableDataListArray", tableDataListArray);
            tableData.put("totalCount", tableDataTotalCount);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableData;
    }

    /**
     * Converts one stored value into display text according to parseType. A null value is forced
     * into the default branch and shows "-", so no branch below sees null. Types 2, 3 and 4 expect
     * a value whose string form parses as a long and would throw NumberFormatException otherwise.
     */
    private static String parseValue(int parseType, Object columnValue, ADSResourceBundle rb, Locale locale) {
        String processedValue;

        if (columnValue == null) {
            parseType = -1;
        }
        switch (parseType) {
            case 0 -> {
                processedValue = String.valueOf(columnValue);
            }
            case 1 -> {
                processedValue = DateTimeUtil.formatDate((Timestamp) columnValue, locale);
            }
            case 2 -> {
                processedValue = getScheduleTime(Long.parseLong(String.valueOf(columnValue)), locale);
            }
            case 3 -> {
                processedValue = GetDomainDetails.getDc(Long.parseLong(String.valueOf(columnValue)));
            }
            // The user count is shown only once the domain's LAST_SYNC_STATUS equals the completed
            // resource key or the literal "completed". Any other status, including a JSON status
            // object, yields "-".
            case 4 -> {
                String status = checkStartStatus(Long.parseLong(columnValue.toString()));
                if (status.equalsIgnoreCase("ueba.import_users.completed") || status.equalsIgnoreCase("completed")) {
                    processedValue = getTotalUsersCount(Long.parseLong(String.valueOf(columnValue)));
                } else {
                    processedValue = "-";
                }
            }
            // LAST_SYNC_STATUS is either JSON with status and errorMsg resource keys, shown as
            // "Status(Error)" with both parts localized, or a bare resource key. Any failure in
            // the JSON path, including a missing key, falls back to localizing the raw string.
            case 5 -> {
                try {
                    JSONObject obj = new JSONObject(columnValue.toString());
                    processedValue = rb.getString(obj.getString("status")) + "(" + rb.getString(obj.getString("errorMsg")) + ")";
                } catch (Exception e) {
                    // status is stored as a plain resource key rather than JSON
                    processedValue = rb.getString(columnValue.toString());
                }
            }
            default ->
                processedValue = "-";

        }
        return processedValue;
    }

    /**
     * Re-reads LAST_SYNC_STATUS for the domain with one query per table row. It returns "" when
     * the domain has no row or the query fails, which parseValue then treats as not completed.
     */
    private static String checkStartStatus(Long domainId) {

        String status = "";

        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get("UEBAConfiguredDomains", criteria);

            if (!dobj.isEmpty()) {
                status = dobj.getFirstValue("UEBAConfiguredDomains", "LAST_SYNC_STATUS").toString();
            }

        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return status;

    }

    /**
     * Formats SCHEDULE_TIME from the first Task_Input row of the schedule with the caller's
     * locale, or returns "-" when there is none or the read fails.
     */
    private static String getScheduleTime(Long scheduleId, Locale locale) {
        String scheduleTime = "-";
        try {
            // next run time of the schedule is kept in Task_Input
            Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("Task_Input", criteria);

            if (!dataObj.isEmpty()) {
                scheduleTime = DateTimeUtil.formatDate((Timestamp) dataObj.getFirstValue("Task_Input", "SCHEDULE_TIME"), locale);
            }
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return scheduleTime;

    }

    /**
     * Counts non-deleted users in the domain's own table, whose name is the prefix plus the id, so
     * domain 3 uses UEBAADUserDetails_3. It returns "0" when that table does not exist or the
     * query fails. The count is taken by loading the matching rows.
     */
    private static String getTotalUsersCount(Long domainId) {
        String tableDataTotalCount = "0";

        try {
            String table = new StringBuilder("UEBAADUserDetails_").append(domainId).toString();
            if (DBUtil.isTableExists(table)) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table));
                selectQuery.addSelectColumn(Column.getColumn(table, "*"));

                Criteria delCriteria = new Criteria(Column.getColumn(table, "IS_DELETED"), false, QueryConstants.EQUAL);
                selectQuery.setCriteria(delCriteria);
                DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
                tableDataTotalCount = String.valueOf(dataObject.size(table));
            }
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return tableDataTotalCount;
    }

    /**
     * Builds picker options. The first entry is always the localized demo domain with id
     * "domain_0", followed by each row of ADSDomainConfiguration as "domain_<DOMAIN_ID>". If the
     * read fails, the list still contains the demo entry.
     */
    public static JSONArray getDomains(ADSResourceBundle rb) {
        JSONArray domArray = new JSONArray();
        try {
            JSONObject domainObj = new JSONObject();
            domainObj.put("value", rb.getString("ueba.demo.domainName"));
            domainObj.put("id", "domain_0");
            domArray.put(domainObj);
            // A null criteria fetches all rows of the table.
            DataObject dobj = CommonUtil.getPersistence().get("ADSDomainConfiguration", (Criteria) null);
            Iterator iterator = dobj.getRows("ADSDomainConfiguration");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();

                domainObj = new JSONObject();
                String domain = row.get("DOMAIN_NAME").toString();

                domainObj.put("value", domain);
                String domainId = row.get("DOMAIN_ID").toString();
                domainObj.put("id", "domain_" + domainId);
                domArray.put(domainObj);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return domArray;
    }

    /**
     * Reports whether any UEBAConfiguredDomains row has this DOMAIN_NAME. The trailing false makes
     * the comparison case-insensitive. A failed lookup reports false.
     */
    private static Boolean isConfiguredDomain(String domain) {
        boolean isConfigured = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_NAME"), domain, QueryConstants.EQUAL, false);
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAConfiguredDomains", criteria);
            if (!dataObject.isEmpty()) {
                isConfigured = true;
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return isConfigured;
    }

    /**
     * Returns the domain's id, names, authentication flag and credential user as a flat JSON
     * object keyed by column alias. It returns an empty object when the id is unknown. Unlike the
     * other methods here, query errors propagate to the caller.
     */
    public static JSONObject getDomainDetailsJSON(Long domainID) throws Exception {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ADSDomainHandler.tableName));
        // The left join keeps a domain that has no credential row. Its CREDENTIAL_ID and USER_NAME
        // then come back null and are stored as JSONObject.NULL so the keys still appear.
        selectQuery.addJoin(new Join(ADSDomainHandler.tableName, ADSDomainHandler.credentialsTableName,
                new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_ID"), domainID, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);

        ArrayList<Column> columnList = new ArrayList<>();
        columnList.add(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_ID"));
        columnList.add(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME"));
        columnList.add(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_FLAT_NAME"));
        columnList.add(Column.getColumn(ADSDomainHandler.tableName, "IS_AUTHENTICATION_REQUIRED"));
        columnList.add(Column.getColumn(ADSDomainHandler.credentialsTableName, "CREDENTIAL_ID"));
        columnList.add(Column.getColumn(ADSDomainHandler.credentialsTableName, "USER_NAME"));
        selectQuery.addSelectColumns(columnList);
        selectQuery.addSortColumn(new SortColumn(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_ID"), true));


        CVTableModel model = DBUtil.cvtModel(selectQuery);
        int rowcount = model.getRowCount();
        Column[] columns = model.getColumns();
        ArrayList<HashMap> returnArrayList = new ArrayList<>();
        for (int i = 0; i < rowcount; i++) {
            HashMap row = (HashMap) model.getRow(i);
            HashMap<String, Object> obj = new HashMap<>();
            for (Column column : columns) {
                // Uses the column's own alias when set, otherwise the alias of the underlying
                // column, so keys match the selected column names.
                String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
                obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
            }
            returnArrayList.add(obj);
        }
        JSONObject domainDetails = new JSONObject();
        // DOMAIN_ID is an equality filter, so at most the first row is used for the result.
        if (returnArrayList.size() > 0) {
            HashMap<String, Object> hashMap = returnArrayList.get(0);
            Set<String> keySet = hashMap.keySet();
            for (String column : keySet) {

                domainDetails.put(column, hashMap.get(column));
            }
        }
        return domainDetails;

    }

    /**
     * Deletes a configured domain and its related data. It is refused with a resource-key message
     * and isSuccess false while any login still belongs to the domain. If an exception is thrown,
     * the returned object may have no isSuccess key at all.
     */
    public static JSONObject deleteDomain(Long domainId) {
        JSONObject status = new JSONObject();


        try {
            Properties domainProp = GetDomainDetails.getConfiguredValues(domainId);
            String domain = domainProp.getProperty("DOMAIN_NAME");
            if (techniciansExistForDomain(domain)) {
                status.put("statusMsg", "ueba.import_users.domain_deletion_failed_technicians_exist");
                status.put("isSuccess", false);
                return status;
            }
            // The schedule id is read before the shared domain delete runs, and it is used only
            // after that delete succeeds.
            long scheduleId = com.zoho.za.ueba.common.domain.DomainHandler.getScheduleId(domainId);
            Boolean isSuccess = ADSDomainHandler.deleteDomain(domain, true);
            // The cleanup order matters. addDeletedDomainUserDetails joins against the per-domain
            // user table, so it must run before that table is dropped on the last line. The later
            // steps run only when the shared delete reports success.
            if (isSuccess) {
                addDeletedDomainUserDetails(domainId, domainProp);
                deleteUniqueEntitiesEntries(domainProp);
                ScheduleManager.deleteSchedule(scheduleId);
                deleteADSyncTables(domainProp);
                DBUtil.dropTable(new StringBuilder().append("UEBAADUserDetails_").append(domainId).toString());
            }
            status.put("isSuccess", isSuccess);

        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }

        return status;

    }

    /**
     * Copies ENTITY_ID and OBJECT_GUID for each entity in the domain into
     * UEBADeletedDomainUserDetails, tagged with the flat domain name, so identities stay
     * resolvable after the user table is dropped. An entity matches when its DOMAIN_NAME equals
     * the full, flat or DNS name, ignoring case, and it has a row in the per-domain user table.
     */
    public static void addDeletedDomainUserDetails(Long domainId, Properties domainProp) {

        try {

            String usersTable = new StringBuilder().append("UEBAADUserDetails_").append(domainId).toString();

            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
            query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
            query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn(usersTable, "OBJECT_GUID"));

            Join join = new Join("UEBAUniqueEntitiesTable", usersTable, new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN);
            query.addJoin(join);

            Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_NAME"), QueryConstants.EQUAL, false);
            criteria = criteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_FLAT_NAME"), QueryConstants.EQUAL, false));
            criteria = criteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_DNS_NAME"), QueryConstants.EQUAL, false));
            query.setCriteria(criteria);

            DataSet dataSet = null;
            Connection connection = null;
            try {
                // The query runs over a raw connection and data set. The finally block closes both
                // even when reading or adding rows fails.
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

                DataObject dataObject = PersistenceUtil.getPersistence().constructDataObject();
                while (dataSet.next()) {
                    String objectGuid = dataSet.getValue("OBJECT_GUID").toString();
                    Long entityId = dataSet.getAsLong("ENTITY_ID");

                    Row row = new Row("UEBADeletedDomainUserDetails");
                    row.set("ENTITY_ID", entityId);
                    row.set("OBJECT_GUID", objectGuid);
                    row.set("DOMAIN_NAME", domainProp.getProperty("DOMAIN_FLAT_NAME"));
                    dataObject.addRow(row);
                }

                // All rows are added in one call. When nothing matched, an empty data object is
                // passed.
                CommonUtil.getPersistence().add(dataObject);

            } catch (Exception ex) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }

    }

    /**
     * Returns true when at least one AaaLogin row has exactly this DOMAINNAME. The comparison is
     * not made case-insensitive here, unlike the other name filters in this class. A failed count
     * query also yields false.
     */
    private static boolean techniciansExistForDomain(String domainName) {

        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));

            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL);
            query.setCriteria(criteria);

            query.addSortColumn(new SortColumn("AaaLogin", "LOGIN_ID", true));

            if (DBUtil.countofQuery(query) == 0) {
                return false;
            } else {
                return true;
            }

        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }

        return false;
    }

    /**
     * Soft-deletes entities by setting IS_DELETED to 1 for rows named by the full, flat or DNS
     * domain name, ignoring case. It returns true whenever the update runs, even if it matched no
     * rows.
     */
    public static boolean deleteUniqueEntitiesEntries(Properties domainProp) {
        boolean deleted = false;
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("UEBAUniqueEntitiesTable");
            Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_NAME"), QueryConstants.EQUAL, false);
            criteria = criteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_FLAT_NAME"), QueryConstants.EQUAL, false));
            criteria = criteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_DNS_NAME"), QueryConstants.EQUAL, false));
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("IS_DELETED", 1);
            CommonUtil.getPersistence().update(updateQuery);
            deleted = true;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return deleted;
    }

    /**
     * Removes ADSADSynchronization rows whose DOMAIN_NAME is any of the three name forms, ignoring
     * case. It returns true when the delete call completes without an exception, regardless of how
     * many rows it removed.
     */
    public static boolean deleteADSyncTables(Properties domainProp) {
        boolean deleted = false;
        try {
            Persistence persistence = CommonUtil.getPersistence();
            Criteria criteria = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_NAME"), QueryConstants.EQUAL, false);
            criteria = criteria.or(new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_FLAT_NAME"), QueryConstants.EQUAL, false));
            criteria = criteria.or(new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_DNS_NAME"), QueryConstants.EQUAL, false));
            persistence.delete(criteria);
            deleted = true;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return deleted;
    }

}
