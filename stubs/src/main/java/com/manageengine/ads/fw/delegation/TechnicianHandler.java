// Stand-in for the maker's product framework (TechnicianHandler): no registry serves it.
package com.manageengine.ads.fw.delegation;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Technicians: the accounts of AaaUser / AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) / AaaUserStatus (STATUS) and
 * the roles delegated to them per domain in ADSTechnicianDelegatedRoles (USER_ID, ROLE_ID, DOMAIN_NAME), role names
 * from ADSRoles. Passwords of accounts that are not domain accounts are kept by AuthUtil.
 */
public final class TechnicianHandler {
    private static final Logger LOGGER = Logger.getLogger(TechnicianHandler.class.getName());
    private static final String DELEGATED = "ADSTechnicianDelegatedRoles";

    private TechnicianHandler() {
    }

    /**
     * Every account: USER_ID, LOGIN_ID, NAME, DOMAIN_NAME, STATUS and DELEGATED_DOMAIN_ROLES ([{ROLE_ID, ROLE_NAME,
     * DOMAIN_NAME}]), in USER_ID order.
     */
    public static JSONArray getTechnicians() {
        JSONArray technicians = new JSONArray();
        try {
            Persistence p = CommonUtil.getPersistence();
            DataObject logins = p.get("AaaLogin", null);
            DataObject statuses = p.get("AaaUserStatus", null);
            DataObject delegated = p.get(DELEGATED, null);
            DataObject roles = p.get("ADSRoles", null);
            List<Row> rows = new ArrayList<>();
            logins.getRows("AaaLogin").forEachRemaining(r -> rows.add((Row) r));
            rows.sort((a, b) -> Long.compare((Long) a.get("USER_ID"), (Long) b.get("USER_ID")));
            for (Row login : rows) {
                Long userId = (Long) login.get("USER_ID");
                JSONObject t = new JSONObject();
                t.put("USER_ID", userId);
                t.put("LOGIN_ID", login.get("LOGIN_ID"));
                t.put("NAME", login.get("NAME"));
                t.put("DOMAIN_NAME", login.get("DOMAINNAME") == null ? JSONObject.NULL : login.get("DOMAINNAME"));
                Row status = statuses.getRow("AaaUserStatus", eq("AaaUserStatus", "USER_ID", userId));
                t.put("STATUS", status == null || status.get("STATUS") == null ? "ACTIVE" : status.get("STATUS"));
                t.put("DELEGATED_DOMAIN_ROLES", domainRoles(delegated, roles, userId));
                technicians.put(t);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the technicians", e);
        }
        return technicians;
    }

    public static int getTechniciansCount() {
        try {
            return CommonUtil.getPersistence().get("AaaLogin", null).size("AaaLogin");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not count the technicians", e);
            return 0;
        }
    }

    /**
     * Adds an account: LOGIN_NAME in DOMAIN_NAME, active, with the role ROLE_ID in each domain of DELEGATED_DOMAINS
     * (its own domain when none are given); an account that is not a domain account (isDomainUser false) gets
     * PASSWORD. The new USER_ID.
     *
     * @throws Exception "ads.fw.delegation.technician_already_exists" when the login exists in that domain
     */
    public static Long createTechnician(JSONObject details) throws Exception {
        String name = details.getString("LOGIN_NAME").trim();
        String domain = details.optString("DOMAIN_NAME", null);
        Criteria same = new Criteria(Column.getColumn("AaaLogin", "NAME"), name, QueryConstants.EQUAL, false);
        if (domain != null) {
            same = same.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domain, QueryConstants.EQUAL, false));
        }
        Persistence p = CommonUtil.getPersistence();
        if (!p.get("AaaLogin", same).isEmpty()) {
            throw new Exception("ads.fw.delegation.technician_already_exists");
        }
        DataObject dobj = p.constructDataObject();
        Row user = newRow("AaaUser");
        user.set("FIRST_NAME", name);
        dobj.addRow(user);
        Long userId = (Long) user.get("USER_ID");
        Row login = newRow("AaaLogin");
        login.set("USER_ID", userId);
        login.set("NAME", name);
        login.set("DOMAINNAME", domain);
        dobj.addRow(login);
        Row status = new Row("AaaUserStatus");
        status.set("USER_ID", userId);
        status.set("STATUS", "ACTIVE");
        dobj.addRow(status);
        List<String> domains = new ArrayList<>();
        JSONArray delegatedDomains = details.optJSONArray("DELEGATED_DOMAINS");
        for (int i = 0; delegatedDomains != null && i < delegatedDomains.length(); i++) {
            domains.add(delegatedDomains.getString(i));
        }
        if (domains.isEmpty() && domain != null) {
            domains.add(domain);
        }
        long roleId = details.getLong("ROLE_ID");
        for (String d : domains) {
            dobj.addRow(delegation(userId, roleId, d));
        }
        p.add(dobj);
        if (!details.optBoolean("isDomainUser") && details.has("PASSWORD")) {
            try {
                AuthUtil.changePasswordForUser(name, "System", null, details.getString("PASSWORD"), domain);
            } catch (Exception e) {
                deleteTechnician(userId);
                throw e;
            }
        }
        return userId;
    }

    /**
     * Replaces the account's delegated roles with DELEGATED_DOMAIN_ROLES ([{ROLE_ID, DOMAIN_NAME}]).
     *
     * @throws Exception "ads.fw.delegation.cannot_modify_logged_on_user" for the signed-in account
     */
    public static void modifyTechnician(Long userId, JSONObject delegatedDomainRoles) throws Exception {
        if (isLoggedOnUser(userId)) {
            throw new Exception("ads.fw.delegation.cannot_modify_logged_on_user");
        }
        Persistence p = CommonUtil.getPersistence();
        p.delete(eq(DELEGATED, "USER_ID", userId));
        JSONArray list = delegatedDomainRoles.getJSONArray("DELEGATED_DOMAIN_ROLES");
        DataObject dobj = p.constructDataObject();
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject dr = list.getJSONObject(i);
            String domain = dr.getString("DOMAIN_NAME");
            if (!seen.contains(domain.toLowerCase())) {
                seen.add(domain.toLowerCase());
                dobj.addRow(delegation(userId, dr.getLong("ROLE_ID"), domain));
            }
        }
        p.add(dobj);
    }

    /**
     * Removes the account (its login, status and delegated roles go with it).
     *
     * @throws Exception "ads.fw.delegation.cannot_delete_logged_on_user" for the signed-in account
     */
    public static void deleteTechnician(Long userId) throws Exception {
        if (isLoggedOnUser(userId)) {
            throw new Exception("ads.fw.delegation.cannot_delete_logged_on_user");
        }
        Persistence p = CommonUtil.getPersistence();
        p.delete(eq(DELEGATED, "USER_ID", userId));
        p.delete(eq("AaaUserStatus", "USER_ID", userId));
        p.delete(eq("AaaLogin", "USER_ID", userId));
        p.delete(eq("AaaUser", "USER_ID", userId));
    }

    /** Whether the account signs in with a configured domain (its DOMAINNAME names one). */
    public static Boolean isDomainUser(Long userId) {
        try {
            Object domain = CommonUtil.getPersistence().get("AaaLogin", eq("AaaLogin", "USER_ID", userId)).getFirstValue("AaaLogin", "DOMAINNAME");
            return domain != null && ADSDomainHandler.checkDomainExists(domain.toString());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the account " + userId, e);
            return false;
        }
    }

    /** Whether the account is the one the current request is signed in with. */
    public static boolean isLoggedOnUser(Long userId) {
        Credential c = AuthUtil.getUserCredential();
        return c != null && userId != null && userId.equals(c.getUserId());
    }

    /** The roles delegated to the account of the login: [{ROLE_ID, ROLE_NAME, DOMAIN_NAME}]. */
    public static JSONArray getDelegatedDomainRoles(Long loginId) {
        try {
            Persistence p = CommonUtil.getPersistence();
            Object userId = p.get("AaaLogin", eq("AaaLogin", "LOGIN_ID", loginId)).getFirstValue("AaaLogin", "USER_ID");
            if (userId == null) {
                return new JSONArray();
            }
            return domainRoles(p.get(DELEGATED, eq(DELEGATED, "USER_ID", userId)), p.get("ADSRoles", null), (Long) userId);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the roles of login " + loginId, e);
            return new JSONArray();
        }
    }

    private static JSONArray domainRoles(DataObject delegated, DataObject roles, Long userId) throws Exception {
        JSONArray list = new JSONArray();
        Iterator<?> it = delegated.getRows(DELEGATED, eq(DELEGATED, "USER_ID", userId));
        while (it.hasNext()) {
            Row r = (Row) it.next();
            JSONObject dr = new JSONObject();
            dr.put("ROLE_ID", r.get("ROLE_ID"));
            Row role = roles.getRow("ADSRoles", eq("ADSRoles", "ROLE_ID", r.get("ROLE_ID")));
            dr.put("ROLE_NAME", role == null || role.get("ROLE_NAME") == null ? JSONObject.NULL : role.get("ROLE_NAME"));
            dr.put("DOMAIN_NAME", r.get("DOMAIN_NAME"));
            list.put(dr);
        }
        return list;
    }

    private static Row delegation(Long userId, long roleId, String domain) {
        Row r = new Row(DELEGATED);
        r.set("USER_ID", userId);
        r.set("ROLE_ID", roleId);
        r.set("DOMAIN_NAME", domain);
        return r;
    }

    /** A new row whose id the column's generator allocates now (the database's sequence: an id is never reused). */
    private static Row newRow(String table) throws Exception {
        Row row = new Row(table);
        DataAccess.generateValues(row);
        return row;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }
}
