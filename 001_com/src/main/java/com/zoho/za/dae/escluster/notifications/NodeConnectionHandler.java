/*
 * Reacts to transport client node disconnects by reconnecting to, or restarting, the Elasticsearch
 * process, and mails an alert when that fails. handleConnection(String, Exception) uses
 * processingNodeDisconnectRequest as a gate so that one disconnect is handled at a time, then
 * hands the work to a single-thread executor through ConnectionHandler. The worker's path depends
 * on the node.type property: a node other than "esprocess" only reconnects when ES is running,
 * while an "esprocess" node polls for ES and restarts it if needed. The notifiedFor flags let each
 * kind of mail go out once until the setters clear them.
 */
package com.zoho.za.dae.escluster.notifications;

import com.manageengine.ads.fw.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.i18n.I18N;
import com.manageengine.ads.fw.mail.MailAction;
import com.manageengine.ads.fw.mail.MailHandler;
import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.schedule.ESHealthCheck;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.json.JSONObject;

public class NodeConnectionHandler implements TransportClient.HostFailureListener {
    public static Logger logger = Logger.getLogger(NodeConnectionHandler.class.getName());

    /**
     * Set when the matching mail is sent and cleared only through the setters below; while set,
     * further mails of that kind are suppressed.
     */
    public static AtomicBoolean notifiedForIPChange = new AtomicBoolean(false);
    public static AtomicBoolean notifiedForStatus = new AtomicBoolean(false);

    /**
     * Gate that is true from the moment a disconnect is accepted until the worker's finally block,
     * or until the early return for an ongoing restart or kill.
     */
    public static AtomicBoolean processingNodeDisconnectRequest = new AtomicBoolean(false);

    /**
     * A single worker thread, so queued connection handling never runs concurrently.
     */
    public static ExecutorService restartExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onNodeDisconnected(DiscoveryNode discoveryNode, Exception e) {
        handleConnection(discoveryNode.getName(), e);
    }


    public static void handleConnection(String nodeName, Exception e) {
        // Atomic false-to-true switch; any disconnect reported while the gate is set is dropped
        // with only a log line.
        if (processingNodeDisconnectRequest.compareAndSet(false, true) == false) {
            logger.info("Already Processing Node Connection Failed request");
            return;
        }
        logger.severe("Node Disconnected .Node name: " + nodeName + " :: " + e.getMessage());
        logger.severe("Printing Stacktrace: ");
        e.printStackTrace();
        // A restart or kill already in progress explains the disconnect, so the gate is released
        // here because no worker will release it.
        if (Elasticsearch.restartingES.get() || Elasticsearch.isKillingES()) {
            logger.severe("No action required. Restarting : " + Elasticsearch.restartingES.get() + " Killing ES: " + Elasticsearch.isKillingES());
            processingNodeDisconnectRequest.compareAndSet(true, false);
            return;
        }
        // The gate stays set until the worker's finally block.
        restartExecutor.execute(new ConnectionHandler());
    }

    public static class ConnectionHandler implements Runnable{
        @Override
        public void run() {
            logger.info("Started Processing Node Connection Failed request");
            handleConnection();
            logger.info("Processing Node Connection Failed request Done");
        }
    }

