/*
 * Handles transport-client host failures by deciding whether a lost node connection needs a
 * reconnect or an Elasticsearch restart. onNodeDisconnected claims a shared "processing" flag,
 * filters on the exception message, and hands off to ConnectionHandler on a single-thread
 * executor, which runs handleConnection. handleConnection either mails an IP-change alert,
 * reattaches to an instance that is still running, or calls restartWrapper and mails on failure.
 * The processing flag is released either in onNodeDisconnected's no-action branch or in
 * handleConnection's finally. sendNotification sends each of its two kinds of mail once, until
 * setNotifiedForIPChange or setNotifiedForStatus resets the matching flag.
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

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.json.JSONObject;

public class NodeConnectionHandler implements TransportClient.HostFailureListener{

	public static Logger logger = Logger.getLogger(NodeConnectionHandler.class.getName());

	/**
	 * Set once the IP-change mail is built; while true, further IP-change mails are logged as
	 * already notified.
	 */
	public static AtomicBoolean notifiedForIPChange = new AtomicBoolean(false);
	public static AtomicBoolean notifiedForStatus = new AtomicBoolean(false);
	/**
	 * Lets one disconnect be handled at a time: later callbacks return at once until this is reset
	 * to false.
	 */
	public static AtomicBoolean processingNodeDisconnectRequest = new AtomicBoolean(false);
	/**
	 * A single worker moves the slow reconnect off the listener thread and runs queued handlers
	 * one after another.
	 */
	public static java.util.concurrent.ExecutorService restartExecutor = Executors.newSingleThreadExecutor();


	@Override
	public void onNodeDisconnected(DiscoveryNode discoveryNode,Exception e) {
		// The atomic swap lets only one concurrent callback through; every other caller returns
		// without doing anything.
		if(!processingNodeDisconnectRequest.compareAndSet(false, true)){
			logger.info("Already Processing Node Connection Failed request");
			return;
		}
		logger.severe("Node Disconnected .Node name: "+discoveryNode.getName()+" "+e.getMessage());
		// Replaces a null message with an empty string so the contains checks below do not throw.
		String msg = e.getMessage() == null ? "" : e.getMessage();
		// Only connection losses to the local node trigger a reconnect, and only when no restart or kill is in progress
		if((msg.contains("connect_timeout") || msg.contains("handshake_timeout") || msg.contains("Node not connected") ||(msg.contains("disconnected") && msg.contains("127.0.0.1:"))) && !Elasticsearch.restartingES.get() && !Elasticsearch.isKillingES()){
			restartExecutor.execute(new ConnectionHandler());
		}else{
			logger.severe("No action required");
			// No handler was queued, so the flag is released here; otherwise every later
			// disconnect would be ignored.
			processingNodeDisconnectRequest.compareAndSet(true, false);
		}
	}

	public static class ConnectionHandler implements Runnable{
		@Override
		public void run() {
			logger.info("Started Processing Node Connection Failed request");
			handleConnection();
			logger.info("Processing Node Connection Failed request Done");
		}
	}
	/**
	 * The outer catch sends any unexpected failure down the same restart path as a stopped
	 * instance, and finally always frees the disconnect flag.
	 */
	private static void handleConnection(){
		try{
			String restartAllowed =  Node.getDaeProperties().getProperty("allow_restart_on_ip_change");
			// A missing property counts as not allowed, so only the exact value "true" lets an IP
			// change go on to a restart; returning here still reaches finally.
			if(ESClusterUtil.checkForIpchange() && (restartAllowed == null || !restartAllowed.equals("true"))){
				sendNotification(true);
				return;
			}			
			long startTime = System.currentTimeMillis();
			// compareAndSet(false, ...) only ever moves this from false to true, so one successful
			// probe ends the loop even if later probes fail.
			AtomicBoolean isESRunnig = new AtomicBoolean(false);
			// Wait up to two minutes for a running instance before forcing a restart
			do{
				try{
					// Indexing is switched off before the client is closed, so it does not run
					// against a closed client.
					LogIndexer.setIsReadyToIndex(false);
					Elasticsearch.closeClient();
					isESRunnig.compareAndSet(false, Elasticsearch.isESRunnig());
					if(!isESRunnig.get()){
						Elasticsearch.restartingES.compareAndSet(false, true);
						LogIndexer.setIsReadyToIndex(false);
					}
				}catch(Exception exp){
					// A failed probe is treated like a stopped instance and marks a restart as in
					// progress.
					Elasticsearch.restartingES.compareAndSet(false, true);
					LogIndexer.setIsReadyToIndex(false);
				}
			}while(Elasticsearch.getConfiguration().anchorFileExists() && ((System.currentTimeMillis() - startTime) < (2 * 60 * 1000)) && !isESRunnig.get());
			if(isESRunnig.get()){
				logger.info("ES Started. Connecting transport client");
				// The client is rebuilt first, and restartingES is cleared only after that, so
				// other actions stay locked until the client is back.
				Elasticsearch.init();
				logger.info("Removing lock from actions");
				Elasticsearch.restartingES.set(false);
			}
			else{
				try{
					JSONObject response = Elasticsearch.restartWrapper(true, true);
					// Any status other than "Success" (case ignored) is mailed as a not-connected
					// alert.
					if(!response.getString("Status").equalsIgnoreCase("Success")){
						sendNotification(true);
					}
					// Runs after every restart that returns a response, whatever its status.
					ElasticUtils.updateRestartAllowedValue("false");
				}catch(Exception e){
					logger.severe("Failed Restart Elasticsearch "+ e.getMessage());
				}
			}
		}catch(Exception exp){
			try{
				// Same restart-and-notify steps as the else branch above, reached when an earlier
				// step threw.
				JSONObject response = Elasticsearch.restartWrapper(true, true);
				if(!response.getString("Status").equalsIgnoreCase("Success")){
					sendNotification(true);
				}
				ElasticUtils.updateRestartAllowedValue("false");
			}catch(Exception e){
				logger.severe("Failed Restart Elasticsearch "+ e.getMessage());
			}
		}finally {
			// Frees the flag on every path, including the early return for an IP change.
			processingNodeDisconnectRequest.compareAndSet(true, false);
			logger.info("ConnectionHandling Done");
		}
	}

	/**
	 * With no argument, sends the IP-change kind of mail.
	 */
	public static void sendNotification(){
		sendNotification(false);
	}

	public static void sendNotification(boolean esnotConnected){
		try{
			// When mail is not configured, nothing is sent; if the check itself throws, the trace
			// is printed and the method goes on.
			if(!MailHandler.isMailConfigured()) {
				logger.severe("Mail server is not configured");
				return;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Not-connected mails always pass this gate; IP-change mails pass only when the IP flag is
		// already set or the product is integrated with its parent.
		if(esnotConnected || notifiedForIPChange.get() || DAEUtils.isIsIntegratedWithParent()){ 
			// Each kind is mailed once per flag reset: for example, with esnotConnected true and
			// notifiedForStatus false, the mail is built and the flag is set, so a second call
			// logs "Already notified".
			if((esnotConnected && !notifiedForStatus.get()) || (!esnotConnected && !notifiedForIPChange.get())){
				try{
					logger.severe("Sending  notifications ");
					ADSResourceBundle rb = I18N.getInstance().getBundle();
					JSONObject mailprops = new JSONObject();
					if(esnotConnected){
						// The health-check marker and the flag are set before sendMail, so a send
						// that throws still counts as notified.
						ESHealthCheck.setESNotification("ES_NOT_CONNECTED");
						mailprops.put("SUBJECT", rb.getString("ads.admin.serchenginemgmt.display.esnotconnected.subject"));
						mailprops.put("MESSAGE", rb.getString("ads.admin.serchenginemgmt.display.esnotconnected.body"));
						notifiedForStatus.set(true);
					}else{
						ESHealthCheck.setESNotification("ES_IP_CHANGED");
						mailprops.put("SUBJECT", rb.getString("ads.admin.serchenginemgmt.display.esipchange.subject"));
						mailprops.put("MESSAGE", rb.getString("ads.admin.serchenginemgmt.display.esipchange.body"));
						notifiedForIPChange.set(true);
					}
					MailAction.sendMail(mailprops);
				}catch(Exception e){
					logger.severe("Failed to send notification "+e.getMessage());
				}
			}else{
				logger.severe("Already notified");
			}
		}else{
			logger.info("Not integrated with parent product");
		}
	}

	/**
	 * Setting this to false allows the next IP-change mail to go out.
	 */
	public static synchronized void setNotifiedForIPChange(boolean value){
		notifiedForIPChange.set(value);
	}

	/**
	 * Setting this to false allows the next not-connected mail to go out.
	 */
	public static synchronized void setNotifiedForStatus(boolean value){
		notifiedForStatus.set(value);
	}
}
