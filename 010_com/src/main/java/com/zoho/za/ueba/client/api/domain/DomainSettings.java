/*
 * Serves the domain settings screen as a Struts dispatch action. Each public handler parses a JSON
 * string from the req request parameter, delegates to DomainHandler, SyncInitiator or a direct
 * query, and writes a JSON reply with content type application/json; charset=utf-8. Every handler
 * returns null, so Struts forwards nowhere and the written body is the whole response. Every
 * handler catches any exception and only logs its stack trace, so a failure before the write
 * leaves an empty body. The add and edit flows save the domain first, then look up its id by name
 * to set up its sync schedule and record a technician audit entry.
 */
package com.zoho.za.ueba.client.api.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.admin.Credential;
import com.zoho.za.ueba.client.api.reports.UEBACustomViewAPI;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.common.general.AppData;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.adsync.SyncInitiator;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields, so the handlers share no instance state; DispatchAction calls the method named
 * by the request parameter that the mapping configures.
 */
public class DomainSettings extends DispatchAction
{
    /**
     * Fills the edit form for one domain, pairing its schedule under scheduleInfo with its record
     * under domainData; domainId is read through toString, so it may arrive as a JSON number or a
     * string.
     */
    public ActionForward getDomainFormData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            JSONObject retData = new JSONObject();

            Long domainId = Long.parseLong(inputJSONObject.get("domainId").toString());

