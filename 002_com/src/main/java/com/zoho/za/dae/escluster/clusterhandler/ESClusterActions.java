/*
 * Dispatches node operations on the search engine cluster to an OS-specific handler and fans
 * cluster-wide start and stop out over a single-threaded executor. executeAction picks a Windows
 * or Linux handler from the node configuration and maps each Action onto one handler call.
 * startOrStopCluster reads every row of the node details table and queues one ESClusterTask per
 * matching node; that task calls executeAction back. Because the executor has one thread, queued
 * tasks run one at a time in queue order, so a restart runs all of its stops before any of its
 * starts. removeComponent and updateComponentStatus record progress and errors in the STATUS
 * column of the component details row for a product id.
 */
package com.zoho.za.dae.escluster.clusterhandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.clusterhandler.RequestHandler.Action;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.escluster.nodehandler.BaseESOSHandler;
import com.zoho.za.dae.escluster.nodehandler.LinuxESHandler;
import com.zoho.za.dae.escluster.nodehandler.NodeConfiguration;
import com.zoho.za.dae.escluster.nodehandler.WindowsESHandler;
import com.zoho.za.dae.escluster.notifications.ESSharedStorageNotification;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ESClusterActions {

    public static Logger logger = Logger.getLogger(ESClusterActions.class.getName());
    /**
     * Shared by every cluster start or stop request. Its single worker runs tasks strictly in
     * submission order.
     */
    public static ExecutorService esaction = Executors.newSingleThreadExecutor();

    /**
     * Returns the handler's JSON response. Returns null when a DELETE is refused, and for any
     * action the switch does not list, such as STARTCLUSTER.
     */
    public static JSONObject executeAction(Action action, NodeConfiguration prop) throws Exception {

        BaseESOSHandler esHandler;
        // Any OS value other than exactly "WINDOWS", including null, selects the Linux handler.
        if ("WINDOWS".equals(prop.getOS())) {
            esHandler = new WindowsESHandler();
        } else {
            esHandler = new LinuxESHandler();
        }

        switch (action) {
            case EDIT_CONFIGRATION:
                return esHandler.editConfiguration(prop);
            case ADD_NODE:
                // addNode runs only when validation reports Status "Success". Otherwise the
                // validation Message is stored as the node status and the validation response is
                // returned unchanged.
                JSONObject validationResponse = ElasticUtils.validateProperties(prop,esHandler);
                if (!validationResponse.getString("Status").equals("Success")) {
                    prop.updateStatus(validationResponse.getString("Message"));
                    return validationResponse;
                } else {
                    return esHandler.addNode(prop);
                }
            case DELETE:
                // removeDataFromNode is evaluated first, so it runs even on a forced delete. When
                // it fails and forcedelete is off, the node is dropped from the exclude list, the
                // routing allocation exclude setting is re-applied, and the error is stored as the
                // node status instead of deleting the node.
                if (!ESClusterUtil.removeDataFromNode(prop.gethostName(), prop.getNodeName(), prop.getProductName()) && !prop.isForcedelete()) {
                    UpdateDynamicSettings.removeNodeTobeExcluded(prop.getNodeName());
                    UpdateDynamicSettings.applyRoutingAllocationExcludeSetting();
                    prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REMOVING_DATA));
                } else {
                    return esHandler.deleteNode(prop);
                }
                // The refused delete leaves the switch, so the caller receives null.
                break;
            case START:
                return esHandler.startServerFun(prop);
            case STOP:
                return esHandler.stopServerFun(prop);
            case UPDATE_STATIC_SETTING:
                return esHandler.updateStaticSettings(prop);
            case RETRY:
                return esHandler.retryInstallation(prop);
            case RESTART:
                // The stop response is discarded; the caller sees only the start result.
                esHandler.stopServerFun(prop);
                return esHandler.startServerFun(prop);
            case REVERT:
                return esHandler.revert(prop);
            // Deletes without first moving data off the node.
            case DELETE_NOW:
                return esHandler.deleteNode(prop);
        }
        return null;
    }

    public static Boolean startCluster() throws Exception{
        // An empty tag makes startOrStopCluster act on every node row.
        return startOrStopCluster("",true);
    }
    
    public static Boolean startCluster(String productTagName) throws Exception{
        return startOrStopCluster(productTagName,true);
    }
    
    public static Boolean stopCluster() throws Exception{
        return startOrStopCluster("",false);
    }
    
    public static Boolean stopCluster(String productTagName) throws Exception{
        return startOrStopCluster(productTagName,false);
    }
    
    public static Boolean restartCluster() {
        try{
            // The Boolean results are not checked, so true is returned unless an exception escapes
            // these calls.
            stopCluster("");
            startCluster("");
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    public static Boolean restartCluster(String productTagName) {
        try{
            stopCluster(productTagName);
            startCluster(productTagName);
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Returns true once every matching node has been queued, before any task has run, so true does
     * not mean that the nodes started or stopped. Returns false if reading the table fails.
     */
    public static Boolean startOrStopCluster(String productTagName,Boolean toStart) throws Exception{
        
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable(ESConstants.getEsnodeDetailsTable()));
            sq.addSelectColumn(Column.getColumn(null, "*"));

            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            DataObject dataObj = persistence.get(sq);
            Iterator itr = dataObj.getRows(ESConstants.getEsnodeDetailsTable());

            NodeConfiguration prop = null;

            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Boolean flag = false;
                // A null NODE_NAME or HOST_NAME throws here. The outer catch then skips the
                // remaining rows and returns false, while tasks already queued still run.
                String nodeName = row.get("NODE_NAME").toString();
                String hostName = row.get("HOST_NAME").toString();

                if(productTagName.equals("")){
                    // Properties are looked up by host name, whatever the node name is.
                    prop = NodeConfiguration.getNodeProperties(hostName);
                    flag=true;
                }else if(nodeName.contains(productTagName)){
                    prop = NodeConfiguration.getNodeProperties(hostName);
                    flag = true;
                }
                if (flag) {
                    // should start or stop each nodes in cluster
                    try {
                        // A failure to queue one node is logged, and the loop goes on with the
                        // next row.
                        esaction.execute(new ESClusterTask(((toStart) ? Action.START : Action.STOP), prop));
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    public static boolean updateComponentStatus(String productName,String status){
        // Converts the product name to its id and writes the status into that component row.
        // Returns whatever updateDB reports.
        return NodeConfiguration.updateDB(ESConstants.getComponentDetailsTableName(), "PRODUCT_ID", CommonUtil.getProductId(productName).toString(), "STATUS", status);
    }
    
    /**
     * Steps run in this order: mark the component as loading, check that deletion is possible,
     * remove the nodes, then clear the shared-storage notification and the repository path. Each
     * failure stops the sequence and stores an error status.
     */
    public static JSONObject removeComponent(JSONObject settings) throws Exception {
        JSONObject res = null;
        try {
            // If FORCEDELETE is missing or not a boolean, a JSONException is thrown before any
            // write, and the method yields a Failed response.
            Boolean isForcedelete = settings.getBoolean("FORCEDELETE");
            logger.info("Removing the nodes for ELA with forcedelete as " + isForcedelete);
            String productName= CommonUtil.getProductName(String.valueOf(settings.get("PRODUCT_ID")));
            NodeConfiguration.updateDB(ESConstants.getComponentDetailsTableName(), "PRODUCT_ID", settings.get("PRODUCT_ID").toString(), "STATUS", "ads.admin.serchenginemgmt.display.loading_removingdatafromselectednode");
            JSONObject status = ESClusterUtil.checkDeletePossible(false, null, productName, DAEUtils.isBundled(productName), null);
            // Only a case-insensitive "Success" from the check allows removal, unless forcedelete
            // is set. Otherwise the check's own response is returned.
            if (!status.get("Status").toString().equalsIgnoreCase("Success")&&!isForcedelete) {
                NodeConfiguration.updateDB(ESConstants.getComponentDetailsTableName(), "PRODUCT_ID", settings.get("PRODUCT_ID").toString(), "STATUS", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REMOVING_DATA));
                return status;
            } 
            // With forcedelete, removal is attempted even when the deletion check failed.
            JSONObject resp=ESClusterUtil.removeNodeForComponent(productName,isForcedelete);
            if(!resp.getString("Status").equalsIgnoreCase("Success")){
                NodeConfiguration.updateDB(ESConstants.getComponentDetailsTableName(), "PRODUCT_ID", settings.get("PRODUCT_ID").toString(), "STATUS", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REMOVING_DATA));
                return ESClusterUtil.responseBuilder("Failed",resp.getString("Message"));
            }
            // Runs only after a successful removal: the notification is cleared and
            // node.repo.sharedlocation is set to empty in the properties file.
            ESSharedStorageNotification.removeNotification();
            ElasticUtils.savePropertiesToFile(DAEUtils.daePropertiesFilePath, "node.repo.sharedlocation", "");
            return ESClusterUtil.responseBuilder("Success");
        } catch (JSONException e) {
            e.printStackTrace();
            return ESClusterUtil.responseBuilder("Failed");
        }
    }

}
