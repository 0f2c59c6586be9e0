/*
 * Reports cluster state read through the Elasticsearch client and stored settings read from the
 * database, all as JSON. getClusterInfo builds a summary from one health request and two separate
 * cluster state requests, and nests getShardsDetails under "shardsDetails". getSettingsDetails
 * copies the name and value of each settings-table row whose IS_DYNAMIC matches the flag. The two
 * cluster methods return null on JSONException and let client exceptions propagate.
 */
package com.zoho.za.dae.escluster.clusterhandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.allocation.ClusterAllocationExplainRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.Requests;
import org.json.JSONException;
import org.json.JSONObject;

public class ESClusterDetails {

    public static JSONObject getClusterInfo() {
        try {
            Client client = Node.getClient();
            ClusterHealthResponse actionGet = (ClusterHealthResponse) client.admin().cluster().health(Requests.clusterHealthRequest()).actionGet();
            // Health status is read from the JSON text of the response under "status".
            JSONObject obj = new JSONObject(actionGet.toString());
            String clusterHealth = obj.get("status").toString();
            JSONObject details = new JSONObject();
            details.put("Name", actionGet.getClusterName());
            details.put("DataNodes", actionGet.getNumberOfDataNodes());
            details.put("TotalNodes", actionGet.getNumberOfNodes());
            details.put("Status", clusterHealth);
            // The two lines below each issue their own cluster state request: one reads the
            // elected master's name, the other counts master-eligible nodes.
            details.put("MasterNode", ((ClusterStateResponse) client.admin().cluster().prepareState().get()).getState().getNodes().getMasterNode().getName());
            details.put("MasterEligible", ((ClusterStateResponse) client.admin().cluster().prepareState().get()).getState().nodes().get().getMasterNodes().size());
            details.put("shardsDetails", getShardsDetails());
            return details;
        } catch (JSONException ex) {
            Logger.getLogger(ESClusterDetails.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public static JSONObject getSettingsDetails() throws JSONException {
        // Defaults to static settings only, where IS_DYNAMIC is false.
        return getSettingsDetails(false);
    }

    /**
     * On success, the message holds the settings object serialized as a string. Any exception,
     * including a null SETTING_NAME or VALUE, yields Failed with that exception's message.
     */
    public static JSONObject getSettingsDetails(boolean includeDynamic) throws JSONException {
        JSONObject obj = new JSONObject();
        //get the selectQuery

        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(ESConstants.getSettingsTablename()));
            sq.addSelectColumn(Column.getColumn(null, "*"));

            // Equality filter, so true returns only dynamic settings rather than both kinds.
            Criteria c1 = new Criteria(new Column(ESConstants.getSettingsTablename(), "IS_DYNAMIC"), includeDynamic, QueryConstants.EQUAL);
            sq.setCriteria(c1);
            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            DataObject dO = persistence.get(sq);
            Iterator itr = dO.getRows(ESConstants.getSettingsTablename());
            while (itr.hasNext()) {  //get all the settings from the rows
                Row row = (Row) itr.next();
                obj.put(row.get("SETTING_NAME").toString(), row.get("VALUE").toString());
            }
            return ESClusterUtil.responseBuilder("Success", obj.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }

    }

    public static JSONObject getShardsDetails() {
        try {
            Client client = Node.getClient();
            JSONObject details = new JSONObject();
            // Read from index metadata through a cluster state request separate from the health
            // request below, so the counts may be taken at slightly different moments.
            details.put("TotalShards", ((ClusterStateResponse) client.admin().cluster().prepareState().get()).getState().getMetaData().getNumberOfShards());
            ClusterHealthResponse actionGet = client.admin().cluster().health(Requests.clusterHealthRequest()).actionGet();
            details.put("ActiveShards", actionGet.getActiveShards());
            details.put("ActivePrimaryShards", actionGet.getActivePrimaryShards());
            details.put("ActiveShardsPercent", actionGet.getActiveShardsPercent());
            details.put("UnassignedShards", actionGet.getUnassignedShards());
            details.put("RelocatingShards", actionGet.getRelocatingShards());
            // Despite the key name, this holds the delayed unassigned shard count.
            details.put("DelayedRelocatingShards", actionGet.getDelayedUnassignedShards());
            try {
                // An explain request with no shard given. If any step of the chain throws, the
                // reason key is left out and only the message is logged at FINE.
                details.put("UnassignedShards_Reason", client.admin().cluster().allocationExplain(new ClusterAllocationExplainRequest()).actionGet().getExplanation().getUnassignedInfo().getDetails());
            } catch (Exception e) {
                Logger.getLogger(ESClusterDetails.class.getName()).log(Level.FINE, null, e.getLocalizedMessage());
            }

            return details;
        } catch (JSONException ex) {
            Logger.getLogger(ESClusterDetails.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

}
