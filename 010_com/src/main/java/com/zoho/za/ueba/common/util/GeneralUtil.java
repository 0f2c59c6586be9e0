/*
 * Static helpers shared by other classes: reading settings from properties files under
 * system-property directories, reading and writing name/value rows in the SystemParams table,
 * looking up user, role and product records, and writing servlet responses. Each table helper
 * builds a query with the persistence API, runs it through CommonUtil.getPersistence, and, with
 * two exceptions, logs any exception to LogWriter.EXCEPTION and returns a fallback value.
 * getSysParams() returns whatever rows it read before an error, and removeSystemParams returns
 * nothing. The shared state is the local address resolved once at class load and a cached 32-bit
 * flag. priorityToFrequency and hourToFrequencyList use the same set of values, 1, 6, 12 and 24,
 * so a caller can match a priority against the list for a given hour.
 */
package com.zoho.za.ueba.common.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GeneralUtil {
    /**
     * Set by the static block below and left null if the local host lookup fails;
     * getClientIpAddress uses it for loopback callers.
     */
    private static String localMachineIP = null;
    /**
     * Boxed so that null can mean "not yet read"; filled on the first successful call to
     * is32BitProcess.
     */
    private static Boolean is32Bit = null;
    static {
        try {
            localMachineIP = InetAddress.getLocalHost().getHostAddress();
        }
        catch (final Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    /**
     * The private constructor keeps the class static-only.
     */
    private GeneralUtil() { }
    
    public static boolean is32BitProcess() {
        try {
            // A missing file or key makes getBuildProperty return null, so equals throws and the
            // catch returns true; the cache stays null, and the next call reads product.conf
            // again.
            if (is32Bit == null) {
                is32Bit = GeneralUtil.getBuildProperty("product.processor_architecture").equals("32");
            }
            return is32Bit;
        }
        catch (Exception e) {
            return true;
        }
    }
    
    /**
     * Reads ${server.home}/conf/product.conf. It returns null when the file is missing, when the
     * key is absent, or when loading fails, so callers must handle null.
     */
    public static String getBuildProperty(final String property) {
        try {
            final String fileHome = System.getProperty("server.home") + File.separator + "conf";
            final Properties installProp = new Properties();
            final File installFile = new File(fileHome + File.separator + "product.conf");
            if (!installFile.exists()) {
                return null;
            }
            installProp.load(new FileInputStream(installFile));
            if (!installProp.containsKey(property)) {
                return null;
            }
            return installProp.getProperty(property);
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }
    
    public static String replaceChar(final JSONObject obj, final String searchText) {
        try {
            // The order matters: "%" is escaped first so that the "%" inside the inserted "%2B" is
            // not escaped again. For example "a+b%" becomes "a+b%25" and then "a%2Bb%25". Doing
            // "+" first would yield "a%252Bb%25".
            return obj.get(searchText).toString().replaceAll("%", "%25").replaceAll("\\+", "%2B");
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }
    
    /**
     * Same two escapes as the JSON overload, in the same order, applied to a plain string; a null
     * argument throws inside the try, which logs it and returns null.
     */
    public static String replaceChar(final String replaceString) {
        try {
            return replaceString.replaceAll("%", "%25").replaceAll("\\+", "%2B");
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }
    
    public static String getLoginName(final HttpServletRequest request) {
        // Falls back to "admin" when the request has no authenticated principal.
        return (request.getUserPrincipal() != null) ? request.getUserPrincipal().getName() : "admin";
    }
    
    /**
     * Returns the NAME of the first AaaLogin row whose USER_ID equals loginId, or "" when there is
     * no match or the query fails.
     */
    public static String getUserName(final Long loginId) {
        String userName = "";
        try {
            final Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), loginId, 0);
            final SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            query.setCriteria(criteria);
            final DataObject dobj = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (!dobj.isEmpty()) {
                userName = dobj.getFirstValue("AaaLogin", "NAME").toString();
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return userName;
    }
    
    /**
     * Joins ADSTechnicianDelegatedRoles to ADSRoles on ROLE_ID and returns the first ROLE_NAME for
     * the user; "-" means no role was found or the lookup failed.
     */
    public static String getRoleName(final Long loginId) {
        String roleName = "-";
        try {
            final Table roleMapTable = Table.getTable("ADSTechnicianDelegatedRoles");
            final Table roleTable = Table.getTable("ADSRoles");
            final Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), loginId, 0);
            final SelectQuery query = new SelectQueryImpl(roleMapTable);
            query.addJoin(new Join(roleMapTable, roleTable, new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 2));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("ADSRoles", "*"));
            final DataObject dobj = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (!dobj.isEmpty()) {
                roleName = dobj.getFirstValue("ADSRoles", "ROLE_NAME").toString();
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return roleName;
    }
    
    public static String getClientIpAddress(final HttpServletRequest request) {
        // This initial value is replaced by the first header read, so it is returned only if
        // getHeader itself throws before any assignment.
        String ipAddress = localMachineIP;
        try {
            // The lowercase header takes precedence; its value is returned exactly as sent,
            // without any parsing.
            ipAddress = request.getHeader("x-forwarded-for");
            if (ipAddress == null) {
                ipAddress = request.getHeader("X_FORWARDED_FOR");
                if (ipAddress == null) {
                    // Reached only when neither forwarded header is present; a null remote address
                    // is returned as null.
                    ipAddress = request.getRemoteAddr();
                    if (ipAddress != null) {
                        // a loopback caller is reported with this machine's address
                        final InetAddress address = InetAddress.getByName(ipAddress);
                        if (address.isLoopbackAddress()) {
                            ipAddress = localMachineIP;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return ipAddress;
    }


    
    
    /**
     * Turns null into "" so callers can concatenate or compare without null checks; an exception
     * from the object's own toString also yields "".
     */
    public static String toString(final Object strVal) {
        try {
            if (strVal == null) {
                return "";
            }
            return strVal.toString();
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return "";
        }
    }
    
    
    public static boolean isGDPREnabled() {
        boolean isEnabled = false;
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("SystemParams"));
            query.setCriteria(new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_GDPR_ENABLED", 0));
            query.addSelectColumn(new Column("SystemParams", "*"));
            final DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
            if (!dObj.isEmpty()) {
                // Boolean.valueOf yields true only for "true" in any letter case; any other stored
                // text, or a missing row, leaves the flag false.
                isEnabled = Boolean.valueOf(dObj.getFirstValue("SystemParams", "PARAM_VALUE").toString());
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return isEnabled;
    }
    
    /**
     * Writes IS_GDPR_ENABLED as "true" or "false": it updates PARAM_VALUE when the row exists and
     * inserts a new row otherwise, so at most one insert happens per call.
     */
    public static void setGDPRStats(final boolean isEnabled) {
        try {
            final Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "IS_GDPR_ENABLED", 0);
            final DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("SystemParams", criteria);
            if (!dataObj.isEmpty()) {
                final UpdateQuery updateQuery = new UpdateQueryImpl("SystemParams");
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn("PARAM_VALUE", String.valueOf(isEnabled));
                CommonUtil.getPersistence(new boolean[0]).update(updateQuery);
            }
            else {
                final DataObject dObj = new WritableDataObject();
                final Row row = new Row("SystemParams");
                row.set("PARAM_NAME", "IS_GDPR_ENABLED");
                row.set("PARAM_VALUE", String.valueOf(isEnabled));
                dObj.addRow(row);
                CommonUtil.getPersistence(new boolean[0]).add(dObj);
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    /**
     * Loads every SystemParams row into one JSON object keyed by PARAM_NAME. Columns are read by
     * position, 1 for the name and 2 for the value, which matches the order they were added to the
     * query.
     */
    public static JSONObject getSysParams() {
        final JSONObject systemParams = new JSONObject();
        Connection connection = null;
        DataSet dataset = null;
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable("SystemParams"));
            query.addSelectColumn(Column.getColumn("SystemParams", "PARAM_NAME"));
            query.addSelectColumn(Column.getColumn("SystemParams", "PARAM_VALUE"));
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataset.next()) {
                // JSONObject.put replaces an earlier entry with the same key, so if two rows share
                // a name the last one read wins.
                systemParams.put(dataset.getAsString(1), dataset.getAsString(2));
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        finally {
            // The finally block hands both the dataset and the connection to DBUtil whether the
            // query succeeded or failed; any entries read before a failure are still returned.
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return systemParams;
    }
    
    /**
     * Never returns null: a missing row, a null PARAM_VALUE and a failed lookup all come back as
     * "".
     */
    public static String getSysParams(final String key) {
        String value = null;
        try {
            final DataObject sysParamDO = CommonUtil.getPersistence(new boolean[0]).get("SystemParams", new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), key, 0));
            if (!sysParamDO.isEmpty()) {
                value = (String)sysParamDO.getFirstValue("SystemParams", "PARAM_VALUE");
            }
            else {
                value = "";
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        if (value == null) {
            value = "";
        }
        return value;
    }
    
    /**
     * Acts as an upsert on PARAM_NAME. The new row is added to the same empty DataObject returned
     * by the lookup, and an existing row is changed through an UpdateQuery.
     */
    public static void updateSystemParams(final String paramName, final String paramValue) {
        try {
            final Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), paramName, 0, false);
            final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("SystemParams", criteria);
            if (dataObject.isEmpty()) {
                final Row symParamRow = new Row("SystemParams");
                symParamRow.set("PARAM_NAME", paramName);
                symParamRow.set("PARAM_VALUE", paramValue);
                dataObject.addRow(symParamRow);
                CommonUtil.getPersistence(new boolean[0]).add(dataObject);
            }
            else {
                final Criteria sysParamcriteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), paramName, 0);
                final UpdateQuery updateQuery = new UpdateQueryImpl("SystemParams");
                updateQuery.setCriteria(sysParamcriteria);
                updateQuery.setUpdateColumn("PARAM_VALUE", paramValue);
                CommonUtil.getPersistence(new boolean[0]).update(updateQuery);
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public static void removeSystemParams(final String paramName) {
        try {
            // Loads the whole SystemParams table, removes the matching rows from that in-memory
            // copy, and then writes the copy back through update.
            final DataObject delrow = CommonUtil.getPersistence(new boolean[0]).get("SystemParams", (Criteria)null);
            final Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), paramName, 0);
            delrow.deleteRows("SystemParams", criteria);
            CommonUtil.getPersistence(new boolean[0]).update(delrow);
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Get-or-create: when the key is absent it stores defaultValue and returns it; otherwise it
     * returns the stored value unchanged. A failure returns null, unlike getSysParams(key).
     */
    public static String checkSystemParams(final String key, final String defaultValue) {
        try {
            final Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), key, 0, false);
            final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("SystemParams", criteria);
            String returnValue;
            if (dataObject.isEmpty()) {
                final Row symParamRow = new Row("SystemParams");
                symParamRow.set("PARAM_NAME", key);
                symParamRow.set("PARAM_VALUE", defaultValue);
                dataObject.addRow(symParamRow);
                CommonUtil.getPersistence(new boolean[0]).add(dataObject);
                returnValue = defaultValue;
            }
            else {
                returnValue = (String)dataObject.getFirstValue("SystemParams", "PARAM_VALUE");
            }
            return returnValue;
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return null;
        }
    }
    
    /**
     * Returns the persistence layer's "DBName" setting, or null if reading it throws.
     */
    public static String getDBServerName() {
        String dbServerName = null;
        try {
            dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
        }
    
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return dbServerName;
    }
    
    /**
     * Same scan with 0 as the value returned when no port in the range is free.
     */
    public static int getPort(final int startPort, final int endPort) throws Exception {
        return getPort(startPort, endPort, 0);
    }
    
    public static int getPort(final int startPort, final int endPort, final int defaultPort) throws Exception {
        // The end of the range is exclusive: getPort(8080, 8083, 0) tries 8080, 8081 and 8082 in
        // that order and returns the first one that binds, or 0.
        for (int port = startPort; port < endPort; ++port) {
            if (checkPortAvailability(port)) {
                return port;
            }
        }
        return defaultPort;
    }
    
    /**
     * Probes a port by binding a ServerSocket and closing it at once with try-with-resources.
     * Negative ports are rejected up front. Any bind failure, including the
     * IllegalArgumentException for ports above 65535, returns false. Port 0 binds an ephemeral
     * port and so reports true.
     */
    public static boolean checkPortAvailability(final int portNum) throws IOException {
        if (portNum < 0) {
            return false;
        }
        try (final ServerSocket sock = new ServerSocket(portNum)) {
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Maps a priority to one of the periods that hourToFrequencyList emits. Any constant not
     * listed here returns 0, and a null priority makes the switch throw NullPointerException.
     */
    public static long priorityToFrequency(final Model.Priority priority) {
        long frequency = 0L;
        switch (priority) {
            case VERY_LOW: {
                frequency = 24L;
                break;
            }
            case LOW: {
                frequency = 12L;
                break;
            }
            case MEDIUM: {
                frequency = 6L;
                break;
            }
            case HIGH: {
                frequency = 1L;
                break;
            }
        }
        return frequency;
    }
    
    /**
     * Lists every period that divides the given hour, with 1 always present. For example, hour 18
     * gives [1, 6], hour 12 gives [1, 6, 12], and hour 0 or 48 gives [1, 6, 12, 24].
     */
    public static List<Long> hourToFrequencyList(final long currentHour) {
        final List<Long> hourList = new ArrayList<Long>();
        hourList.add(1L);
        if (currentHour % 6L == 0L) {
            hourList.add(6L);
        }
        if (currentHour % 12L == 0L) {
            hourList.add(12L);
        }
        if (currentHour % 24L == 0L) {
            hourList.add(24L);
        }
        return hourList;
    }
 
    
    /**
     * Returns the PRODUCT_ID of the first matching ADSProducts row, parsed from its string form; 0
     * means no match, a failed query or an unparseable id.
     */
    public static int getProductIdFromName(final String productName){
       int productId = 0 ;
       try{
            Criteria dcCriteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0,false);
            DataObject dobj =  CommonUtil.getPersistence(new boolean[0]).get("ADSProducts", dcCriteria);
            if(!dobj.isEmpty()){
                productId = Integer.parseInt(dobj.getFirstValue("ADSProducts", "PRODUCT_ID").toString());
            }
            }catch(Exception e){
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
       return productId;
    }

    
    public static String millisToTime(final long millis) {
        // -1 is treated as the "no time" value; any other value, including other negatives, is
        // formatted as an epoch-millisecond date.
        if (millis == -1L) {
            return "Invalid time";
        }
        // A new SimpleDateFormat is built on each call from the pattern DateTimeUtil supplies, so
        // no formatter instance is shared between threads.
        final String dateFormatString = DateTimeUtil.getDateFormat();
        final SimpleDateFormat format = new SimpleDateFormat(dateFormatString);
        final Date date = new Date(millis);
        return format.format(date);
    }
    
   
    public static void setResponseJSON(final HttpServletResponse response, final String text) {
        try {
            // The content type, and with it the charset, is set before getWriter, because the
            // servlet API only applies the charset to a writer obtained afterwards; the writer is
            // closed once the text is written.
            response.setContentType("application/json;charset=utf-8");
            final PrintWriter out = response.getWriter();
            out.print(text);
            out.close();
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public static void setResponseText(final HttpServletResponse response, final String text) {
        try {
            // Same sequence as setResponseJSON, but with an HTML content type.
            response.setContentType("text/html;charset=utf-8");
            final PrintWriter out = response.getWriter();
            out.print(text);
            out.close();
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public static boolean isDemo(){
        String isDemo = null;
        try{
            isDemo = getDemoConf("demo.isDemo");
            // Only the exact, case-sensitive value "true" enables demo mode. A missing file or key
            // gives null, so equals throws, the exception is logged, and the method returns false.
            if(isDemo.equals("true")){
                return true;
            }
            return false;
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return false;
    }
    public static String getDemoConf(final String conf) {
        String confValue = null;
        try {
            // Reads from ${server.dir}/conf/demo.conf, not from the server.home directory that
            // getBuildProperty uses.
            final String fileHome = System.getProperty("server.dir") + File.separator + "conf";
            final Properties installProp = new Properties();
            File installFile = new File(fileHome + File.separator + "demo.conf");
        if (!installFile.exists()) {
            return confValue;
        }
        installProp.load(new FileInputStream(installFile));
        // Returns null when the file is missing, when the key is absent, or when loading fails.
        confValue = installProp.getProperty(conf);
        }
        catch (Exception e) {
          LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return confValue;
    }
}
