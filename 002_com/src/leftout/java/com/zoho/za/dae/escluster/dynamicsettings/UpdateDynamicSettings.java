/*
 * Applies Elasticsearch dynamic settings and persists them, either per index or as persistent
 * cluster settings, and records the value in the database unless told not to. On startup,
 * loadDynamicSettings replays every stored setting. A replica change also rewrites two index
 * templates so that new matching indices inherit the count. A shared concurrent map collects node
 * names to keep shards off. applyRoutingAllocationExcludeSetting joins those names into the index
 * allocation-exclude setting.
 */
package com.zoho.za.dae.escluster.dynamicsettings;

import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.clusterhandler.ESClusterDetails;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.settings.ClusterUpdateSettingsResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsResponse;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateAction;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequest;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDynamicSettings {

    public static Logger logger = Logger.getLogger(UpdateDynamicSettings.class.getName());

    /**
     * Setting keys passed to updateSettings; updatesDynamicSetting sends a key to the cluster API
     * only when its text contains "cluster", and to the index API otherwise.
     */
    public static String minimumMasterNodes = "discovery.zen.minimum_master_nodes";
    public static String replica = "number_of_replicas";
    public static String unassignedNodeTimeout = "index.unassigned.node_left.delayed_timeout";
    public static String indexAllocationMaxRetries = "index.allocation.max_retries";
    public static String routingAllocationWatermarkLow = "cluster.routing.allocation.disk.watermark.low";
    public static String routingAllocationWatermarkHigh = "cluster.routing.allocation.disk.watermark.high";
    public static String routingAllocationIncludeRelocations = "cluster.routing.allocation.disk.include_relocations";
    public static String indexRoutingAllocationRequire = "index.routing.allocation.require._name";
    public static String indexRoutingAllocationExclude = "index.routing.allocation.exclude._name";
    public static String indexRoutingAllocationInclude = "index.routing.allocation.include._name";
    public static String indexMaxWindowResult = "index.max_result_window";
    public static String clusterRoutingRebalanceEnable = "cluster.routing.rebalance.enable";
    /**
     * Node name mapped to the unknownNode flag given when it was added; entries flagged true are
     * the ones removeUnknownExcludeNodes drops, and the key set becomes the exclude value.
     */
    private static ConcurrentHashMap<String, Boolean> nodesTobeExcluded = new ConcurrentHashMap<String, Boolean>();
    
    /**
     * Only read and written through the accessor pair below; nothing shown here uses it otherwise.
     */
    private static int esDiskWatermark = 95;
    
    /* Settings that are not reapplied when loading dynamic settings for a child product */
    private static final HashSet<String> EXCLUDE_FOR_CHILD_PROD = new HashSet<>(Arrays.asList(replica));
    
    /**
     * Same as the four-argument form with updateInDB true, so a successful change is also stored
     * in the database.
     */
    public static JSONObject updateSettings(String settingName, String value, String index) {
        return updateSettings(settingName, value, index, true);
    }
    
    /**
     * Returns a status JSON built by ESClusterUtil.responseBuilder; "Failed" carries either the
     * replication check's message or the FAILED_APPLY_SETTINGS text.
     */
    public static JSONObject updateSettings(String settingName, String value, String index, boolean updateInDB) {
        try {
            if (settingName.equalsIgnoreCase(replica)) {
                // Only the exact text "1" triggers the replication check; "0" or larger counts go
                // straight to the template update.
                if(value.equalsIgnoreCase("1")){
                JSONObject canRepicateResponse = ESClusterUtil.canReplicateData();
                    if(!canRepicateResponse.getString("Status").equalsIgnoreCase("Success")){
                        return ESClusterUtil.responseBuilder("Failed", canRepicateResponse.getString("Message"));
                    }
                }
                // The templates and the stored "replica" value are updated before the setting is
                // applied to existing indices. A non-numeric value makes Integer.parseInt throw,
                // which ends at the catch below with a Failed response.
                UpdateDynamicSettings.updateSuperIndexTemplate(value);
                if(updateInDB) {
	                    ESClusterUtil.updateSettingInDB("replica", value);
	                }
            }
            // The index name matters only for non-cluster keys, for example "_all" when replaying
            // or excluding nodes.
            Boolean response = updatesDynamicSetting(settingName, value, index);
            if (response) {
                if(updateInDB) {
                    ESClusterUtil.updateSettingInDB(settingName, value);
                }
                return ESClusterUtil.responseBuilder("Success");
            }
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS));
    }
    
    /**
     * Pushes the templates again using the replica count stored in the database.
     */
    public static Boolean updateSuperIndexTemplate() throws JSONException, InterruptedException, ExecutionException, IOException {
        return updateSuperIndexTemplate(ESClusterUtil.getSettingValue("replica"));
    }
    /**
     * Builds one index.number_of_replicas body and sends it in two order-1 templates covering
     * logs_* and corr_*, blocking on each get(). The result is true only when both are
     * acknowledged; if the first call throws, the second is not sent.
     */
    private static Boolean updateSuperIndexTemplate(String value) throws IOException, ExecutionException, InterruptedException {
        
        XContentBuilder settingsBuilder = null;
        settingsBuilder = XContentFactory.jsonBuilder();
	    	settingsBuilder.startObject()
	        .startObject("index")
	            .field("number_of_replicas", Integer.parseInt(value))
	        .endObject()
	    .endObject();
	        
	        PutIndexTemplateRequest request = new PutIndexTemplateRequest("logs_indices_template");
	        request.template("logs_*");
	        request.order(1);
	        request.settings(settingsBuilder.string());
	        PutIndexTemplateResponse response1 = Node.getClient().admin().indices().execute(PutIndexTemplateAction.INSTANCE, request).get();
	        
	        request = new PutIndexTemplateRequest("corr_indices_template");
	        request.template("corr_*");
	        request.order(1);
	        request.settings(settingsBuilder.string());
	        PutIndexTemplateResponse response2 = Node.getClient().admin().indices().execute(PutIndexTemplateAction.INSTANCE, request).get();
	        
	        return (response1.isAcknowledged() && response2.isAcknowledged());
    }
     
    private static Boolean updatesDynamicSetting(String settingName, String value, String index) {
        Client client = Node.getClient();
        // For example, "cluster.routing.rebalance.enable" becomes a persistent cluster setting,
        // while "index.max_result_window" or "number_of_replicas" is applied to the indices
        // matching the given name.
        if (!settingName.contains("cluster")) {
        	try {
	            UpdateSettingsResponse indexResponse = client.admin().indices().prepareUpdateSettings(index).setSettings(Settings.builder().put(settingName, value)).get();
	            return indexResponse.isAcknowledged();
	        } catch (Exception e) {
	        	// An exception whose message is "no such index" counts as success, so applying to
	        	// a pattern with no indices does not fail the update.
	        	if (e.getLocalizedMessage().equalsIgnoreCase("no such index")) {
	    			return true;
	    		} else {
		        	e.printStackTrace();
	                return false;
	    		}
	        }
        } else  {
	        try {
	            // Persistent settings survive a full cluster restart, unlike transient ones; any
	            // failure here is reported as false without logging.
	            ClusterUpdateSettingsResponse clusterResponse = client.admin().cluster().prepareUpdateSettings().setPersistentSettings(Settings.builder().put(settingName, value)).get();
	            return clusterResponse.isAcknowledged();
	        } catch (Exception e) {
	            return false;
	        }
        }
    }
    
    public static JSONObject loadDynamicSettings() {
        return loadDynamicSettings(false);
    }

    /**
     * Waits up to 30 seconds for green health, but a timeout is only logged and loading goes on
     * regardless.
     */
    public static JSONObject loadDynamicSettings(boolean isChildProd) {
        try {
        	
        	logger.info("Loading Dynamic setting");
        	
        	ClusterHealthResponse healthResponse = Node.getClient().admin().cluster().prepareHealth().setWaitForGreenStatus().setTimeout(TimeValue.timeValueMillis(30000)).execute().actionGet();
    		if(healthResponse.isTimedOut()) {
    			
    			logger.info("cluster not in green state!");
    			
    		} else {
    			
    			logger.info("cluster ready and in green state.");
    			
    		}
        	
            // The stored settings arrive as a JSON string in "Message". Each key is reapplied to
            // "_all" with updateInDB false, so the replay does not rewrite the database.
            JSONObject response = ESClusterDetails.getSettingsDetails(true);
            JSONObject settings = new JSONObject(response.getString("Message"));
            
            Iterator itr = settings.keys();
            while (itr.hasNext()) {
            	String key = itr.next().toString();
            	// For a child product, keys in EXCLUDE_FOR_CHILD_PROD (the replica count) are
            	// skipped, so neither its templates nor its index value are touched.
            	if(!isChildProd || !EXCLUDE_FOR_CHILD_PROD.contains(key)) {
            		// The per-setting result is ignored: one failing key neither stops the others
            		// nor changes the final Success.
            		updateSettings(key, settings.getString(key), "_all", false);
            	}
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
            return ESClusterUtil.responseBuilder("Failed");
        }
        logger.info("Loading Dynamic setting Done");
        return ESClusterUtil.responseBuilder("Success");
    }
    
    /**
     * Stores the flag first, then maps true to "ALL" and false to "none" for rebalance. The result
     * of updateSettings is not checked, so true is returned whenever no JSONException occurs.
     */
    public static Boolean updateDataSharing(boolean sharedata) {
    	try {
    		ESClusterUtil.updateSettingInDB("sharedata", Boolean.toString(sharedata));
			updateSettings(clusterRoutingRebalanceEnable, sharedata?"ALL":"none", "_all");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
    	return true;
    }
    
    /**
     * Behaves like putIfAbsent in both branches: the first flag recorded for a node is kept, and
     * later calls for the same name change nothing.
     */
    public static void addNodeTobeExcluded(String nodeName, boolean unknownNode){
    	if(nodesTobeExcluded.size() == 0){
    		nodesTobeExcluded.put(nodeName, unknownNode);
    	}else{
    		if(!nodesTobeExcluded.containsKey(nodeName)){
    			nodesTobeExcluded.put(nodeName, unknownNode);
    		}
    		
    	}
    }
    
    /**
     * Does nothing when the name is absent or the map is empty.
     */
    public static void removeNodeTobeExcluded(String nodeName){
    	if(nodesTobeExcluded.size() == 0){
    		return;
    	}else{
    		if(nodesTobeExcluded.containsKey(nodeName)){
    			nodesTobeExcluded.remove(nodeName);
    		}
    		
    	}
    }
    
    /**
     * Joins the names with commas, for example {n1, n2} gives "n1,n2" in map iteration order. An
     * empty map sends "", which clears the exclusion. The result is applied to "_all" and stored
     * in the database.
     */
    public static JSONObject applyRoutingAllocationExcludeSetting(){
    	String value = "";
    	if(nodesTobeExcluded == null || nodesTobeExcluded.size() == 0){
    		//update blank
    	}else{
    		Set<String> keyset = nodesTobeExcluded.keySet();
    		for(String nodeName : keyset){
    			value = value + nodeName + ",";
    		}
    		value = value.substring(0, value.length() - 1);		//removing last comma
    	}
    	
    	return updateSettings(indexRoutingAllocationExclude, value, "_all");
    }

	public static int getEsDiskWatermark() {
		return esDiskWatermark;
	}

	public static void setEsDiskWatermark(int esDiskWatermark) {
		UpdateDynamicSettings.esDiskWatermark = esDiskWatermark;
	}
	
	/**
	 * Drops only nodes added with unknownNode true. Removing during the loop is allowed because
	 * the iteration goes over a ConcurrentHashMap key set.
	 */
	public static void removeUnknownExcludeNodes(){
		if(nodesTobeExcluded == null || nodesTobeExcluded.size() == 0){
    		return;
    	}else{
    		Set<String> keyset = nodesTobeExcluded.keySet();
    		for(String nodeName : keyset){
    			if(nodesTobeExcluded.get(nodeName)){
    				nodesTobeExcluded.remove(nodeName);
    			}
    		}
    	}
	}
    
}
