/*
 * Serves one page of a sortable, searchable alerts table by building a single Elasticsearch bool
 * query over the "ueba_alerts_*" indices and reshaping the hits into table rows. execute drives
 * the whole path: it stamps a per-user CUSTOM_STRUCTURE onto the request, sets paging and sorting
 * on an ESRetriever, adds column-search clauses, then access, time-range, filter and widget
 * clauses to one shared BoolQueryBuilder, runs the search, maps each hit onto the table's column
 * list, formats it and prefixes every key with "AlertTable_". The other interface methods are
 * empty or return null. Any exception reaching execute produces status 7427 instead of data.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.manageengine.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.response.ResponseBuilder;
import com.manageengine.ads.fw.common.response.ResponseType;
import com.manageengine.ads.fw.common.table.TableUniqueIdentifier;
import com.manageengine.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.manageengine.ads.fw.common.table.model.ADSUITableModel;
import com.manageengine.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.zoho.za.ueba.client.api.alerts.ManageProfileUtil;
import com.zoho.za.ueba.client.api.common.FieldInfo;
import com.zoho.za.ueba.client.api.common.adsembertable.ADSClientIndexDataFormatter;
import com.zoho.za.ueba.client.api.reports.reportsdisplay.ReportsDisplayUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.alert.profilemanager.AlertSeverity;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.queryparser.classic.QueryParser;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only execute does work here; every other lifecycle hook of ADSUITableModel is left empty or
 * returns null, so a caller relying on those hooks gets no data from them.
 */
public class AlertTableModel implements ADSUITableModel {
    public void execute(ClientRequestHandler clientRequestHandler, JSONObject tableRequest, ResponseBuilder responseBuilder) {

        // Set before the try so that the failure response carrying status 7427 is also sent as
        // JSON.
        clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        try {
            // Runs first so the BaseClientTableRequestHandler below is built from a request that
            // already carries CUSTOM_STRUCTURE.
            processRequestObject(clientRequestHandler,tableRequest);
            BaseClientTableRequestHandler baseClientTableRequestHandler =  new BaseClientTableRequestHandler(tableRequest, clientRequestHandler.getLocale());
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(clientRequestHandler.getLocale());
            ESRetriever esRetriever =  new ESRetriever("ueba_alerts_*");
            BoolQueryBuilder bQuery= new BoolQueryBuilder();

            // STARTFROM arrives 1-based while setRange takes a 0-based offset; STARTFROM 21 with
            // LIMIT 20 gives offset 20 and 20 rows. A missing STARTFROM gives offset 0, and a
            // missing LIMIT gives 0 through optInt.
            esRetriever.setRange( tableRequest.optInt("STARTFROM", 1)-1 , tableRequest.optInt("LIMIT"));
            String sortColumn = tableRequest.optString("SORTBY", "ALERT_GENERATED_TIME");
            // The client's "TIME" column is sorted by the stored ALERT_GENERATED_TIME field.
            if(sortColumn.equalsIgnoreCase("TIME")){
                sortColumn ="ALERT_GENERATED_TIME";
            }
            int sortOrder=tableRequest.optInt("SORTTYPE",1);

            // SORTTYPE 0 passes true and any other value, including the default 1, passes false.
            // Both sort fields get the same direction.
            esRetriever.addSortField(sortColumn, sortOrder==0);
            // ALERT_ID is a secondary sort, so rows that tie on the chosen column still come back
            // in a fixed order from page to page.
            esRetriever.addSortField("ALERT_ID", sortOrder==0);
            // Search clauses and default criteria are all must clauses on the same bQuery, so they
            // combine with AND whatever order they are added in.
            addSearchQuery(tableRequest,bQuery,clientRequestHandler,rb);
            addDefaultCriteriaForEmberTable(clientRequestHandler.getUserID(),tableRequest,bQuery);
            esRetriever.setQuery(bQuery);
            List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();

            LinkedList<HashMap<FieldInfo<String>, Object>> resultList =this.getRequestedFieldsFromArray(searchHits,baseClientTableRequestHandler.getTableIdentifier(),clientRequestHandler.getLocale(),rb);
            // Rows are first formatted for the user's locale, time zone and date format;
            // customizeSearchResults then renames their keys with the table prefix.
            responseBuilder.setResponse(customizeSearchResults(ADSClientIndexDataFormatter.getInstence().getTransformedData(resultList, clientRequestHandler.getLocale(), clientRequestHandler.getTimeZone(), DateTimeUtil.getDateFormat())));
            // The total is the full hit count, not the page size, so the client can page through
            // all matches.
            responseBuilder.setTotalCount(esRetriever.getTotalHits());
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            // Missing START_TIME, END_TIME, filterData or widgetData, and access-query failures,
            // all end here with status 7427 and no rows.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }

    }
    /**
     * Returns null; execute builds its own BaseClientTableRequestHandler instead.
     */
    public BaseClientTableRequestHandler loadRequestHandler(JSONObject jsonObject, Locale locale) throws BaseStatusCode {

        return null;
    }

    public void preAction(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
    }

    public ClientTableDataAdapter loadAdapter(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler) throws BaseStatusCode {

        return null;
    }


    public void initializeDataAdapters(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter, ResponseBuilder responseBuilder) {

    }

    public void selectColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter) throws BaseStatusCode, JSONException {


    }


