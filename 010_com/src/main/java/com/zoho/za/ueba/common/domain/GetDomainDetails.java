/*
 * Builds connection and identity details for configured directory domains from the domain, forest,
 * credential and domain-controller tables. getCachedDomains loads the domain, forest and
 * credential rows in one join, and getConfiguredValues(Long) merges one domain's rows into a
 * Properties and adds its controller list from getDCList. The private getConfiguredValues(String)
 * keeps a fixed set of those keys, and both getDomainDetailsByName and getUEBADomainDetails return
 * that reduced set. Every public method catches its own exceptions and returns an empty, partial
 * or null result instead of throwing.
 */
package com.zoho.za.ueba.common.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GetDomainDetails {

    private GetDomainDetails() {
        super();
    }

    /**
     * Queries through getPersistence on every call and returns all domains with their forest and
     * credential rows in one DataObject, so callers must filter by id themselves. Any failure is
     * logged and yields null, which makes the caller's first getRow throw and fall into its own
     * catch.
     */
    private static DataObject getCachedDomains() {
        DataObject dataObj = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(ADSDomainHandler.tableName));
            Column c1 = new Column(ADSDomainHandler.tableName, "*");
            Column c2 = new Column(ADSDomainHandler.credentialsTableName, "*");
            Column c3 = new Column(ADSDomainHandler.tableForestName, "*");
            ArrayList<Column> colList = new ArrayList<>();
            colList.add(c1);
            colList.add(c2);
            colList.add(c3);
            sq.addSelectColumns(colList);

            Join join1 = new Join(ADSDomainHandler.tableName, ADSDomainHandler.tableForestName, new String[]{"FOREST_ID"}, new String[]{"FOREST_ID"}, 1);
            sq.addJoin(join1);
            Join join2 = new Join(ADSDomainHandler.tableName, ADSDomainHandler.credentialsTableName, new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 1);
            sq.addJoin(join2);
            dataObj = CommonUtil.getPersistence().get(sq);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return dataObj;
    }

    /**
     * Properties are filled in layers: domain columns, then forest columns, then credential
     * columns, each later layer overwriting same-named keys. Null column values are skipped
     * because Properties rejects null values. An unknown domainId gives a null domainRow, so the
     * method logs and returns an empty Properties.
     */
    public static Properties getConfiguredValues(Long domainId)
    {
        Properties p = new Properties();
        try {
            DataObject obj = getCachedDomains();

            Criteria crit = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            Row domainRow = obj.getRow(ADSDomainHandler.tableName, crit);
            Long forestId = (Long) domainRow.get("FOREST_ID");
            Long credentialId = (Long) domainRow.get("CREDENTIAL_ID");
            Row forestRow = obj.getRow(ADSDomainHandler.tableForestName, new Criteria(Column.getColumn(ADSDomainHandler.tableForestName, "FOREST_ID"), forestId, QueryConstants.EQUAL));
            Row credentialRow = obj.getRow(ADSDomainHandler.credentialsTableName, new Criteria(Column.getColumn(ADSDomainHandler.credentialsTableName, "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
            List<String> columnNames = domainRow.getColumns();
            for (String columnName : columnNames) {
                if (domainRow.get(columnName) != null) {
                    p.put(columnName, domainRow.get(columnName));
                }
            }
            // The forest layer is merged only when the domain row had a non-null FOREST_ID.
            if (p.get("FOREST_ID") != null) {
                columnNames = forestRow.getColumns();
                for (String columnName : columnNames) {
                    if (forestRow.get(columnName) != null) {
                        p.put(columnName, forestRow.get(columnName));
                    }
                }
            }
            // Defaults to the domain's own name and is replaced below only when the login name
            // carries a domain part.
            String userDomain = (String) p.get("DOMAIN_NAME");
            // Credential columns, including the stored password, are merged only for domains that
            // need authentication; otherwise the three identity keys are masked.
            if (p.getProperty("IS_AUTHENTICATION_REQUIRED").equalsIgnoreCase("true")) {
                columnNames = credentialRow.getColumns();
                for (String columnName : columnNames) {
                    if (credentialRow.get(columnName) != null) {
                        p.put(columnName, credentialRow.get(columnName));
                    }
                }
                String userName = (String) p.get("USER_NAME");
                // Keeps the login exactly as stored, before it is split below.
                p.put("USER_DISTINGUISHED_NAME", userName);
                // Split "DOMAIN\\user" or "user@domain" into domain and user parts
                int backSlashindex = userName.indexOf('\\');
                int atIndex = userName.indexOf('@');
                if (backSlashindex != -1) {
                    userDomain = userName.substring(0, backSlashindex);
                    userName = userName.substring(backSlashindex + 1);
                } else if (atIndex != -1) {
                    userDomain = userName.substring(atIndex + 1);
                    userName = userName.substring(0, atIndex);
                }
                p.put("USER_NAME", userName);
            } else {
                p.put("USER_NAME", "****");
                p.put("USER_DISTINGUISHED_NAME", "****");
                p.put("PASSWORD", "****");
            }
            p.put("DOMAIN_CONTROLLER_LIST", getDCList(domainId));
            p.put("USER_DOMAIN_NAME", userDomain);
            p.put("SSL", "false");

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return p;
    }

    /**
     * Reads the whole controller table and filters by DOMAIN_ID in memory. The TreeMap orders
     * names by ascending PRIORITY_ID, so rows with priorities 2 → "dc-b" and 1 → "dc-a" give
     * [dc-a, dc-b]. Two rows with the same priority keep only the one read last. A failure returns
     * the names collected so far, often none.
     */
    public static List<String> getDCList(Long domainId) {
        List<String> dcList = new ArrayList();
        try {
            DataObject dataObject = CommonUtil.getCachedPersistence().get(ADSDomainHandler.tableDCName, (Criteria) null);
            Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableDCName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);

            Iterator iterator = dataObject.getRows(ADSDomainHandler.tableDCName, criteria);
            TreeMap<Object, Object> map = new TreeMap<>();
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                map.put(row.get("PRIORITY_ID"), row.get("DOMAIN_CONTROLLER_NAME"));
            }
            Set keys = map.keySet();
            for (Object key : keys) {
                dcList.add((String) map.get(key));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return dcList;
    }

    /**
     * Narrows the full configuration to a fixed key set, renaming some keys. A non-numeric id
     * throws in parseLong and is caught, so the result is empty.
     */
    private static Properties getConfiguredValues(String domainId) {
        Properties domainDetails = new Properties();

        try {
            Properties domainProp = getConfiguredValues(Long.parseLong(domainId));

            putIfNotNull(domainDetails, "DOMAIN_NAME", domainProp.get("DOMAIN_NAME"));
            putIfNotNull(domainDetails, "DOMAIN_FUNCTIONAL_LEVEL", domainProp.get("DOMAIN_FUNCTIONAL_LEVEL"));
            putIfNotNull(domainDetails, "IS_AUTHENTICATION_REQUIRED", domainProp.get("IS_AUTHENTICATION_REQUIRED"));
            // The unsplit login is preferred. USER_NAME is the fallback only when the first call
            // failed before that key was set.
            if (domainProp.containsKey("USER_DISTINGUISHED_NAME")) {
                domainDetails.put("USER_DISTINGUISHED_NAME", domainProp.get("USER_DISTINGUISHED_NAME"));
            } else {
                putIfNotNull(domainDetails, "USER_DISTINGUISHED_NAME", domainProp.get("USER_NAME"));
            }

            putIfNotNull(domainDetails, "DOMAIN_FLAT_NAME", domainProp.get("DOMAIN_FLAT_NAME"));
            // ROOT_DOMAIN_NAMING_CONTEXT takes the same value as DEFAULT_NAMING_CONTEXT.
            putIfNotNull(domainDetails, "ROOT_DOMAIN_NAMING_CONTEXT", domainProp.get("DEFAULT_NAMING_CONTEXT"));
            putIfNotNull(domainDetails, "DOMAIN_DNS_NAME", domainProp.get("DOMAIN_DNS_NAME"));
            if (domainProp.containsKey("IS_DEFAULT_DOMAIN")) {
                domainDetails.put("IS_DEFAULT_DOMAIN", domainProp.get("IS_DEFAULT_DOMAIN"));
            }

            putIfNotNull(domainDetails, "PASSWORD", domainProp.get("PASSWORD"));
            putIfNotNull(domainDetails, "USER_NAME", domainProp.get("USER_NAME"));
            putIfNotNull(domainDetails, "USER_DOMAIN_NAME", domainProp.get("USER_DOMAIN_NAME"));

            putIfNotNull(domainDetails, "DEFAULT_NAMING_CONTEXT", domainProp.get("DEFAULT_NAMING_CONTEXT"));
            putIfNotNull(domainDetails, "CONFIGURATION_NAMING_CONTEXT", domainProp.get("CONFIGURATION_NAMING_CONTEXT"));

            // USER_DOMAIN_DNS_NAME repeats USER_DOMAIN_NAME, which is the split login domain or
            // the domain name.
            putIfNotNull(domainDetails, "USER_DOMAIN_DNS_NAME", domainProp.get("USER_DOMAIN_NAME"));

            putIfNotNull(domainDetails, "SCHEMA_NAMING_CONTEXT", domainProp.get("SCHEMA_NAMING_CONTEXT"));

            putIfNotNull(domainDetails, "ADMIN_STATUS", domainProp.get("ADMIN_STATUS"));
            putIfNotNull(domainDetails, "STATUS_MESSAGE", domainProp.get("STATUS_MESSAGE"));
            if (domainProp.containsKey("FOREST_NAME")) {
                domainDetails.put("FOREST_NAME", domainProp.get("FOREST_NAME"));
            }
            domainDetails.put("SSL", "false");

            // Fetched again by id, not copied from domainProp, so this list comes from a second
            // read of the controller table.
            List dcList = getDCList(Long.parseLong(domainId));
            domainDetails.put("DOMAIN_CONTROLLER_LIST", dcList);

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return domainDetails;
    }

    /**
     * Properties extends Hashtable, so putting a null value throws. This guard lets missing
     * columns simply be omitted.
     */
    private static void putIfNotNull(Properties target, String key, Object value) {
        if (value != null) {
            target.put(key, value);
        }
    }

    /**
     * Lets a caller find a domain by DNS name, flat name or DOMAIN_NAME with one value, because
     * any one of the three columns can match.
     */
    private static Criteria getDomainCriteria(String domainName) {
        Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false);
        criteria = criteria.or(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false);
        criteria = criteria.or(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
        return criteria;
    }

    /**
     * Returns null both when nothing matches and when the lookup fails. When several rows match,
     * only the first returned row is used.
     */
    public static Properties getDomainDetailsByName(String domainName) {
        Properties domainDetails = null;
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = getDomainCriteria(domainName);
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getCachedPersistence().get(query);

            if (!obj.isEmpty()) {
                Row domain = obj.getFirstRow("ADSDomainConfiguration");
                domainDetails = getConfiguredValues(domain.get("DOMAIN_ID").toString());
                // DOMAIN_ID is added here as a String because the reduced key set from
                // getConfiguredValues(String) does not carry it.
                domainDetails.setProperty("DOMAIN_ID", domain.get("DOMAIN_ID").toString());
            }
        } catch (Exception e) {
            Logger.getLogger(GetDomainDetails.class.getName()).log(Level.SEVERE, null, e);
        }
        return domainDetails;
    }
    
    /**
     * Returns every column of the first matching domain row as is, with no credential or forest
     * merge. No match or a failure gives an empty object, and org.json drops keys whose value is
     * null.
     */
    public static JSONObject getDomainDetailsObjByName(String domainName) {
        JSONObject domainDetails = new JSONObject();
        try {
            DataObject dataObj = CommonUtil.getPersistence().get(ADSDomainHandler.tableName, getDomainCriteria(domainName));
            if (dataObj != null && !dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow(ADSDomainHandler.tableName);
                List<String> columns = row.getColumns();
                for (String col : columns) {
                    domainDetails.put(col, row.get(col));
                }
            }
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return domainDetails;
    }

    /**
     * Returns the first controller row the query yields, with no PRIORITY_ID ordering, unlike
     * getDCList. An empty string signals that no controller was found or the read failed.
     */
    public static String getDc(Long domainId) {
        String dcName = "";
        try {
            Criteria crit = new Criteria(Column.getColumn(ADSDomainHandler.tableDCName, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get(ADSDomainHandler.tableDCName, crit);
            dcName = dobj.getFirstValue(ADSDomainHandler.tableDCName, "DOMAIN_CONTROLLER_NAME").toString();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return dcName;
    }

    public static ArrayList<Properties> getUEBADomainDetails() {
        return getUEBADomainDetails(null);
    }

    /**
     * Ordering by DOMAIN_ID ascending makes the list order stable across calls. Each entry is the
     * reduced key set plus DOMAIN_ID. Per-domain errors are handled inside getConfiguredValues, so
     * only a failed query ends the loop early.
     */
    public static ArrayList<Properties> getUEBADomainDetails(Long sessionLoginId) {
        ArrayList<Properties> domainDetails = new ArrayList<>();
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn("ADSDomainConfiguration", "DOMAIN_ID", true));
            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator domains = obj.getRows("ADSDomainConfiguration");
            while (domains.hasNext()) {
                Row domain = (Row) domains.next();
                Properties prop = getConfiguredValues(domain.get("DOMAIN_ID").toString());
                prop.setProperty("DOMAIN_ID", domain.get("DOMAIN_ID").toString());
                domainDetails.add(prop);
            }
        } catch (Exception e) {
            Logger.getLogger(GetDomainDetails.class.getName()).log(Level.SEVERE, null, e);
        }
        return domainDetails;
    }
}