            retData.put("scheduleInfo",DomainHandler.getScheduleInfo(domainId));
            retData.put("domainData",DomainHandler.getDomainDetailsJSON(domainId));
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(retData.toString());
        }
        catch (Exception ex)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Starts a sync for one domain on behalf of the logged-in user and replies {"isSuccess":true}
     * once startSync returns; if anything throws first, the reply is empty rather than false.
     */
    public ActionForward syncNow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            JSONObject retData = new JSONObject();

            long domainId = Long.parseLong(inputJSONObject.get("domainId").toString());

            HttpSession session = request.getSession();
            // Requires a LOGIN_ID session attribute; without one, toString throws and no sync is
            // started.
            Long loginId = Long.parseLong(session.getAttribute("LOGIN_ID").toString());

            // Records who asked for the sync (display name, login id and client address) and
            // passes it to the sync as its initiator details.
            JSONObject initiatorInfo = new JSONObject();
            initiatorInfo.put("initiator",GeneralUtil.getUserName(loginId));
            initiatorInfo.put("loginId",loginId);
            initiatorInfo.put("hostName",GeneralUtil.getClientIpAddress(request));

            SyncInitiator.startSync(domainId,initiatorInfo,false);

            response.setContentType("application/json;charset=utf-8");

            retData.put("isSuccess",true);

            response.getWriter().print(retData.toString());
        }
        catch (Exception ex)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Builds one page of the user picker popup table for a domain: a single NAME column, rows from
     * that domain's user table not marked deleted, optionally filtered by a LIKE search and sorted
     * by name ascending.
     */
    public ActionForward getUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try{
            ADSResourceBundle rb=UEBAI18N.getInstance().getBundle(request);
            //Popup table values
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
            // req was URL-decoded before parsing, unlike most handlers here; popupTableInputParams
            // must be present or getJSONObject throws.
            JSONObject tableInputParams = inputJSONObject.getJSONObject("popupTableInputParams");
            JSONObject searchData = tableInputParams.optJSONObject("searchData");

            // A missing or non-object searchData becomes an empty object, which leaves isSearch
            // unset and adds no filter.
            if(searchData == null){
                searchData = new JSONObject();
            }

            if(searchData.length() != 0){
                tableInputParams.put("isSearch", true);
            }

            // Receives the same tableInputParams object that goes back to the client, so any keys
            // it adds are returned too.
            UEBACustomViewAPI.getReportTableRangeList(tableInputParams);
            tableInputParams.put("showSearch", true);
            tableInputParams.put("showSearchMethod", "searchAction");

            // The column definition doubles as the search whitelist: isSearchableColumn admits
            // only aliases listed here with searchenabled true, so NAME is the only key that can
            // filter.
            JSONArray columnList = new JSONArray();
            JSONObject columnDetailsMap = new JSONObject();
            columnDetailsMap.put("columnalias", "NAME");
            columnDetailsMap.put("displayname", rb.getString("ueba.common.username"));
            columnDetailsMap.put("column_conf_id", 1);
            columnDetailsMap.put("visible", true);
            columnDetailsMap.put("bgcolumn", false);
            columnDetailsMap.put("searchenabled", true);
            // Echoes the current NAME search term back so the client can refill its search box.
            columnDetailsMap.put("searchValue",searchData.has("NAME")?searchData.get("NAME"):"");
            columnList.put(columnDetailsMap);

            JSONArray usersDataList = new JSONArray();
            // Parsing to long and converting back keeps the table name to a number, e.g. domainId
            // "7" gives UEBAADUserDetails_7; non-numeric input throws and is only logged.
            String domainId = String.valueOf(Long.parseLong(inputJSONObject.get("domainId").toString()));
            String tableName = "UEBAADUserDetails_" + domainId;

            Criteria searchCriteria = null;

            // Each searchData key is checked against the column list; unlisted keys are skipped
            // and an empty value adds no criterion.
            Iterator iter = searchData.keys();

            while(iter.hasNext()){
                String searchKey = iter.next().toString();
                if(!isSearchableColumn(columnList, searchKey)) {
                    continue;
                }
                Object searchValue = searchData.get(searchKey);
                Criteria criteria = null;

                if(!searchValue.toString().equalsIgnoreCase("")) {
                    // 12: LIKE comparison
                    criteria = new Criteria(Column.getColumn(tableName, searchKey), searchValue, 12, false);
                }

                // JSON keys are unique and only NAME passes the check, so at most one non-empty
                // term is folded into the filter.
                searchCriteria = DBUtil.combineCriteria(criteria, searchCriteria);
            }

            SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName,"*"));
            query.addSortColumn(new SortColumn(tableName, "NAME", true));

            // 0: EQUAL comparison
            Criteria delCriteria = new Criteria(Column.getColumn(tableName, "IS_DELETED"), false, 0);
            // Deleted users are always excluded, and any search filter is combined with that
            // condition.
            Criteria criteria = DBUtil.combineCriteria(delCriteria, searchCriteria);

            query.setCriteria(criteria);
            // Counts the matching rows before the range is set, so totalCount covers the whole
            // filtered result rather than the page.
            long totalCount = CommonUtil.getPersistenceLite().get(query).size(tableName);
            // The page window is applied only after counting; getInt throws if startValue or
            // rangeValue is missing.
            query.setRange(new Range(tableInputParams.getInt("startValue"), tableInputParams.getInt("rangeValue")));

            DataObject dobj = CommonUtil.getPersistence().get(query);

            // With no match, the client gets two localized empty-table messages, the second about
            // clearing the search.
            if(totalCount <=0){
                tableInputParams.put("emptyTableMessage", rb.getString("ueba.common.no_data_available"));
                tableInputParams.put("emptyTableMessage2",rb.getString("ueba_tabletext_clearsearch"));
            }
            tableInputParams.put("totalCount", totalCount);

            if (!dobj.isEmpty()) {
                Iterator iterator = dobj.getRows(tableName);
                // rowId is the position within this page, starting at 0; it is not a database key.
                int i = 0;
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    JSONObject rowData = new JSONObject();
                    rowData.put("bgcolumn", false);
                    rowData.put("visible", true);
                    rowData.put("isData", true);
                    rowData.put("escapehtml", true);
                    rowData.put("columnalias", "NAME");
                    rowData.put("columnValue", row.get("NAME"));

                    JSONArray rowArray = new JSONArray();
                    rowArray.put(rowData);

                    JSONObject userObject = new JSONObject();
                    userObject.put("columnValues", rowArray);
                    userObject.put("rowClass", "cur-pointer");
                    userObject.put("rowId", i++);

                    usersDataList.put(userObject);
                }
            }

            JSONObject tableData = new JSONObject();
            tableData.put("tableDataList", usersDataList);
            tableData.put("tableColumnList", columnList);

            JSONObject returnData = new JSONObject();
            returnData.put("tableInputParams", tableInputParams);
            returnData.put("tableData", tableData);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(returnData.toString());
        }catch(Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Returns true only when some object in the list has searchenabled true and a columnalias
     * exactly equal to the key, case included; non-object entries and missing flags count as not
     * searchable.
     */
    private static boolean isSearchableColumn(JSONArray columnList, String columnAlias)
    {
        for(int i = 0; i < columnList.length(); i++) {
            JSONObject column = columnList.optJSONObject(i);
            if(column != null && column.optBoolean("searchenabled") && columnAlias.equals(column.optString("columnalias"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the configured-domain table: DomainHandler supplies the columns and one page of
     * rows, and tableInputParams comes back with totalCount and, when that is zero, an empty-table
     * message and action.
     */
    public ActionForward getConfiguredDomains(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)
    {
        try{
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            ClientRequest cReq = new ClientRequest(request, response);
            String sortOrder = inputJSONObject.optString("sortOrder");
            ADSResourceBundle rb = cReq.getRb();
            // tableInputParams is optional; an empty object stands in when it is absent.
            JSONObject tabInputParams =  (inputJSONObject.has("tableInputParams") ? inputJSONObject.getJSONObject("tableInputParams") : new JSONObject());

            UEBACustomViewAPI.getReportTableRangeList(tabInputParams);

            HashMap<String, Object> returnListMap = new HashMap<String, Object>();
            // The order is descending unless sortOrder is ASC in any letter case; a missing
            // sortOrder reads as an empty string and so stays descending.
            boolean isAscending =  false;

            if(sortOrder.equalsIgnoreCase("ASC"))
            {
                isAscending = true;
            }

            JSONArray columnList = DomainHandler.getTableColumnList(rb);
            returnListMap.put("tableColumnList", columnList);

            JSONObject tableData =  DomainHandler.getTableDataList(columnList, isAscending, tabInputParams, rb, cReq.getLocale());

            JSONArray tableDataList = tableData.getJSONArray("tableDataListArray");

            // totalCount is parsed through toString, so a number or a numeric string both work.
            int count = Integer.parseInt(tableData.get("totalCount").toString());
            if(count == 0)
            {
                tabInputParams.put("emptyTableMessage", rb.getString("ueba.ChartUtil.No_Data_Available"));
                tabInputParams.put("emptyTableAction", "emptyTableAction");
            }

            returnListMap.put("tableDataList", tableDataList);
            tabInputParams.put("totalCount", tableData.get("totalCount"));
            returnListMap.put("tableInputParams", tabInputParams);

            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(JSONUtil.mapToJSONString(new HashMap<String, Object>(returnListMap)));
        }
        catch(Exception ex)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Saves a new domain from DOMAIN_NAME, the credential fields and DC_LIST. Only if the save
     * reports isSuccess does it create or update that domain's sync schedule; the audit entry
     * records success or failure either way. The save result is sent back unchanged.
     */
    public ActionForward addDomain(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));

            String domainName = inputJSONObject.getString("DOMAIN_NAME");

            // Names longer than 100 characters are rejected before anything is stored; the
            // exception is only logged, so the client gets an empty reply.
            if(domainName.length() > 100){
                throw new Exception("Invalid Parameter");
            }

            Credential cred=Credential.getCredential(inputJSONObject);
            List<String> dcList = new ArrayList<String>();

            // isNull is true both for a missing key and for JSON null, so either one aborts the
            // add.
            if(inputJSONObject.isNull("DC_LIST")){
                throw new Exception("Invalid Parameter");
            }

            JSONArray dcListJsonArray = inputJSONObject.getJSONArray("DC_LIST");

            // Each DC entry is turned into text, so numbers are accepted; an empty array passes
            // through to the save.
            for(int dcIndex=0; dcIndex < dcListJsonArray.length(); dcIndex++)
            {
                dcList.add(String.valueOf(dcListJsonArray.get(dcIndex)));
            }

            JSONObject retObject = com.zoho.za.ueba.common.domain.DomainHandler.addDomain(domainName, dcList, cred);

            // isSuccess is read through toString, so a boolean true or the string "true" both
            // count.
            if(Boolean.parseBoolean(retObject.get("isSuccess").toString())){
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS,
                        TechnicianAudit.TechinicianAuditActions.ADD_DOMAIN, TechnicianAudit.TechinicianAuditStatus.SUCCESS,
                        "ueba.techAudit.details.domain_add_successful", domainName);

                // The new domain's id is looked up by name after the save, because the save result
                // is only checked for isSuccess here.
                Long domainId = Long.parseLong(GetDomainDetails.getDomainDetailsByName(domainName).getProperty("DOMAIN_ID"));

                long scheduleId = com.zoho.za.ueba.common.domain.DomainHandler.getScheduleId(domainId);

                // A schedule id of 0 leads to creating a schedule from this request; any other id
                // has its schedule updated instead.
                if(scheduleId == 0){
                    com.zoho.za.ueba.common.domain.DomainHandler.createSchedule(inputJSONObject,domainId);

                    // The first schedule creation also sets IS_USERS_IMPORTED to true in the
                    // system parameters and in the AppData copy; the string check skips both
                    // writes once the flag is true.
                    if(!AppData.isUsersImported.equalsIgnoreCase("true")){
                        LogWriter.DBSYNC.info("Updating system param IS_USERS_IMPORTED to true");
                        GeneralUtil.updateSystemParams("IS_USERS_IMPORTED","true");
                        AppData.isUsersImported = "true";
                    }
                }
                else{
                    com.zoho.za.ueba.common.domain.DomainHandler.updateSchedule(inputJSONObject,domainId);
                }
            }
            else {
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS,
                        TechnicianAudit.TechinicianAuditActions.ADD_DOMAIN, TechnicianAudit.TechinicianAuditStatus.FAILED,
                        "ueba.techAudit.details.domain_add_failed", domainName);
            }

            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(retObject.toString());
        }
        catch (Exception ex)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Updates an existing domain using the same input checks as addDomain. A status of "success"
     * in any case returns a fixed success key, updates the schedule and audits success; any other
     * status string goes back as statusMsg with isSuccess false and is audited as failed.
     */
    public ActionForward editDomain(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject retObject = new JSONObject();
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));

            String domainName = inputJSONObject.getString("DOMAIN_NAME");

            if(domainName.length() > 100){
                throw new Exception("Invalid Parameter");
            }

            Credential cred=Credential.getCredential(inputJSONObject);
            ArrayList<String> dcList = new ArrayList<String>();

            if(inputJSONObject.isNull("DC_LIST")){
                throw new Exception("Invalid Parameter");
            }

            JSONArray dcListJsonArray = inputJSONObject.getJSONArray("DC_LIST");

            for(int dcIndex=0; dcIndex < dcListJsonArray.length(); dcIndex++)
            {
                dcList.add(String.valueOf(dcListJsonArray.get(dcIndex)));
            }

            String statusMsg = com.zoho.za.ueba.common.domain.DomainHandler.updateDomain(domainName, dcList, cred);

            if(statusMsg.equalsIgnoreCase("success"))
            {
                retObject.put("statusMsg", "ads.domain_confg.native.success.configured");
                retObject.put("isSuccess", true);

                // Unlike addDomain, this path always updates the schedule and never creates one.
                Long domainId = Long.parseLong(GetDomainDetails.getDomainDetailsByName(domainName).getProperty("DOMAIN_ID"));

                com.zoho.za.ueba.common.domain.DomainHandler.updateSchedule(inputJSONObject,domainId);

                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS,
                        TechnicianAudit.TechinicianAuditActions.UPDATE_DOMAIN, TechnicianAudit.TechinicianAuditStatus.SUCCESS,
                        "ueba.techAudit.details.domain_update_successful", domainName);
            }
            else
            {
                retObject.put("statusMsg",statusMsg);
                retObject.put("isSuccess",false );

                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS,
                        TechnicianAudit.TechinicianAuditActions.UPDATE_DOMAIN, TechnicianAudit.TechinicianAuditStatus.FAILED,
                        "ueba.techAudit.details.domain_update_failed", domainName);
            }

            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(retObject.toString());
        }
        catch (Exception ex)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Deletes a domain by id and reports isSuccess with a status key; the name is read before the
     * delete so the audit entry can still name the domain.
     */
    public ActionForward deleteDomain(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            Long domainId = Long.parseLong(inputJSONObject.getString("domainId"));
            String domainName  = DomainHandler.getDomainNameFromId(domainId);
            JSONObject status = DomainHandler.deleteDomain(domainId);

            JSONObject retObject = new JSONObject();
            Boolean isSuccess = status.getBoolean("isSuccess");
            retObject.put("isSuccess",isSuccess);

            if(isSuccess){
                retObject.put("statusMsg","ueba.import_users.domain_deleted_successfully");

                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS,
                        TechnicianAudit.TechinicianAuditActions.DELETE_DOMAIN, TechnicianAudit.TechinicianAuditStatus.SUCCESS,
                        "ueba.techAudit.details.domain_delete_successful", domainName);
            }
            else{
                // A failure without its own statusMsg falls back to the generic delete-failed key.
                String statusMsg =  status.optString("statusMsg","ueba.import_users.domain_delete_failed");
                retObject.put("statusMsg",statusMsg);

                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS,
                        TechnicianAudit.TechinicianAuditActions.DELETE_DOMAIN, TechnicianAudit.TechinicianAuditStatus.FAILED,
                        "ueba.techAudit.details.domain_delete_failed", domainName);
            }

            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(retObject.toString());
        }
        catch (Exception ex)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Polls sync progress for all configured domains. It counts domains whose status reads as
     * started against all others, and compares with the client's activeList of ids from the
     * previous poll to find which have since finished. Those are reported as failed or completed
     * notices, and the updated activeList is returned for the next poll.
     */
    public ActionForward getActiveSyncCount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp){
        try {
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
            // Reads every configured-domain row with no filter.
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAConfiguredDomains", (Criteria) null);
            Iterator rowCounter = dataObject.getRows("UEBAConfiguredDomains");
            ArrayList<Object> activeList = (ArrayList) JSONUtil.JSONArrayToList(inputJSONObject.getJSONArray("activeList"));
            long activeBackupCount = 0L;
            long inactiveBackupCount = 0L;
            JSONArray failedList = new JSONArray();
            JSONArray completedList = new JSONArray();
            while (rowCounter.hasNext()) {
                Row row = (Row) rowCounter.next();
                // LAST_SYNC_STATUS is either JSON holding status and errorMsg resource keys, shown
                // as status(errorMsg), or a plain resource key; anything that fails the JSON path
                // is looked up directly in the catch.
                Object columnValue = row.get("LAST_SYNC_STATUS");
                String status = "";
                try {
                    JSONObject obj = new JSONObject(columnValue.toString());
                    status = rb.getString(obj.getString("status")) + "(" + rb.getString(obj.getString("errorMsg")) + ")";

                }catch (Exception e){
                     status = rb.getString(columnValue.toString());
                }
                long id = Long.parseLong(row.get("DOMAIN_ID").toString());

                // Statuses are compared as localized text, so a domain is started only when its
                // text equals the started message exactly; a status with an error suffix never
                // matches.
                if (status.equals(rb.getString("ueba.import_users.started"))) {
                    activeBackupCount++;

                    // Ids are compared and stored as decimal strings; a started domain is added
                    // once, even across polls.
                    if (!activeList.contains(Long.toString(id))) {
                        activeList.add(Long.toString(id));
                    }

                } else {

                    // A notice comes only from a domain that was active at the last poll and is no
                    // longer started; removing it from activeList means each finish is reported
                    // once.
                    if (activeList.contains(Long.toString(id))) {

                        String domainName = DomainHandler.getDomainNameFromId(id);

                        // Failed is matched by prefix so the status(errorMsg) form counts, while
                        // completed must match the whole text, ignoring case; any other finished
                        // state is dropped without a notice.
                        if(status.startsWith(rb.getString("ueba.import_users.failed"))) {
                            failedList.put(domainName);
                        }
                        else if(status.equalsIgnoreCase(rb.getString("ueba.import_users.completed"))) {
                            completedList.put(domainName);
                        }

                        activeList.remove(Long.toString(id));
                    }

                    // Every domain that is not started counts as inactive, whether or not it
                    // produced a notice.
                    inactiveBackupCount++;

                }
            }
            JSONObject returnObject = new JSONObject();

            // Names are joined with ", " after the localized prefix, e.g. failed domains a and b
            // give the prefix followed by "a, b".
            if(failedList.length()>0) {
                StringBuilder failedDomains=new StringBuilder();

                for(int i=0 ; i<failedList.length();i++) {
                    failedDomains.append(failedDomains.toString().equalsIgnoreCase("")?failedList.get(i).toString():", "+failedList.get(i).toString());
                }
                String notifyFailedMsg=rb.getString("ueba.import_users.domain_sync_failed_for")+failedDomains;

                returnObject.put("notifyFailedMsg",notifyFailedMsg);

            }
            if(completedList.length()>0)
            {
                StringBuilder successDomains=new StringBuilder();
                for(int i=0 ; i<completedList.length();i++) {
                    successDomains.append(successDomains.toString().equalsIgnoreCase("")?completedList.get(i).toString():", "+completedList.get(i).toString());
                }
                String notifySuccessMsg=rb.getString("ueba.import_users.domain_sync_completed_for")+successDomains;

                returnObject.put("notifySuccessMsg",notifySuccessMsg);

            }
            // The reply always carries the updated activeList and both counts; the notice messages
            // appear only when there is something to report.
            returnObject.put("activeList", JSONUtil.listToJSONArray(activeList));
            returnObject.put("active", activeBackupCount);
            returnObject.put("inactive", inactiveBackupCount);
            resp.setContentType("application/json;charset=utf-8");

            resp.getWriter().print(returnObject.toString());

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;

    }

    /**
     * Returns DomainHandler's domain list as a JSON array, using the request's resource bundle for
     * localized text.
     */
    public ActionForward getDomains(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle rb=UEBAI18N.getInstance().getBundle(request);
            JSONArray retData = DomainHandler.getDomains(rb);
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print(retData.toString());
        }catch(Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return null;
    }
}