    private static void handleConnection() {
        try {
            String nodeType = Node.getDaeProperties().getProperty("node.type");
            if (!nodeType.equalsIgnoreCase("esprocess")) {
                if (Elasticsearch.isESRunnig()) {
                    logger.info("ES Started. Connecting transport client");
                    // Marks a restart so that disconnects raised while the client is rebuilt
                    // return early; the mark is cleared after init.
                    Elasticsearch.restartingES.compareAndSet(false,true);
                    Elasticsearch.closeClient();
                    LogIndexer.destroy();

                    Elasticsearch.init();
                    Elasticsearch.restartingES.set(false);
                } else {
                    logger.severe("ES Not running .Process type is not 'esprocess' so can't proceed");
                    // Indexing is stopped and the ES-not-connected mail is sent, since this node
                    // type cannot start ES itself.
                    LogIndexer.setIsReadyToIndex(false);
                    logger.severe("Not ready for indexing. Sending notification for es not connected");
                    sendNotification(true);
                }
            }
            else {
                String restartAllowed = Node.getDaeProperties().getProperty("allow_restart_on_ip_change");
                // Proceeds unless the IP changed while ES is running and
                // allow_restart_on_ip_change is not "true"; that case only sends the not-connected
                // mail.
                if (!ESClusterUtil.checkForIpchange() || (restartAllowed != null && restartAllowed.equals("true")) || !Elasticsearch.isESRunnig()) {
                    long startTime = System.currentTimeMillis();
                    // compareAndSet(false, ...) keeps the value true once any poll has seen ES
                    // running.
                    AtomicBoolean isESRunnig = new AtomicBoolean(false);
                    Elasticsearch.restartingES.compareAndSet(false,true);
                    LogIndexer.destroy();
                    // Poll until ES is up, the anchor file disappears or the wait time runs out
                    do {
                        try {
                            Elasticsearch.closeClient();
                            isESRunnig.compareAndSet(false, Elasticsearch.isESRunnig());
                        } catch (Exception e) {
                            logger.info("Exception while checking ESstatus " + e.getMessage());
                        }
                    } while (Elasticsearch.getConfiguration().anchorFileExists() && (System.currentTimeMillis() - startTime) < DAEUtils.ELASTICSEARCH_SERVICE_WAITING && !isESRunnig.get());

                    // ES came up within the wait, so only the client is rebuilt and the restart
                    // mark is released.
                    if (isESRunnig.get()) {
                        logger.info("ES Started. Connecting transport client");
                        Elasticsearch.init();
                        logger.info("Removing lock from actions");
                        Elasticsearch.restartingES.set(false);
                    } else {
                        try {
                            // A non-Success status sends the not-connected mail; the
                            // restart-allowed value is reset to "false" whether the restart
                            // succeeded or not.
                            JSONObject response = Elasticsearch.restartWrapper(true, true);
                            if(!response.getString("Status").equalsIgnoreCase("Success")){
                                sendNotification(true);
                            }
                            ElasticUtils.updateRestartAllowedValue("false");
                        } catch (Exception e1) {
                            logger.severe("Failed Restart Elasticsearch " + e1.getMessage());
                        }
                    }
                } else {
                    sendNotification(true);
                }
            }
        }catch (Exception exp){
            try {
                JSONObject response = Elasticsearch.restartWrapper(true, true);
                if(!response.getString("Status").equalsIgnoreCase("Success")){
                    sendNotification(true);
                }
                ElasticUtils.updateRestartAllowedValue("false");
            } catch (Exception e1) {
                logger.severe("Failed Restart Elasticsearch " + e1.getMessage());
            }

        }finally {
            // Always reopens the gate so that the next disconnect can be processed.
            processingNodeDisconnectRequest.compareAndSet(true,false);
            logger.info("ConnectionHandling Done");
        }
    }


    /**
     * The no-argument form sends the IP-change kind of mail.
     */
    public static void sendNotification() {
        sendNotification(false);
    }

    public static void sendNotification(boolean esnotConnected) {
        // Without a configured mail server nothing is sent; an exception from the check is only
        // printed and sending continues.
        try {
            if (!MailHandler.isMailConfigured()) {
                logger.severe("Mail server is not configured");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An IP-change mail goes out only when integrated with the parent product; if it was
        // already sent, the next check reports it instead.
        if (!esnotConnected && !notifiedForIPChange.get() && !DAEUtils.isIsIntegratedWithParent()) {
            logger.info("Not integrated with parent product");
            return;
        }
        // At most one mail per kind until the matching flag is reset.
        if ((esnotConnected && notifiedForStatus.get()) || (!esnotConnected && notifiedForIPChange.get())) {
            logger.severe("Already notified");
            return;
        }
        try {
            logger.severe("Sending  notifications ");
            I18N i18n = I18N.getInstance();
            ADSResourceBundle rb = i18n.getBundle();
            JSONObject mailprops = new JSONObject();
            if (esnotConnected) {
                // The flag is set before sendMail, so a failed send is not retried on the next
                // call.
                ESHealthCheck.setESNotification("ES_NOT_CONNECTED");
                mailprops.put("SUBJECT", rb.getString("ads.admin.serchenginemgmt.display.esnotconnected.subject"));
                mailprops.put("MESSAGE", rb.getString("ads.admin.serchenginemgmt.display.esnotconnected.body"));
                notifiedForStatus.set(true);
            }
            else {
                ESHealthCheck.setESNotification("ES_IP_CHANGED");
                mailprops.put("SUBJECT", rb.getString("ads.admin.serchenginemgmt.display.esipchange.subject"));
                mailprops.put("MESSAGE", rb.getString("ads.admin.serchenginemgmt.display.esipchange.body"));
                notifiedForIPChange.set(true);
            }
            MailAction.sendMail(mailprops);
        } catch (Exception e) {
            logger.severe("Failed to send notification " + e.getMessage());
        }

    }

    public static synchronized void setNotifiedForIPChange(boolean value){
        notifiedForIPChange.set(value);
    }

    public static synchronized void setNotifiedForStatus(boolean value){
        notifiedForStatus.set(value);
    }
}
