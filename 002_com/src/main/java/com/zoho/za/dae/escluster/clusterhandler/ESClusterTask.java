/*
 * Runnable that carries an Action, plus either a node configuration or the two restart flags, so
 * the work can run on an executor such as ESClusterActions' single thread. run sends cluster-wide
 * start and stop to ESClusterActions, RESTARTES to Elasticsearch.restartES, and every other action
 * to executeAction with the stored configuration. Exceptions are logged at SEVERE and never
 * rethrown.
 */
package com.zoho.za.dae.escluster.clusterhandler;

import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.escluster.clusterhandler.RequestHandler.Action;
import com.zoho.za.dae.escluster.nodehandler.NodeConfiguration;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ESClusterTask implements Runnable {

    private Action action;
    private NodeConfiguration prop;
    private boolean overrideBundleCheck;
    private boolean deleteSearchguardIndex = false;

    public ESClusterTask(Action action, NodeConfiguration prop) {
        this.action = action;
        this.prop = prop;
    }
    
    /**
     * prop stays null here. If such a task reaches executeAction, prop.getOS() throws, and run
     * logs the exception.
     */
    public ESClusterTask(Action action,boolean overrideBundleCheck){
        this.action = action;
        this.overrideBundleCheck = overrideBundleCheck;
    }
    
    public ESClusterTask(Action action,boolean overrideBundleCheck,boolean deleteSearchguardIndex){
        this.action = action;
        this.overrideBundleCheck = overrideBundleCheck;
        this.deleteSearchguardIndex = deleteSearchguardIndex;
    }

    public ESClusterTask(Action action) {
        this.action = action;
    }

    /**
     * Only the action is set; prop stays null and both flags stay false.
     */
    public ESClusterTask(String action) {
        this.action = Action.getAction(action);
    }
    @Override
    public void run() {
        try {
            // The cluster-wide actions ignore prop and act on every node row.
            if (action == Action.STARTCLUSTER) {
                ESClusterActions.startCluster();
            } else if(action == Action.STOPCLUSTER){
                ESClusterActions.stopCluster();
            } else if(action == Action.RESTART){
                ESClusterActions.executeAction(Action.RESTART,prop);
            } else if(action == Action.RESTARTES){
                Elasticsearch.restartES(overrideBundleCheck,deleteSearchguardIndex);
            } else {
                ESClusterActions.executeAction(action, prop);
            }
        } catch (Exception ex) {
            Logger.getLogger(ESClusterTask.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