    public void addSortColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter) throws BaseStatusCode, JSONException {

    }


    public void updateAdapterSettings(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter) {


    }

    public void addCriteriaForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {

    }


    public void finalizeSelectQuery(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter, ResponseBuilder responseBuilder) {


    }


    public JSONArray loadResult(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
        return null;
    }

    public JSONArray postProcessResult(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter, ResponseBuilder responseBuilder, JSONArray jsonArray) throws BaseStatusCode, JSONException {

        return null;
    }

    /**
     * Interface overload that returns null; execute calls the protected one-argument
     * customizeSearchResults instead.
     */
    public JSONArray customizeSearchResults(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, JSONArray jsonArray) throws BaseStatusCode {

        return null;
    }

    public void postAction(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler baseClientTableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {

    }

    /**
     * Changes the caller's request in place. For user 5 it adds CUSTOM_STRUCTURE {UNIQUE_ID:
     * "UEBA_VIEW_ALERTS_5", REQUEST_PARAMS: {USER_ID: 5}}. A failure is only logged, and execute
     * goes on without it.
     */
    private void processRequestObject(ClientRequestHandler clientRequestHandler, JSONObject jsonObject) {
        try {
            JSONObject reportParameterObj = new JSONObject();
            JSONObject requestObject = new JSONObject();
            String id = "UEBA_VIEW_ALERTS_"+ clientRequestHandler.getUserID();
            reportParameterObj.put("USER_ID",clientRequestHandler.getUserID());
            requestObject.put("UNIQUE_ID", id);
            requestObject.put("REQUEST_PARAMS", reportParameterObj);
            jsonObject.put("CUSTOM_STRUCTURE",requestObject);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Each non-empty SEARCH_DATA entry becomes a must clause in a nested bool, so every searched
     * column has to match. The nested query is attached only after the loop ends, so an exception
     * on any entry drops all search clauses and the table is shown unfiltered by search.
     */
    private void addSearchQuery(JSONObject requestObj, BoolQueryBuilder bQuery, ClientRequestHandler clientRequestHandler, ADSResourceBundle rb){
        try {
            BoolQueryBuilder searchQuery = new BoolQueryBuilder();
            if (requestObj.has("SEARCH")) {
                JSONObject searchObj = requestObj.getJSONObject("SEARCH");
                JSONArray searchDataArr = searchObj.getJSONArray("SEARCH_DATA");
                // The locale suffix is passed to the helpers that turn typed display text into
                // matching ids.
                String suffix ="_"+UEBAI18N.getLocaleString(clientRequestHandler.getLocale());
                for (int i = 0; i < searchDataArr.length(); i++) {
                    JSONObject singleObj = searchDataArr.getJSONObject(i);
                    // Column IDs carry the same "AlertTable_" prefix that customizeSearchResults
                    // adds, so stripping it gives the index field name.
                    String key = singleObj.getString("ID").replace("AlertTable_","");
                    String value = singleObj.getString("VALUE");
                    if(value == null || value.length()==0){
                        continue;
                    }
                    switch (key){
                        // Typing the localized "unassigned" label matches alerts whose
                        // ASSIGNED_TO_ID is -1. Any other text breaks out of the switch to a
                        // contains-wildcard match on ASSIGNED_TO_NAME.
                        case "ASSIGNED_TO_NAME":
                            if(value.equalsIgnoreCase(rb.getString("ueba.alerts.unassigned"))){
                                searchQuery.must(ESQueryUtil.getTermQueryBuilder("ASSIGNED_TO_ID",-1));
                                continue;
                            }
                            break;
                        case "ALERT_STATUS":
                            // "-1" means no status filter. Any other value is escaped and matched
                            // exactly, and continue skips the wildcard match.
                            if(!value.equalsIgnoreCase("-1")){
                                value= QueryParser.escape(value);
                                searchQuery.must(ESQueryUtil.getTermsQueryBuilder(key, Arrays.asList(value)));
                            }
                            continue;
                        case "ALERT_PROFILE_ID":
                            // The typed text is resolved to matching profile ids, and the alert
                            // must carry one of them.
                            List<Long> profileIds = ManageProfileUtil.getProfileIds(value, suffix);
                            searchQuery.must(ESQueryUtil.getTermsQueryBuilder(key,profileIds));
                            continue;
                        case "SUB_CATEGORY_ID":
                            List<Long> subcategoryIds = ReportsDisplayUtil.getSubcategoryIds(value, "contains", suffix);
                            searchQuery.must(ESQueryUtil.getTermsQueryBuilder(key,subcategoryIds));
                            continue;
                        case "ENTITY_ID":
                            List<Long> entityIds = ManageAlertUtil.getEntityIds(value);
                            searchQuery.must(ESQueryUtil.getTermsQueryBuilder(key,entityIds));
                            continue;
                        case "CARD_ID":
                            List<Long> cardids = ManageAlertUtil.getCardIds(value, suffix);
                            searchQuery.must(ESQueryUtil.getTermsQueryBuilder(key,cardids));
                            continue;

                    }
                    // Reached for keys without a case and for ASSIGNED_TO_NAME text other than the
                    // unassigned label.
                    searchQuery.must(ESQueryUtil.getContainsWildcardQueryBuilder(key, value));
                }
                bQuery.must(searchQuery);
            }
        } catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * START_TIME, END_TIME, filterData and widgetData are required: getString and getJSONArray
     * throw when they are absent, and the exception propagates to execute. Administrators skip the
     * access restriction entirely.
     */
    private void addDefaultCriteriaForEmberTable(Long userId , JSONObject requestObj, BoolQueryBuilder bQuery) throws Exception {
        boolean isAdmin = UEBATechnicianHandler.isAdministrator();
        if (!isAdmin) {
            // Because of the check above, isAdmin is always false here.
            addUserAccessQuery(userId, isAdmin, bQuery);
        }
        // Both bounds are parsed as UTC and converted to epoch milliseconds for the range clause
        // on ALERT_GENERATED_TIME.
        Long startTime = DateTimeUtil.getUTCDate(requestObj.getString("START_TIME")).getTime();
        Long endTime = DateTimeUtil.getUTCDate(requestObj.getString("END_TIME")).getTime();
        bQuery.must(ESQueryUtil.getRangeQueryBuilder("ALERT_GENERATED_TIME", startTime, endTime));
        JSONArray filterData = requestObj.getJSONArray("filterData");
        JSONArray widgetData = requestObj.getJSONArray("widgetData");
        if(filterData.length()!=0){
            for (int i = 0 ; i< filterData.length(); i++) {
                String key = filterData.getJSONObject(i).getString("key");
                JSONArray valueArr = filterData.getJSONObject(i).getJSONArray("value");
                List<Object> value = new ArrayList<>();
                if(key.equals("ALERT_SEVERITY")){
                    for (int j=0 ; j< valueArr.length(); j++){
                        String severityKey = valueArr.getJSONObject(j).getString("key");
                        // Severity keys are turned into AlertSeverity ordinals, and the query
                        // matches on those numbers, not on the key text.
                        AlertSeverity severity=AlertSeverity.getSeverity(severityKey);
                        value.add(severity.ordinal());
                    }
                }else{
                    for (int j=0 ; j< valueArr.length(); j++){
                        value.add(valueArr.getJSONObject(j).getString("key"));
                    }
                }
                // Each filter key adds its own terms clause, so values within one key combine with
                // OR and different keys combine with AND.
                bQuery.must(ESQueryUtil.getTermsQueryBuilder(key,value));
            }
        }
        if(widgetData.length()!=0){
            // Only the first widget entry is read. "All", in any case, adds no severity clause.
            String value =widgetData.getJSONObject(0).getString("key");
            if(!value.equalsIgnoreCase("All")){
                bQuery.must(ESQueryUtil.getTermQueryBuilder("ALERT_SEVERITY",AlertSeverity.getSeverity(value).ordinal()));
            }
        }
        // Only when neither filters nor a widget are given is ALERT_STATUS limited to 1 or 2. Any
        // filter or widget selection removes this default.
        if(filterData.length()==0 && widgetData.length()==0){
            List<Integer> value = new ArrayList<>();
            value.add(1);
            value.add(2);
            bQuery.must(ESQueryUtil.getTermsQueryBuilder("ALERT_STATUS", value));
        }
    }

    /**
     * The two should clauses sit alone in a nested bool, so an alert passes when it belongs to one
     * of the user's alert profiles or is assigned to the user. Failures are rethrown, so execute
     * returns 7427 instead of running the query without the access clause.
     */
    private void addUserAccessQuery(Long userId, Boolean isAdmin, BoolQueryBuilder bQuery) {
        try {
            JSONArray alertProfile = ManageProfileUtil.alertProfiles(userId, isAdmin, false);
            BoolQueryBuilder accessQuery = new BoolQueryBuilder();
            List<Long> profileIds = new ArrayList<>();
            for (int i = 0; i < alertProfile.length(); i++) {
                profileIds.add(alertProfile.getJSONObject(i).getLong("ALERT_PROFILE_ID"));
            }
            accessQuery.should(ESQueryUtil.getTermsQueryBuilder("ALERT_PROFILE_ID", profileIds));
            accessQuery.should(ESQueryUtil.getTermQueryBuilder("ASSIGNED_TO_ID", userId));
            bQuery.must(accessQuery);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one map per hit, keyed by the table's configured columns; a column missing from the
     * document maps to null. An exception partway through is logged, and the rows built so far are
     * returned.
     */
    private LinkedList<HashMap<FieldInfo<String>, Object>> getRequestedFieldsFromArray(List<SearchHit> searchHits, TableUniqueIdentifier tableUniqueIdentifier, Locale locale,ADSResourceBundle rb)
    {
        LinkedList<HashMap<FieldInfo<String>, Object>> resultFromIndex = new LinkedList<>();
        try
        {
            List<FieldInfo<String>> selectFields =ADSClientIndexDataFormatter.getInstence().getColumnList(tableUniqueIdentifier);
            for(SearchHit hit : searchHits)
            {
                Map<String, Object>  source= hit.getSourceAsMap();
                // The numeric generation time is replaced by a locale-formatted string before
                // formatting.
                source.put("ALERT_GENERATED_TIME", DateTimeUtil.formatDate((Long) source.get("ALERT_GENERATED_TIME"), locale));
                // The index name and document id are joined with "###", because the wildcard index
                // pattern can match several indices and an id alone does not say which one holds
                // the document.
                source.put("INDEX_AND_ID", hit.getIndex()+"###"+hit.getId());
                // Fills in the localized unassigned label only when the document has no
                // ASSIGNED_TO_NAME key, which keeps it consistent with the ASSIGNED_TO_NAME search
                // case.
                source.putIfAbsent("ASSIGNED_TO_NAME",rb.getString("ueba.alerts.unassigned"));
                HashMap<FieldInfo<String>, Object> map = new HashMap<>();
                for(FieldInfo<String> field:selectFields){
                    map.put(field,source.get(field.getFieldKey()));
                }
                resultFromIndex.add(map);
            }
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return resultFromIndex;
    }
    /**
     * Changes each input row by adding isEdit false, then copies every key under an "AlertTable_"
     * prefix, so ALERT_ID becomes AlertTable_ALERT_ID and isEdit becomes AlertTable_isEdit. An
     * empty input gives an empty array.
     */
    protected JSONArray customizeSearchResults(JSONArray  resultJsonArray) throws JSONException {
        JSONArray finalArr = new JSONArray();
        for (int i=0 ; i<resultJsonArray.length(); i++){
            JSONObject rowObj = resultJsonArray.getJSONObject(i);
            rowObj.put("isEdit", false);
            JSONObject resultObj = new JSONObject();
            Iterator<String> it = rowObj.keys();
            while (it.hasNext()){
                String key = it.next();
                String modifiedKey = "AlertTable_"+key;
                resultObj.put(modifiedKey,rowObj.get(key));
            }
            finalArr.put(resultObj);
        }
        return finalArr;
    }
}
