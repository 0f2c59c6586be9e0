/*
 * Turns table-view settings stored in database tables into the JSON structure an Ember table
 * component renders, merged with row data supplied by the caller. A caller may first call
 * buildTableBasicInputData to fill in paging and sort defaults, then call getEmberTableData. That
 * method reads the view row through getTableDetails, loads column definitions with getColumnsList,
 * converts each data row with getTableRowList, and builds the toolbar and pager with
 * getTableNavigationData. Per-column and per-row hooks are resolved by name at run time, either as
 * public methods of this class such as entityNameTransformer or as TableTransformer classes. The
 * shared instance holds only the page-size option lists, and each step logs and swallows its own
 * exceptions, returning whatever it had built so far.
 */
package com.zoho.za.ueba.client.api.common;

import com.adventnet.db.persistence.metadata.extended.PiiValueHandler;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.transformers.tabletransformers.TableTransformer;
import com.zoho.za.ueba.client.api.settings.scheduledreports.ReportScheduleManager;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmberTableConfig {

    /**
     * Page-size choices offered by the range dropdown for a view whose RANGE_ARRAY_TYPE is
     * "Type1"; the next array serves "Type2".
     */
    private static final int[] RANGEVALUES_TYPE_1 = {10, 20, 30, 40, 50};
    private static final int[] RANGEVALUES_TYPE_2 = {25, 50, 75, 100};

    /**
     * Maps a range type name to a JSON array of {id, value} pairs built once in the constructor,
     * e.g. "Type2" to [{id:25,value:25}, ..., {id:100,value:100}]; getTableNavigationData only
     * reads it.
     */
    private final HashMap<String, JSONArray> rangearrayMap = new HashMap<String, JSONArray>();

    /**
     * Private so that instances come only from getInstance; if building the arrays throws, the
     * error is logged and the map can lack one or both types.
     */
    private EmberTableConfig() {
        try {
            JSONArray rangearrayType1 = new JSONArray();
            JSONObject obj;
            // id and value carry the same number, so the dropdown both shows and submits the page
            // size.
            for (int range : RANGEVALUES_TYPE_1) {
                obj = new JSONObject();
                obj.put("id", range);
                obj.put("value", range);
                rangearrayType1.put(obj);
            }
            JSONArray rangearrayType2 = new JSONArray();
            for (int range : RANGEVALUES_TYPE_2) {
                obj = new JSONObject();
                obj.put("id", range);
                obj.put("value", range);
                rangearrayType2.put(obj);
            }
            this.rangearrayMap.put("Type1", rangearrayType1);
            this.rangearrayMap.put("Type2", rangearrayType2);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread cannot
     * see the reference before the constructor's map writes are visible.
     */
    private static volatile EmberTableConfig emberTableConfig = null;

    /**
     * Creates the instance lazily; the second null check inside the lock stops two threads that
     * both passed the first check from each building an instance.
     */
    public static EmberTableConfig getInstance() {
        if (emberTableConfig == null) {
            synchronized (EmberTableConfig.class) {
                if (emberTableConfig == null) {
                    emberTableConfig = new EmberTableConfig();
                }
            }
        }
        return emberTableConfig;
    }

    /**
     * Reads the single UEBATableViewConfig row for a view and returns every column as a string,
     * keyed by the column names the row reports. On failure it returns an empty or partial map,
     * and callers then fail on their first lookup and fall into their own catch.
     */
    private HashMap<String, String> getTableDetails(String tableviewid) {
        HashMap<String, String> tableDetails = new HashMap<String, String>();
        try {
            // The view's external name is turned into a lookup string and resolved to the numeric
            // TABLE_VIEW_ID through DataObjectUtil.getUVHValues before querying.
            String uvhString = "UEBATableViewConfig:TABLE_VIEW_ID:" + tableviewid;
            Long tableviewId = DataObjectUtil.getUVHValues("UEBATableViewConfig", uvhString);
            Criteria crit = new Criteria(Column.getColumn("UEBATableViewConfig", "TABLE_VIEW_ID"), tableviewId, 0);
            DataObject dob = CommonUtil.getPersistence().get("UEBATableViewConfig", crit);
            Row row = dob.getFirstRow("UEBATableViewConfig");
            List list = row.getColumns();
            for (Object keyObj : list) {
                String key = String.valueOf(keyObj);
                // String.valueOf turns a SQL null into the text "null", so later checks such as
                // ROWSELECTIONACTION, SCROLL_HEIGHT and ROWTRANSFORMER test for that text rather
                // than for null.
                String value = String.valueOf(row.get(key));
                tableDetails.put(key, value);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableDetails;

    }

    /**
     * Fills in defaults the first time a table is requested, writing into the two caller-owned
     * objects. Any key the caller already set is left alone, so a later page, sort or search
     * request keeps its own values. Example: an empty tableNavigate with PAGELENGTH 25 becomes
     * {start:1, rangevalue:25}.
     */
    public void buildTableBasicInputData(String tableviewid, JSONObject tableInputParams, JSONObject tableNavigate) {
        try {
            // PAGELENGTH must parse as an integer; otherwise the NumberFormatException is logged
            // and none of the defaults below are written.
            HashMap tableDetails = EmberTableConfig.getInstance().getTableDetails(tableviewid);
            String sortcolumn = tableDetails.get("SORTCOLUMN").toString();
            int range = Integer.parseInt(tableDetails.get("PAGELENGTH").toString());

            if (!tableInputParams.has("searchData")) {
                tableInputParams.put("searchData", new JSONObject());
            }
            // sortOrder is defaulted only together with sortColumn, so a caller who supplies
            // sortColumn must also supply sortOrder, which getEmberTableData reads with getString.
            if (!tableInputParams.has("sortColumn")) {
                tableInputParams.put("sortColumn", sortcolumn);
                tableInputParams.put("sortOrder", tableDetails.get("SORTORDER").toString());
            }
            if (!tableInputParams.has("sortAction")) {
                // SORTACTION is stored as the raw string from getTableDetails, so a view without
                // one gets the text "null"; getEmberTableData checks for that text before marking
                // a sorted column.
                tableInputParams.put("sortAction", tableDetails.get("SORTACTION"));
            }
            if (!tableNavigate.has("start")) {
                tableNavigate.put("start", 1);
            }
            if (!tableNavigate.has("rangevalue")) {
                tableNavigate.put("rangevalue", range);
            }

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Builds the full payload under the keys tableparams, headingdetails, rowdetails and
     * tablenavigate. Each element of list is one row (HashMap, Properties, Hashtable or Row). The
     * value under uniqueColumnName, optionally prefixed by rowIdPrefix, becomes each rowId.
     * tableInputParams is modified in place and returned inside the result. If a step throws, the
     * exception is logged and the keys added so far are returned.
     */
    public JSONObject getEmberTableData(String tableviewid, List list, JSONObject tableInputParams, JSONObject tableNavigate, String uniqueColumnName, String rowIdPrefix, ClientRequest cReq) {
        JSONObject returnObject = new JSONObject();
        try {

            ADSResourceBundle rb = cReq.getRb();
            HashMap<String, String> tableDetails = EmberTableConfig.getInstance().getTableDetails(tableviewid);

            Long tableviewId = Long.parseLong(tableDetails.get("TABLE_VIEW_ID"));
            JSONObject searchData = new JSONObject();
            String sortColumn = tableDetails.get("SORTCOLUMN");
            String sortOrder = tableDetails.get("SORTORDER");
            String sortAction = null;

            // A null request is treated as one with no options, so only the view's stored defaults
            // apply.
            if (tableInputParams == null) {
                tableInputParams = new JSONObject();
            }

            // searchData keeps the caller's object even when it is empty, for the per-column
            // searchString lookup below. Removing an empty one from tableInputParams makes the
            // search_type_2 branch fall back to an empty searchValue.
            if (tableInputParams.has("searchData")) {
                searchData = tableInputParams.getJSONObject("searchData");
                if (searchData.length() == 0) {
                    tableInputParams.remove("searchData");
                }
            }
            if (Boolean.parseBoolean(tableDetails.get("SEARCHENABLED"))) {
                tableInputParams.put("searchEnabled", true);
                tableInputParams.put("searchAction", tableDetails.get("SEARCHACTION"));
                tableInputParams.put("searchType", tableDetails.get("SEARCH_TYPE"));
                // search_type_2 shows a single search box bound to SEARCH_COLUMN; its current text
                // comes from that key of searchData, and its placeholder comes from the resource
                // bundle.
                if (tableDetails.get("SEARCH_TYPE").equalsIgnoreCase("search_type_2")) {
                    tableInputParams.put("searchColumn", tableDetails.get("SEARCH_COLUMN"));
                    tableInputParams.put("searchValue", tableInputParams.has("searchData") ? tableInputParams.getJSONObject("searchData").get(tableDetails.get("SEARCH_COLUMN")) : "");
                    tableInputParams.put("searchPlaceholder", rb.getString(tableDetails.get("SEARCH_PLACEHOLDER")));
                }
            }
            // A caller-supplied sort overrides the view default, and sortColumn and sortOrder are
            // always read together.
            if (tableInputParams.has("sortColumn") && tableInputParams.get("sortColumn") != null) {
                sortColumn = tableInputParams.getString("sortColumn");
                sortOrder = tableInputParams.getString("sortOrder");
            }
            // The presence of sortAction in the request only acts as a flag: the value put back is
            // always the view's SORTACTION. A heading is marked as sorted below only when this
            // branch ran and that value is not the text "null".
            if (tableInputParams.has("sortAction") && tableInputParams.get("sortAction") != null) {
                sortAction = tableDetails.get("SORTACTION");
                tableInputParams.put("sortAction", sortAction);
            }
            String rowselectAction = tableDetails.get("ROWSELECTIONACTION");
            // Compared against the text "null" because getTableDetails stringifies a missing
            // value.
            if (!rowselectAction.equalsIgnoreCase("null") && !rowselectAction.equalsIgnoreCase("")) {
                tableInputParams.put("rowSelectionAction", rowselectAction);
            }

            boolean seperatebodyTable = Boolean.parseBoolean(tableDetails.get("SEPERATE_BODYTABLE"));
            // A SCROLL_HEIGHT of "null" leaves the height unset. Otherwise it goes to bodyheight
            // when the body is rendered as a separate table, or to tableheight for a single table.
            Integer scrollHeight = tableDetails.get("SCROLL_HEIGHT").equalsIgnoreCase("null") ? null : Integer.parseInt(tableDetails.get("SCROLL_HEIGHT"));
            if (seperatebodyTable) {
                tableInputParams.put("seperateBodyTable", seperatebodyTable);
                tableInputParams.put("bodyheight", scrollHeight);
            } else {
                tableInputParams.put("tableheight", scrollHeight);
            }

            // EMPTY_TABLE_MESSAGE holds one or two resource keys separated by ';'. For example,
            // "key.one;key.two" yields emptyTableMessage from key.one and emptyTableMessage2 from
            // key.two; any keys after the second are ignored.
            String emptyTableMessages = tableDetails.get("EMPTY_TABLE_MESSAGE");
            if (emptyTableMessages != null) {
                String[] mess = emptyTableMessages.split(";");
                tableInputParams.put("emptyTableMessage", rb.getString(mess[0]));
                if (mess.length > 1) {
                    tableInputParams.put("emptyTableMessage2", rb.getString(mess[1]));
                }
            }

            if (!tableInputParams.has("selectedList")) {
                tableInputParams.put("selectedList", new JSONArray());
            }

            String rowhoverCss = Boolean.parseBoolean(tableDetails.get("ENABLEROWHOVER")) ? " table-hover" : "";
            boolean colgroup = Boolean.parseBoolean(tableDetails.get("COLGROUP"));
            tableInputParams.put("colgroup", colgroup);
            // The CSS class is the view's TABLE_CSS_CLASS with " table-hover" appended when
            // ENABLEROWHOVER is true, e.g. "tbl" becomes "tbl table-hover".
            tableInputParams.put("class", tableDetails.get("TABLE_CSS_CLASS") + rowhoverCss);
            tableInputParams.put("displayHeader", Boolean.parseBoolean(tableDetails.get("DISPLAYHEADER")));
            tableInputParams.put("tableViewId", tableviewId);
            // The same tableInputParams object is stored, so the later getTableRowList call sees
            // every value set above.
            returnObject.put("tableparams", tableInputParams);
            // Get Table Headings
            JSONObject headingdetails = new JSONObject();
            // alist is reused for the row cells, so headings and cells follow the same COLUMNINDEX
            // order.
            ArrayList alist = getColumnsList(tableviewId, rb);
            JSONArray tableColumnList = new JSONArray();
            for (Object column : alist) {
                JSONObject col = new JSONObject();
                // Keys are lower-case because getColumnsList lower-cases every column name.
                HashMap colMap = (HashMap) column;

                String columnAlias = (String) colMap.get("columnalias");
                col.put("visible", colMap.get("visible"));
                col.put("displayName", colMap.get("displayname"));
                col.put("columnalias", colMap.get("columnalias")); // Sort and search actions will be based on columnname
                col.put("sortenabled", colMap.get("sortenabled"));
                col.put("searchenabled", colMap.get("searchenabled"));
                col.put("column_conf_id", colMap.get("column_conf_id"));
                col.put("columnType", colMap.get("viewname"));
                // is_trim_text is stringified before parsing, so a null value counts as false.
                if (Boolean.parseBoolean(colMap.get("is_trim_text").toString())) {
                    col.put("istrimText", true);
                    col.put("trimTextWidth", colMap.get("trim_text_width"));
                }
                // For example, sortColumn "NAME" with a sortAction other than "null" marks only
                // the column whose alias is NAME and adds its sortorder.
                if (sortAction != null && !sortAction.equals("null") && columnAlias.equals(sortColumn)) {
                    col.put("isSortedColumn", true);
                    col.put("sortorder", sortOrder);
                }

                // Puts back the text already entered in this column's filter.
                if (searchData.has(columnAlias)) {
                    col.put("searchString", searchData.get(columnAlias));
                }
                if (colgroup) {
                    col.put("colgroup", colMap.get("colgroup") != null ? colMap.get("colgroup") : "");
                }
                if (colMap.containsKey("cssclass")) {
                    col.put("class", colMap.get("cssclass"));
                }
                // headingtransformer names a public method of this class taking (JSONObject,
                // HashMap, ADSResourceBundle), such as selectDeselectAllAction. It receives the
                // heading object and the column definition, and its return value replaces the
                // heading. If the lookup or the call fails, the error is logged and the heading
                // built so far is kept.
                String colTransformer = (String) colMap.get("headingtransformer");
                if (colTransformer != null) {
                    try {
                        Class[] argTypes = new Class[]{JSONObject.class, HashMap.class, ADSResourceBundle.class};
                        Method method = this.getClass().getMethod(colTransformer, argTypes);

                        Object[] arglist = new Object[3];
                        arglist[0] = col;
                        arglist[1] = colMap;
                        arglist[2] = rb;
                        col = (JSONObject) method.invoke(this, arglist);

                    } catch (Exception e) {
                        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                    }
                }
                tableColumnList.put(col);
            }
            headingdetails.put("headinglist", tableColumnList);
            returnObject.put("headingdetails", headingdetails);

            JSONObject rowdetails = new JSONObject();
            // Rows are built from the same tableInputParams and column definitions used for the
            // headings.
            rowdetails.put("rowlist", getTableRowList(list, tableInputParams, alist, tableviewId, uniqueColumnName, tableDetails, cReq, rowIdPrefix));
            returnObject.put("rowdetails", rowdetails);
            // getTableNavigationData returns null when SHOW_NAVIGATION is "false", and org.json's
            // put with a null value leaves tablenavigate out of the result.
            returnObject.put("tablenavigate", EmberTableConfig.getInstance().getTableNavigationData(tableviewid, tableNavigate));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return returnObject;
    }

    /**
     * Loads the view's column definitions ordered by COLUMNINDEX, as maps keyed by lower-cased
     * column name (e.g. COLUMNALIAS becomes columnalias, VIEWNAME becomes viewname). DISPLAYNAME
     * is replaced by its localized text. Returns an empty list when the view has no columns or the
     * query fails.
     */
    private ArrayList<HashMap<String, Object>> getColumnsList(Long tableviewId, ADSResourceBundle rb) {
        ArrayList<HashMap<String, Object>> retList = new ArrayList<HashMap<String, Object>>();
        try {
            Criteria crit = new Criteria(Column.getColumn("UEBAColumnConfiguration", "TABLE_VIEW_ID"), tableviewId, 0);
            Table table = new Table("UEBAColumnConfiguration");
            SelectQuery sq = new SelectQueryImpl(table);
            sq.setCriteria(crit);
            ArrayList<Column> colList = new ArrayList<Column>();
            colList.add(Column.getColumn("UEBAColumnConfiguration", "*"));
            sq.addSelectColumns(colList);
            // Sorting by COLUMNINDEX fixes the left-to-right order of both headings and cells.
            SortColumn sortColumn = new SortColumn("UEBAColumnConfiguration", "COLUMNINDEX", true);
            sq.addSortColumn(sortColumn);
            DataObject dob = CommonUtil.getPersistence().get(sq);
            if (!dob.isEmpty()) {
                Iterator iter = dob.getRows("UEBAColumnConfiguration");
                while (iter.hasNext()) {
                    HashMap<String, Object> rowMap = new HashMap<String, Object>();
                    Row row = (Row) iter.next();
                    List alist = row.getColumns();
                    for (Object key : alist) {
                        Object value;
                        // Both casings are tested because the name is checked before lower-casing;
                        // a null display name is kept as null rather than looked up.
                        if ((key.equals("DISPLAYNAME") || key.equals("displayname")) && row.get((String) key) != null) {
                            value = rb.getString(row.get((String) key).toString()); // Returns Language Value
                        } else {
                            value = row.get((String) key);
                        }
                        rowMap.put(key.toString().toLowerCase(), value);
                    }
                    retList.add(rowMap);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return retList;
    }

    /**
     * Converts each data row into {rowId, rowvalues:[cell, ...]}, with one cell per column
     * definition in column order. A cell's columnValue goes through format conversion, default
     * text, type-specific fields, optional GDPR masking and an optional transformer. The row
     * object then goes through the optional ROWTRANSFORMER. A failing transformer is logged and
     * its cell or row is kept; any other exception ends the loop and returns the rows converted so
     * far.
     */
    private JSONArray getTableRowList(List list, JSONObject tableInputParams, ArrayList columnlist, Long tableviewId, String uniqueColumnName, HashMap<String, String> tableDetails, ClientRequest cReq, String rowIdPrefix) {

        JSONArray tablerowlist = new JSONArray();
        try {
            ADSResourceBundle rb = cReq.getRb();
            // The masking handler and the GDPR flag are read once and reused for all rows and
            // cells.
            PiiValueHandler piiValueHandler = MetaDataUtil.getPiiValueHandler();
            boolean isGDPREnabled = GeneralUtil.isGDPREnabled();
            for (Object obj : list) {
                HashMap rowMap = new HashMap();
                // Normalizes the row into rowMap whatever its type. A HashMap is used directly;
                // Properties entries, Hashtable entries and Row columns are copied. Any other type
                // leaves an empty map, so every cell falls back to its default text.
                if (obj instanceof HashMap) {
                    rowMap = (HashMap) obj;
                } else if (obj instanceof Properties) {
                    Properties properties = (Properties) obj;
                    Iterator iter = properties.keySet().iterator();
                    while (iter.hasNext()) {
                        Object name = iter.next();
                        Object propertyObject = properties.get(name);
                        // A nested Properties value is flattened one level into a JSONObject, so
                        // transformers can read its entries by name.
                        if (propertyObject instanceof Properties) {
                            Properties innerProperties = (Properties) propertyObject;
                            JSONObject innerPropertyObject = new JSONObject();
                            Iterator innerIter = innerProperties.keySet().iterator();
                            while (innerIter.hasNext()) {
                                Object innerName = innerIter.next();
                                innerPropertyObject.put(innerName.toString(), innerProperties.get(String.valueOf(innerName)));
                            }
                            rowMap.put(name, innerPropertyObject);
                        } else {
                            rowMap.put(name, properties.get(String.valueOf(name)));
                        }
                    }
                } else if (obj instanceof Hashtable) {
                    rowMap.putAll((Hashtable) obj);
                } else if (obj instanceof Row) {
                    Row tableDataRow = (Row) obj;
                    Iterator iter = tableDataRow.getColumns().iterator();
                    while (iter.hasNext()) {
                        Object name = iter.next();
                        rowMap.put(name, tableDataRow.get(String.valueOf(name)));
                    }
                }

                JSONObject row = new JSONObject();
                JSONArray colValues = new JSONArray();
                for (Object colObj : columnlist) {
                    JSONObject col = new JSONObject();
                    HashMap colMap = (HashMap) colObj;
                    String textConversion = (String) colMap.get("date_format");
                    // Cells are looked up by columnalias, which must match the key used in the row
                    // data.
                    Object columnValue = rowMap.get(colMap.get("columnalias"));
                    String columnAlias = colMap.get("columnalias").toString();
                    // TIMESTAMP formatting goes through String.valueOf, so a missing value reaches
                    // formatDate as "null" and is shown as "-".
                    if (textConversion != null && textConversion.equals("TIMESTAMP")) {
                        columnValue = formatDate(String.valueOf(columnValue), rb, cReq.getLocale());
                    } else if (textConversion != null && textConversion.equals("LANG") && columnValue != null) {
                        columnValue = rb.getString((String) columnValue);
                    }
                    // Default text applies to null and to the text "null" in any case, and only
                    // when default_text is set; a default_text of "null" leaves the value as it
                    // was.
                    if (columnValue == null || columnValue.toString().equalsIgnoreCase("null")) {
                        String defaultTextText = colMap.get("default_text").toString();
                        if (!defaultTextText.equals("null")) {
                            columnValue = rb.getString(defaultTextText);
                        }
                    }
                    // TIME_PERIOD rereads the raw row value and discards any conversion or default
                    // applied above. That value must be a Long holding minutes; e.g. 90 yields the
                    // bundle's every, hours, and, minutes texts around 1 and 30.
                    if (columnAlias != null && columnAlias.equals("TIME_PERIOD")) {
                        columnValue = getTimePeriodText((Long) rowMap.get(colMap.get("columnalias")), rb);
                    }
                    String columnType = (String) colMap.get("viewname");
                    switch (columnType) {
                        // Data cells become strings with localized prefix and suffix text wrapped
                        // around them, e.g. value 5 with prefix text P and suffix text S becomes
                        // P5S.
                        case "data":
                            columnValue = String.valueOf(columnValue);
                            if (colMap.get("suffix_text") != null) {
                                columnValue = columnValue + rb.getString((String) colMap.get("suffix_text"));
                            }
                            if (colMap.get("prefix_text") != null) {
                                columnValue = rb.getString((String) colMap.get("prefix_text")) + columnValue;
                            }
                            if (colMap.get("prefix_icon") != null) {
                                col.put("prefix_icon", colMap.get("prefix_icon"));
                            }
                            if (colMap.get("suffix_icon") != null) {
                                col.put("suffix_icon", colMap.get("suffix_icon"));
                            }
                            col.put("escapehtml", colMap.get("escape_html"));
                            break;
                        case "link":

                            if (colMap.get("suffix_text") != null) {
                                col.put("postText", rb.getString((String) colMap.get("suffix_text")));
                            }
                            if (colMap.get("prefix_text") != null) {
                                col.put("preText", rb.getString((String) colMap.get("prefix_text")));

                            }
                            // link_text is first tried as a row key, giving a per-row link label;
                            // only when the row lacks that key is it used as a resource key for
                            // fixed text.
                            if (rowMap.containsKey(colMap.get("link_text"))) {
                                col.put("linkText", rowMap.get(colMap.get("link_text")));
                            } else {
                                col.put("linkText", rb.getString((String) colMap.get("link_text")));
                            }

                            col.put("actionName", colMap.get("actionname"));
                            col.put("escapehtml", colMap.get("escape_html"));
                            break;
                        case "icon":
                            // For icon cells, cssclass is itself looked up in the resource bundle
                            // to obtain the icon class.
                            col.put("iconClass", rb.getString((String) colMap.get("cssclass")));
                            col.put("actionName", colMap.get("actionname"));
                            break;
                        case "actions":
                            // Row actions are queried again for every actions cell of every row.
                            JSONArray actionsList = getActionsList(tableviewId, "rowAction");
                            JSONArray actionsArray = new JSONArray();
                            for (int k = 0; k < actionsList.length(); k++) {
                                JSONObject action = new JSONObject();
                                action.put("cellId", actionsList.getJSONObject(k).get("ACTION_ID"));
                                action.put("actionName", actionsList.getJSONObject(k).get("METHOD_NAME"));
                                // An action whose ACTION_NAME contains enabledisableAction shows a
                                // state icon chosen by the row's IS_ENABLED, which must be a
                                // Boolean; other actions use their own ICON_CLASS.
                                if (actionsList.getJSONObject(k).getString("ACTION_NAME").contains("enabledisableAction")) {
                                    if ((boolean) rowMap.get("IS_ENABLED")) {
                                        action.put("iconClass", "ueba-icon icn-ok");
                                    } else {
                                        action.put("iconClass", "ueba-icon icn-cancel");
                                    }
                                } else {
                                    action.put("iconClass", "ueba-icon " + actionsList.getJSONObject(k).getString("ICON_CLASS"));
                                }
                                actionsArray.put(action);
                            }
                            // Reserves 26px per action, e.g. three actions give "min-width:78px".
                            col.put("style", "min-width:" + (26 * actionsList.length()) + "px");
                            col.put("actionsArray", actionsArray);
                            break;
                        case "component":
                            col.put("componentName", colMap.get("actionname"));
                            break;
                        case "checkbox":
                            if (colMap.get("actionname") != null) {
                                col.put("actionName", colMap.get("actionname"));
                            }
                            // The checkbox id is the cell value after the conversions above.
                            col.put("id", columnValue);
                            break;
                        case "radio":
                            if (colMap.get("actionname") != null) {
                                col.put("actionName", colMap.get("actionname"));
                            }
                            break;
                        default:
                            break;
                    }

                    // Masking runs after the switch and before columnValue is stored, so both the
                    // rendered value and any transformer see the masked value. When GDPR is
                    // enabled, data_mask_type is read for every column, so it must not be null.
                    if (isGDPREnabled && !colMap.get("data_mask_type").toString().equalsIgnoreCase("NONE")) {
                        columnValue = piiValueHandler.getMaskedValue(columnValue, colMap.get("data_mask_type").toString(), colMap.get("mask_offset"));
                    }
                    col.put("columnValue", columnValue);
                    // A transformer name inside the tabletransformers package is instantiated by
                    // class name for each cell and given the column definition and the row. Any
                    // other name is a public method of this class called with (cell, rowMap,
                    // bundle), such as entityNameTransformer; unlike heading transformers, it gets
                    // the row rather than the column definition. Its return value replaces the
                    // cell.
                    String colTransformer = (String) colMap.get("transformer");
                    if (colTransformer != null) {
                        try {
                            if (colTransformer.contains("com.zoho.za.ueba.client.api.common.transformers.tabletransformers")) {
                                Class classToInvoke = Class.forName(colTransformer);
                                TableTransformer transformer = (TableTransformer) classToInvoke.newInstance();
                                col = transformer.updateColumnObject(col, colMap, rowMap, rb);
                            } else {
                                Class[] argTypes = new Class[]{JSONObject.class, HashMap.class, ADSResourceBundle.class};
                                Method method = this.getClass().getMethod(colTransformer, argTypes);
                                Object[] arglist = new Object[3];
                                arglist[0] = col;
                                arglist[1] = rowMap;
                                arglist[2] = rb;
                                col = (JSONObject) method.invoke(this, arglist);
                            }
                        } catch (Exception e) {
                            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                        }
                    }
                    colValues.put(col);
                }
                // rowId is set only when the unique column has a value; e.g. prefix "user_" with
                // value 42 gives "user_42", and with no prefix the raw value is used.
                if (rowMap.get(uniqueColumnName) != null) {
                    row.put("rowId", rowIdPrefix != null ? rowIdPrefix + rowMap.get(uniqueColumnName) : rowMap.get(uniqueColumnName));
                }
                // ROWTRANSFORMER is the text "null" when unset, and otherwise names a method of
                // this class, such as baseModelIdTransformer, that adds row-level fields. It runs
                // before rowvalues is attached, so it cannot replace the cells.
                String rowTransformer = tableDetails.get("ROWTRANSFORMER");
                if (!rowTransformer.equals("null")) {
                    try {
                        Class[] argTypes = new Class[]{JSONObject.class, HashMap.class, ADSResourceBundle.class};
                        Method method = this.getClass().getMethod(rowTransformer, argTypes);
                        Object[] arglist = new Object[3];
                        arglist[0] = row;
                        arglist[1] = rowMap;
                        arglist[2] = rb;
                        row = (JSONObject) method.invoke(this, arglist);

                    } catch (Exception e) {
                        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                    }
                }
                row.put("rowvalues", colValues);
                tablerowlist.put(row);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tablerowlist;
    }

    /**
     * Builds the toolbar and pager block: group actions, left and right fields from
     * UEBATableNavigateConfiguration, search flags, and the page and range controls. When
     * SHOW_PAGE_NAVIGATION is true, tablenavigate must carry start and totalcount, and any
     * rangevalue there overrides PAGELENGTH.
     */
    private JSONObject getTableNavigationData(String tableviewid, JSONObject tablenavigate) {
        JSONObject navigateData = new JSONObject();
        try {
            HashMap<String, String> tableDetails = EmberTableConfig.getInstance().getTableDetails(tableviewid);
            Long tableviewId = Long.parseLong(tableDetails.get("TABLE_VIEW_ID"));
            String showNavigation = tableDetails.get("SHOW_NAVIGATION");
            if (showNavigation.equals("false")) {
                return null;
            }
            JSONArray actionsList = getActionsList(tableviewId, "groupAction");
            JSONArray actionsArray = new JSONArray();
            for (int k = 0; k < actionsList.length(); k++) {
                // Each group action is wrapped as {cellinfo:{columnType:"icon"}, celldata:{cellId,
                // actionName, iconClass}}, the same shape used for the navigation fields below.
                JSONObject cellinfo = new JSONObject().put("columnType", "icon");
                JSONObject action = new JSONObject();
                action.put("cellId", actionsList.getJSONObject(k).get("ACTION_ID"));
                action.put("actionName", actionsList.getJSONObject(k).get("METHOD_NAME"));
                action.put("iconClass", "ueba-icon " + actionsList.getJSONObject(k).getString("ICON_CLASS"));
                JSONObject actionobj = new JSONObject();
                actionobj.put("cellinfo", cellinfo);
                actionobj.put("celldata", action);
                actionsArray.put(actionobj);
            }

            JSONArray navigateLeft = new JSONArray();
            JSONArray navigateRight = new JSONArray();
            JSONArray navigateConfiguration = gettablenavigateConfigurations(tableviewId);
            for (int i = 0; i < navigateConfiguration.length(); i++) {
                JSONObject navigateObject = navigateConfiguration.getJSONObject(i);
                JSONObject resultObject = new JSONObject();
                JSONObject cellinfo = new JSONObject();
                // For IS_COMPONENT fields, FIELD_TYPE is rendered as a component name; otherwise
                // FIELD_TYPE itself is the cell kind.
                if (Boolean.parseBoolean(navigateObject.get("IS_COMPONENT").toString())) {
                    cellinfo.put("columnType", "component");
                    cellinfo.put("componentName", navigateObject.get("FIELD_TYPE").toString());
                } else {
                    cellinfo.put("columnType", navigateObject.get("FIELD_TYPE").toString());
                }
                // has() is false for a null FIELD_CSS_CLASS because gettablenavigateConfigurations
                // drops null columns when it puts them.
                if (navigateObject.has("FIELD_CSS_CLASS")) {
                    cellinfo.put("class", navigateObject.get("FIELD_CSS_CLASS").toString());
                }
                JSONObject celldata;
                // PARSE_FIELD_DATA chooses between reshaping FIELD_DATA through parseFieldData and
                // using the stored JSON text as it is.
                if (Boolean.parseBoolean(navigateObject.get("PARSE_FIELD_DATA").toString())) {
                    celldata = parseFieldData(navigateObject);
                } else {
                    celldata = new JSONObject(navigateObject.get("FIELD_DATA").toString());
                }
                resultObject.put("cellinfo", cellinfo);
                resultObject.put("celldata", celldata);
                if (Boolean.parseBoolean(navigateObject.get("POST_SEPERATOR").toString())) {
                    resultObject.put("post_seperator", true);
                } else {
                    resultObject.put("post_seperator", false);
                }
                // Fields whose position is neither left nor right are built but never shown.
                String fielposition = navigateObject.get("FIELD_POSITION").toString();
                if (fielposition.equalsIgnoreCase("left")) {
                    navigateLeft.put(resultObject);
                } else if (fielposition.equalsIgnoreCase("right")) {
                    navigateRight.put(resultObject);
                }

            }

            navigateData.put("tableViewId", tableviewId);
            if (Boolean.parseBoolean(tableDetails.get("SEARCHENABLED"))) {
                navigateData.put("searchEnabled", true);
                navigateData.put("searchAction", tableDetails.get("SEARCHACTION"));
                navigateData.put("searchType", tableDetails.get("SEARCH_TYPE"));
            }
            // A separator before the search box appears when anything sits to its left, whether
            // group actions or left fields.
            if ((actionsArray.length() > 0) || (navigateLeft.length() > 0)) {
                navigateData.put("searchSeperator", true);
            }
            navigateData.put("actionsArray", actionsArray);
            if (navigateLeft.length() > 0) {
                navigateData.put("actionSeperator", true);
            }
            navigateData.put("navigateatleft", navigateLeft);
            navigateData.put("navigateatright", navigateRight);

            boolean showpageNavigation = Boolean.parseBoolean(tableDetails.get("SHOW_PAGE_NAVIGATION"));
            boolean showrangeDroddown = Boolean.parseBoolean(tableDetails.get("SHOW_RANGE_DROPDOWN"));
            // For example, PAGELENGTH 25 with a tablenavigate rangevalue of 50 shows 50 both in
            // the pager and as the dropdown selection.
            Long rangevalue = Long.parseLong(tableDetails.get("PAGELENGTH"));
            if (tablenavigate.has("rangevalue")) {
                rangevalue = Long.parseLong(tablenavigate.get("rangevalue").toString());
            }
            if (showpageNavigation) {
                navigateData.put("pagenavigationClickaction", tableDetails.get("PAGE_NAVIGATION_CLICKACTION"));
                navigateData.put("start", Long.parseLong(tablenavigate.get("start").toString()));
                navigateData.put("rangevalue", rangevalue);
                navigateData.put("totalcount", Long.parseLong(tablenavigate.get("totalcount").toString()));
                navigateData.put("showpageNavigation", showpageNavigation);

            }
            if (showrangeDroddown) {
                navigateData.put("rangeClickaction", tableDetails.get("RANGE_CLICKACTION"));
                navigateData.put("rangevalue", rangevalue);
                // RANGE_ARRAY_TYPE picks Type1 or Type2; any other name gives null, which leaves
                // rangearray out.
                navigateData.put("rangearray", this.rangearrayMap.get(tableDetails.get("RANGE_ARRAY_TYPE")));
                navigateData.put("showrangeDropdown", showrangeDroddown);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return navigateData;
    }

    /**
     * Returns a view's actions of one type ("rowAction" or "groupAction") by joining
     * EmberTableActionsMapping to EmberTableActionsList on ACTION_ID. Each action is returned as
     * {ACTION_ID, ACTION_NAME, METHOD_NAME, ICON_CLASS}. The result is empty when nothing matches
     * or the query fails.
     */
    private JSONArray getActionsList(Long tableviewId, String actionType) {
        JSONArray actionsList = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("EmberTableActionsMapping"));
            query.addSelectColumn(Column.getColumn("EmberTableActionsMapping", "*"));
            Join join = new Join("EmberTableActionsMapping", "EmberTableActionsList", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 1);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("EmberTableActionsList", "*"));
            Criteria crit = new Criteria(Column.getColumn("EmberTableActionsMapping", "TABLE_ID"), tableviewId, 0);
            crit = crit.and(new Criteria(Column.getColumn("EmberTableActionsList", "ACTION_TYPE"), actionType, 0));
            query.setCriteria(crit);
            DataObject dobj = CommonUtil.getPersistence().get(query);
            if (!dobj.isEmpty()) {
                // Rows are read from the list table because the name, method and icon columns live
                // there.
                for (Iterator iter = dobj.getRows("EmberTableActionsList"); iter.hasNext();) {
                    Row row = (Row) iter.next();
                    JSONObject action = new JSONObject();
                    action.put("ACTION_ID", row.get("ACTION_ID"));
                    action.put("ACTION_NAME", row.get("ACTION_NAME"));
                    action.put("METHOD_NAME", row.get("METHOD_NAME"));
                    action.put("ICON_CLASS", row.get("ICON_CLASS"));
                    actionsList.put(action);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return actionsList;
    }

    /**
     * Returns every UEBATableNavigateConfiguration row for the view as a JSONObject of all its
     * columns; because org.json's put removes a key for a null value, null columns are simply
     * absent.
     */
    private JSONArray gettablenavigateConfigurations(Long tableviewId) {
        JSONArray retArray = new JSONArray();
        try {
            Criteria crit = new Criteria(Column.getColumn("UEBATableNavigateConfiguration", "TABLE_VIEW_ID"), tableviewId, 0);
            DataObject dobj = CommonUtil.getPersistence().get("UEBATableNavigateConfiguration", crit);
            if (!dobj.isEmpty()) {
                for (Iterator iter = dobj.getRows("UEBATableNavigateConfiguration"); iter.hasNext();) {
                    Row row = (Row) iter.next();
                    JSONObject obj = new JSONObject();
                    List columnList = row.getColumns();
                    for (Object object : columnList) {
                        obj.put(object.toString(), row.get(object.toString()));
                    }
                    retArray.put(obj);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return retArray;

    }

    /**
     * Button fields pass FIELD_DATA through whole; bs-select fields keep only dropdownid, as an
     * integer under uniqueid, e.g. {"dropdownid":"7"} becomes {"uniqueid":7}. Any other type
     * yields an empty object.
     */
    private JSONObject parseFieldData(JSONObject navigateObject) {
        JSONObject data = new JSONObject();
        try {
            String fieldType = navigateObject.get("FIELD_TYPE").toString();
            JSONObject fieldData = new JSONObject(navigateObject.get("FIELD_DATA").toString());
            if (fieldType.equalsIgnoreCase("Button")) {
                data = fieldData;
            } else if (fieldType.equalsIgnoreCase("bs-select")) {
                int dropdownId = Integer.parseInt(fieldData.get("dropdownid").toString());
                data.put("uniqueid", dropdownId);
            }

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return data;
    }

    /**
     * Formats an epoch value with DateTimeUtil for the request locale; "null" gives "-" and "0"
     * gives the localized yet-to-fetch message instead of a date.
     */
    private static String formatDate(String timeStamp, ADSResourceBundle rb, Locale locale) {
        if (timeStamp == null || timeStamp.equals("null")) {
            return "-";
        }
        if (timeStamp.equals("0")) {
            return rb.getString("ueba.common.status_msg.yet_to_fetch_event_data");
        }
        // A 10-character value is treated as seconds and padded to milliseconds by appending three
        // zeros; values of any other length are taken as milliseconds.
        if (timeStamp.length() == 10) {
            timeStamp = timeStamp + "000";
        }
        Long timestamp = Long.parseLong(timeStamp);
        return DateTimeUtil.formatDate(timestamp, locale);
    }

    /**
     * Converts a minute count into localized text, using only minutes below 60 and otherwise whole
     * hours plus any remaining minutes. For example, 45 gives every 45 minutes, 120 gives every 2
     * hours, and 135 gives every 2 hours and 15 minutes.
     */
    private String getTimePeriodText(Long msTimePeriod, ADSResourceBundle rb) {
        String msTimePeriodText;
        long msHour = msTimePeriod / 60;
        if (msHour == 0) {
            msTimePeriodText = rb.getString("ueba.common.text.every") + " " + msTimePeriod + " " + rb.getString("ueba.common.text.minutes");
        } else {
            long msMinute = msTimePeriod % 60;
            msTimePeriodText = rb.getString("ueba.common.text.every") + " " + msHour + " " + rb.getString("ueba.common.text.hours");
            if (msMinute != 0) {
                msTimePeriodText = msTimePeriodText + " " + rb.getString("ueba.common.text.and") + " " + msMinute + " " + rb.getString("ueba.common.text.minutes");
            }
        }
        return msTimePeriodText;
    }

    /**
     * Column transformer: for an ENTITY_NAME containing a backslash, shows only the part after the
     * first backslash, e.g. "A\B" becomes "B" and "A\B\C" also becomes "B". Names without a
     * backslash keep the cell's value.
     */
    public JSONObject entityNameTransformer(JSONObject colObject, HashMap rowMap, ADSResourceBundle rb) {
        try {
            String entityName = rowMap.get("ENTITY_NAME").toString();
            if (entityName.contains("\\") && entityName.split("\\\\").length >= 2) {
                colObject.put("columnValue", entityName.split("\\\\")[1]);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * Column transformer: uses LAST_RUN_STATUS as an index into ReportScheduleManager.status,
     * localizes that entry into status, and adds schedule_id. A missing or out-of-range status is
     * logged and the cell is returned without either field.
     */
    public JSONObject statusHistoryTransformer(JSONObject colObject, HashMap rowMap, ADSResourceBundle rb) {
        try {
            Integer status = Integer.parseInt(rowMap.get("LAST_RUN_STATUS").toString());

            colObject.put("status", rb.getString(ReportScheduleManager.status[status]));
            colObject.put("schedule_id", rowMap.get("UEBA_REPORTS_SCHEDULE_ID").toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

    /**
     * Row transformer: copies BASE_MODEL_ID and ANOMALY_TYPE from the data row onto the row
     * object.
     */
    public JSONObject baseModelIdTransformer(JSONObject row, HashMap rowMap, ADSResourceBundle rb) {
        try {
            row.put("baseModelId", rowMap.get("BASE_MODEL_ID"));
            row.put("anomalyType", rowMap.get("ANOMALY_TYPE"));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return row;
    }

    /**
     * Heading transformer: when it is invoked, the column's headingtransformer value is this
     * method's own name, and that name is stored as the heading's columnAction.
     */
    public JSONObject selectDeselectAllAction(JSONObject colObject, HashMap colMap, ADSResourceBundle rb) {
        try {
            colObject.put("columnAction", colMap.get("headingtransformer"));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return colObject;
    }

}
