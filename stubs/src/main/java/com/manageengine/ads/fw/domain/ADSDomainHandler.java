// Stand-in for the maker's product framework (ADSDomainHandler): no registry serves it.
package com.manageengine.ads.fw.domain;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.dbsync.DBSynchronizer;
import com.manageengine.ads.fw.discovery.ad.domain.DomainNativeImpl;
import com.manageengine.ads.fw.util.CommonUtil;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The configured domains. A domain is a row of {@link #tableName} (DOMAIN_ID, DOMAIN_NAME, the details
 * DomainNativeImpl reads, CREDENTIAL_ID, FOREST_ID), its credential a row of {@link #credentialsTableName}
 * (CREDENTIAL_ID, USER_NAME, PASSWORD), its controllers rows of {@link #tableDCName} (DOMAIN_ID,
 * DOMAIN_CONTROLLER_NAME, PRIORITY_ID from 1) and its forest a row of {@link #tableForestName} (FOREST_ID,
 * FOREST_NAME). A domain is found by its DOMAIN_NAME, DOMAIN_DNS_NAME or DOMAIN_FLAT_NAME, case-insensitively.
 */
public final class ADSDomainHandler {
    public static final String tableName = "ADSDomainConfiguration";
    public static final String credentialsTableName = "ADSDomainCredentials";
    public static final String tableDCName = "ADSDomainControllers";
    public static final String tableForestName = "ADSForestConfiguration";
    private static final Logger LOGGER = Logger.getLogger(ADSDomainHandler.class.getName());
    private static final String[] NAME_COLUMNS = {"DOMAIN_NAME", "DOMAIN_DNS_NAME", "DOMAIN_FLAT_NAME"};
    private static final List<String> OWN_COLUMNS = List.of("DOMAIN_ID", "CREDENTIAL_ID", "FOREST_ID");

    private ADSDomainHandler() {
    }

    /** The domain's row as JSON (columns with a value); empty when no domain has that name. */
    public static JSONObject getDomainDetails(String domainName) {
        JSONObject json = new JSONObject();
        try {
            Row row = domainRow(domainName);
            if (row != null) {
                for (Object col : row.getColumns()) {
                    Object v = row.get(col.toString());
                    if (v != null) {
                        json.put(col.toString(), v);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the domain " + domainName, e);
        }
        return json;
    }

    public static boolean checkDomainExists(String domainName) throws Exception {
        return domainRow(domainName) != null;
    }

    /**
     * Stores a new domain from DomainNativeImpl's details: the row, its credential (when IS_AUTHENTICATION_REQUIRED is
     * true: USER_DISTINGUISHED_NAME, PASSWORD), its forest (FOREST_NAME) and its DOMAIN_CONTROLLER_LIST; the new row is
     * published to the integrated products. The flags (global catalog) are not kept.
     */
    public static void addDomainDetails(Properties details, boolean... isGlobalCatalog) throws Exception {
        String name = details.getProperty("DOMAIN_NAME");
        if (name == null || name.isEmpty()) {
            throw new Exception("ads.domain_confg.domain.invalid");
        }
        if (checkDomainExists(name)) {
            throw new Exception("ads.domain_confg.domain.exist");
        }
        Persistence p = CommonUtil.getPersistence();
        DataObject dobj = p.constructDataObject();
        Row row = newRow(tableName, "DOMAIN_ID");
        setDetails(row, details);
        row.set("CREDENTIAL_ID", credentialId(dobj, null, details));
        row.set("FOREST_ID", forestId(dobj, details.getProperty("FOREST_NAME")));
        dobj.addRow(row);
        addControllers(dobj, (Long) row.get("DOMAIN_ID"), details);
        p.add(dobj);
        publish(row, true);
    }

    /** Updates a stored domain (found by DOMAIN_NAME) like {@link #addDomainDetails}; adds it when it is unknown. */
    public static void updateDomainDetails(Properties details, boolean... isGlobalCatalog) throws Exception {
        Row row = domainRow(details.getProperty("DOMAIN_NAME"));
        if (row == null) {
            addDomainDetails(details, isGlobalCatalog);
            return;
        }
        Persistence p = CommonUtil.getPersistence();
        Long domainId = (Long) row.get("DOMAIN_ID");
        DataObject dobj = p.get(tableName, eq(tableName, "DOMAIN_ID", domainId));
        row = dobj.getFirstRow(tableName);
        setDetails(row, details);
        Long oldCredential = (Long) row.get("CREDENTIAL_ID");
        row.set("CREDENTIAL_ID", credentialId(dobj, oldCredential, details));
        if (details.getProperty("FOREST_NAME") != null) {
            row.set("FOREST_ID", forestId(dobj, details.getProperty("FOREST_NAME")));
        }
        dobj.updateRow(row);
        if (details.get("DOMAIN_CONTROLLER_LIST") != null) {
            dobj.merge(p.get(tableDCName, eq(tableDCName, "DOMAIN_ID", domainId)));
            dobj.deleteRows(tableDCName, eq(tableDCName, "DOMAIN_ID", domainId));
            addControllers(dobj, domainId, details);
        }
        if (oldCredential != null && row.get("CREDENTIAL_ID") == null) {
            dobj.merge(p.get(credentialsTableName, eq(credentialsTableName, "CREDENTIAL_ID", oldCredential)));
            dobj.deleteRows(credentialsTableName, eq(credentialsTableName, "CREDENTIAL_ID", oldCredential));
        }
        p.update(dobj);
        publish(row, false);
    }

    /**
     * Removes the domain and its controllers; with {@code removeUnused} also its credential and forest when no other
     * domain uses them. True when a domain was removed.
     */
    public static Boolean deleteDomain(String domainName, boolean removeUnused) {
        try {
            Row row = domainRow(domainName);
            if (row == null) {
                return false;
            }
            Persistence p = CommonUtil.getPersistence();
            Long domainId = (Long) row.get("DOMAIN_ID");
            p.delete(eq(tableDCName, "DOMAIN_ID", domainId));
            p.delete(eq(tableName, "DOMAIN_ID", domainId));
            if (removeUnused) {
                removeIfUnused(p, credentialsTableName, "CREDENTIAL_ID", row.get("CREDENTIAL_ID"));
                removeIfUnused(p, tableForestName, "FOREST_ID", row.get("FOREST_ID"));
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not delete the domain " + domainName, e);
            return false;
        }
    }

    /** USER_NAME and PASSWORD of the credential, or null when there is no such credential. */
    public static JSONObject getCredential(Long credentialId) {
        try {
            Row row = CommonUtil.getPersistence().get(credentialsTableName, eq(credentialsTableName, "CREDENTIAL_ID", credentialId))
                    .getFirstRow(credentialsTableName);
            if (row == null) {
                return null;
            }
            JSONObject json = new JSONObject();
            json.put("USER_NAME", row.get("USER_NAME") == null ? "" : row.get("USER_NAME"));
            json.put("PASSWORD", row.get("PASSWORD") == null ? "" : row.get("PASSWORD"));
            return json;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the credential " + credentialId, e);
            return null;
        }
    }

    /** The domain's controllers in priority order; empty for an unknown domain. */
    public static List<String> getDCList(String domainName) {
        List<String> list = new ArrayList<>();
        try {
            Row row = domainRow(domainName);
            if (row != null) {
                DataObject dobj = CommonUtil.getPersistence().get(tableDCName, eq(tableDCName, "DOMAIN_ID", row.get("DOMAIN_ID")));
                TreeMap<Long, String> byPriority = new TreeMap<>();
                Iterator<?> it = dobj.getRows(tableDCName);
                long n = Long.MAX_VALUE / 2;
                while (it.hasNext()) {
                    Row dc = (Row) it.next();
                    Object prio = dc.get("PRIORITY_ID");
                    byPriority.put(prio == null ? n++ : ((Number) prio).longValue(), (String) dc.get("DOMAIN_CONTROLLER_NAME"));
                }
                list.addAll(byPriority.values());
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the controllers of " + domainName, e);
        }
        return list;
    }

    /** The stored row of the domain with that name, or null. */
    static Row domainRow(String domainName) throws Exception {
        if (domainName == null || domainName.trim().isEmpty()) {
            return null;
        }
        Criteria c = null;
        for (String col : NAME_COLUMNS) {
            if (hasColumn(tableName, col)) {
                Criteria one = new Criteria(Column.getColumn(tableName, col), domainName.trim(), QueryConstants.EQUAL, false);
                c = c == null ? one : c.or(one);
            }
        }
        return c == null ? null : CommonUtil.getPersistence().get(tableName, c).getFirstRow(tableName);
    }

    /** Copies the details that name a column of the domain table (text values; the ids are kept). */
    private static void setDetails(Row row, Properties details) throws Exception {
        for (Object col : row.getColumns()) {
            String name = col.toString();
            Object v = details.get(name);
            if (!OWN_COLUMNS.contains(name.toUpperCase()) && (v instanceof String || v instanceof Number || v instanceof Boolean)) {
                row.set(name, v.toString());
            }
        }
    }

    /** The credential's id: the given one updated, a new one, or null when no authentication is required. */
    private static Long credentialId(DataObject dobj, Long current, Properties details) throws Exception {
        if (!"true".equalsIgnoreCase(String.valueOf(details.get("IS_AUTHENTICATION_REQUIRED")))) {
            return null;
        }
        String user = details.getProperty("USER_DISTINGUISHED_NAME", details.getProperty("USER_NAME", ""));
        String password = String.valueOf(details.get("PASSWORD"));
        Row row = current == null ? null
                : CommonUtil.getPersistence().get(credentialsTableName, eq(credentialsTableName, "CREDENTIAL_ID", current)).getFirstRow(credentialsTableName);
        if (row == null) {
            row = newRow(credentialsTableName, "CREDENTIAL_ID");
            row.set("USER_NAME", user);
            row.set("PASSWORD", password);
            dobj.addRow(row);
        } else {
            row.set("USER_NAME", user);
            row.set("PASSWORD", password);
            dobj.updateRow(row);
        }
        return (Long) row.get("CREDENTIAL_ID");
    }

    /** The forest's id, adding the forest when it is new; null without a forest name. */
    private static Long forestId(DataObject dobj, String forestName) throws Exception {
        if (forestName == null || forestName.isEmpty()) {
            return null;
        }
        Row row = CommonUtil.getPersistence().get(tableForestName,
                new Criteria(Column.getColumn(tableForestName, "FOREST_NAME"), forestName, QueryConstants.EQUAL, false)).getFirstRow(tableForestName);
        if (row == null) {
            row = newRow(tableForestName, "FOREST_ID");
            row.set("FOREST_NAME", forestName);
            dobj.addRow(row);
        }
        return (Long) row.get("FOREST_ID");
    }

    private static void addControllers(DataObject dobj, Long domainId, Properties details) throws Exception {
        long priority = 1;
        for (String dc : DomainNativeImpl.controllers(details)) {
            Row row = new Row(tableDCName);
            row.set("DOMAIN_ID", domainId);
            row.set("DOMAIN_CONTROLLER_NAME", dc);
            row.set("PRIORITY_ID", priority++);
            dobj.addRow(row);
        }
    }

    private static void removeIfUnused(Persistence p, String table, String idColumn, Object id) throws Exception {
        if (id != null && p.get(tableName, eq(tableName, idColumn, id)).isEmpty()) {
            p.delete(eq(table, idColumn, id));
        }
    }

    /** A new row whose id is allocated now: from the column's generator, else one more than the largest stored id. */
    private static Row newRow(String table, String idColumn) throws Exception {
        Row row = new Row(table);
        DataAccess.generateValues(row);
        if (!(row.get(idColumn) instanceof Long)) {
            long max = 0;
            Iterator<?> it = CommonUtil.getPersistence().get(table, null).getRows(table);
            while (it.hasNext()) {
                Object v = ((Row) it.next()).get(idColumn);
                max = v instanceof Number ? Math.max(max, ((Number) v).longValue()) : max;
            }
            row.set(idColumn, max + 1);
        }
        return row;
    }

    /** Hands the written domain row to DB sync as an insert or an update (a copy: the written row is no longer pending). */
    private static void publish(Row written, boolean inserted) {
        try {
            Row event = new Row(tableName);
            for (Object col : written.getColumns()) {
                event.set(col.toString(), written.get(col.toString()));
            }
            DataObject dobj = new WritableDataObject();
            if (inserted) {
                dobj.addRow(event);
            } else {
                dobj.updateRow(event);
            }
            DBSynchronizer.publish(event);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not publish the domain row " + written, e);
        }
    }

    private static boolean hasColumn(String table, String column) {
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
            return td != null && td.getColumnDefinitionByName(column) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }
}
