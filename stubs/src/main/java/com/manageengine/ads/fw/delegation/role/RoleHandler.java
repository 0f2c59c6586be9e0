// Stand-in for the maker's product framework (RoleHandler): no registry serves it.
package com.manageengine.ads.fw.delegation.role;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Roles (ADSRoles: ROLE_ID, ROLE_NAME) and the actions each may take (ADSRoleVsActions: ROLE_ID, ACTION_ID; ADSActions:
 * ACTION_ID, ACTION_NAME, DISPLAY_NAME, ACTION_TYPE_ID, PARENT_ACTION_ID). An action is given as JSON with those
 * columns plus ACTION_URL (its ACTION_NAME, the route it opens); actions come in ACTION_ID order.
 */
public final class RoleHandler {
    private static final Logger LOGGER = Logger.getLogger(RoleHandler.class.getName());

    private RoleHandler() {
    }

    /** Every role: [{ROLE_ID, ROLE_NAME}] in ROLE_ID order. */
    public static JSONArray getAllRoles() {
        JSONArray roles = new JSONArray();
        try {
            for (Row r : sorted(CommonUtil.getPersistence().get("ADSRoles", null), "ADSRoles", "ROLE_ID")) {
                roles.put(new JSONObject().put("ROLE_ID", r.get("ROLE_ID")).put("ROLE_NAME", r.get("ROLE_NAME")));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the roles", e);
        }
        return roles;
    }

    /** The role's actions grouped by action type: ACTION_TYPE_ID (as text) to the actions of that type. */
    public static JSONObject getRoleActionsTree(long roleId) {
        JSONObject tree = new JSONObject();
        for (JSONObject action : actions(roleId, null)) {
            String type = String.valueOf(action.opt("ACTION_TYPE_ID"));
            if (!tree.has(type)) {
                tree.put(type, new JSONArray());
            }
            tree.getJSONArray(type).put(action);
        }
        return tree;
    }

    /** The role's actions whose PARENT_ACTION_ID is the given one. */
    public static JSONArray getRoleActionsList(Long roleId, Long parentActionId) {
        return new JSONArray(actions(roleId, parentActionId));
    }

    private static List<JSONObject> actions(Long roleId, Long parentActionId) {
        List<JSONObject> list = new ArrayList<>();
        if (roleId == null) {
            return list;
        }
        try {
            Persistence p = CommonUtil.getPersistence();
            DataObject granted = p.get("ADSRoleVsActions", new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL));
            List<Object> ids = new ArrayList<>();
            granted.getRows("ADSRoleVsActions").forEachRemaining(r -> ids.add(((Row) r).get("ACTION_ID")));
            if (ids.isEmpty()) {
                return list;
            }
            Criteria c = new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), ids.toArray(), QueryConstants.IN);
            if (parentActionId != null) {
                c = c.and(new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), parentActionId, QueryConstants.EQUAL));
            }
            for (Row r : sorted(p.get("ADSActions", c), "ADSActions", "ACTION_ID")) {
                JSONObject a = new JSONObject();
                for (Object col : r.getColumns()) {
                    Object v = r.get(col.toString());
                    a.put(col.toString(), v == null ? JSONObject.NULL : v);
                }
                a.put("ACTION_URL", r.get("ACTION_NAME") == null ? JSONObject.NULL : r.get("ACTION_NAME"));
                list.add(a);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the actions of role " + roleId, e);
        }
        return list;
    }

    private static List<Row> sorted(DataObject dobj, String table, String idColumn) throws Exception {
        List<Row> rows = new ArrayList<>();
        Iterator<?> it = dobj.getRows(table);
        it.forEachRemaining(r -> rows.add((Row) r));
        rows.sort((a, b) -> Long.compare(((Number) a.get(idColumn)).longValue(), ((Number) b.get(idColumn)).longValue()));
        return rows;
    }
}
