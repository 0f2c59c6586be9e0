/*
 * Scheduled task that reconciles the stored status of search-engine cluster nodes with the nodes
 * reported live, then raises node-down, storage and shared-location notifications and optional
 * mails. executeTask checks the cluster connection and loads every row of the node details table
 * into a map. It marks the live nodes active and removes them from the map, then walks what is
 * left to mark nodes inactive or advance a retry counter. setNotifications runs last, so the
 * inactive count and disk check it reads see the statuses written in the same run. The run body is
 * synchronized on the task instance, so two runs on one instance do not interleave their updates.
 */
package com.zoho.za.dae.escluster.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.manageengine.ads.fw.common.notifications.NotificationConstants;
import com.manageengine.ads.fw.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.i18n.I18N;
import com.manageengine.ads.fw.mail.MailAction;
import com.manageengine.ads.fw.mail.MailHandler;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.nodehandler.ESNodeDetails;
import com.zoho.za.dae.escluster.nodehandler.NodeConfiguration;
import com.zoho.za.dae.escluster.notifications.ESNodeDownNotification;
import com.zoho.za.dae.escluster.notifications.ESNodeStorageNotification;
import com.zoho.za.dae.escluster.notifications.ESSharedStorageNotification;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESHealthCheck implements Task {


	public static Logger logger = Logger.getLogger(ESHealthCheck.class.getName());
	/**
	 * Notification name that setESNotification puts on every node-down notification object.
	 */
	private static String statusNotificationName = "NODE_DOWN_NOTIFIER";
	/**
	 * Notification name that setNodeStorageNotification puts on the storage notification object.
	 */
	private static String storageNotificationName ="NODE_STORAGE_NOTIFIER";

	public void executeTask(TaskContext tc) throws TaskExecutionException {
		try {
			synchronized (this) {
				logger.log(Level.FINER,"Executing ES Node Health Check");
				JSONObject response = ESClusterUtil.handleESConnection();
				// When the connection check fails, the run returns here before any status update
				// or notification, logging only at FINER.
				if(response.getString("Status").equals("Failed")) {
					logger.log(Level.FINER,"Exception in Health Check "+response.getString("Message"));
					return;
				}
				// Holds two entries per table row: the node name mapped to its status key, and the
				// node name plus "_HOSTNAME" mapped to its host name.
				HashMap<String,String> nodesmap = new HashMap<String,String>();
				SelectQuery sq = new SelectQueryImpl(Table.getTable(ESConstants.getEsnodeDetailsTable()));
				sq.addSelectColumn(Column.getColumn(null, "*"));
				
				Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
				DataObject dataObj = persistence.get(sq);
					Iterator itr = dataObj.getRows(ESConstants.getEsnodeDetailsTable());
					while(itr.hasNext()){
						Row row = (Row)itr.next();
						nodesmap.put(row.get("NODE_NAME").toString(), row.get("STATUS").toString());
						nodesmap.put(row.get("NODE_NAME").toString() + "_HOSTNAME", row.get("HOST_NAME").toString());
				}
					
				JSONArray liveNodeDetails = ESNodeDetails.getLiveNodeDetails();

				for(int i=0;i<liveNodeDetails.length();i++) { 
					if(nodesmap.containsKey(liveNodeDetails.getJSONObject(i).getString("NODENAME"))) {  
						String currentStatusDB = nodesmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME"));
						
						// Only nodes already in the table are touched. Nodes that are active,
						// active master, removing data or in the removal error state keep their
						// status. Any other status, such as inactive or a waiting#2 counter,
						// becomes active, the successful start is recorded with the host, and
						// NOTIFIED_FOR_STATUS is reset to false.
						if(!(currentStatusDB.equalsIgnoreCase("ads.admin.serchenginemgmt.display.active")) 
								&& !(currentStatusDB.equals("ads.admin.serchenginemgmt.display.loading_removingdatafromselectednode"))    
								&& !(currentStatusDB.equals(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REMOVING_DATA)))
								&& !(currentStatusDB.equalsIgnoreCase("ads.admin.serchenginemgmt.display.active.master")) ) {

							/*Updating the status of nodes to Active*/
							NodeConfiguration.updateStatusByNodename(liveNodeDetails.getJSONObject(i).getString("NODENAME"), "ads.admin.serchenginemgmt.display.active");
								/*Updating isSucessful to true(after start)*/
							NodeConfiguration.updatesuccessfulStartStatus(liveNodeDetails.getJSONObject(i).getString("HOSTNAME_ATTR") , liveNodeDetails.getJSONObject(i).getString("NODENAME"));
							NodeConfiguration.updateColoumnByNodeName(liveNodeDetails.getJSONObject(i).getString("NODENAME"), "NOTIFIED_FOR_STATUS", "false");
						}
					}

					// The name is removed whether or not it was in the table, so after this loop
					// the map holds only entries for nodes not reported live.
					nodesmap.remove(liveNodeDetails.getJSONObject(i).getString("NODENAME"));	/*Live node, remove from nodesmap*/
				}
				for(String node : nodesmap.keySet()) {
					String currentStatusDB = nodesmap.get(node);

					// These checks are independent ifs, not an else chain. A node that was
					// stopping and is no longer live ends as inactive.
					if(currentStatusDB.equalsIgnoreCase("ads.admin.serchenginemgmt.display.loading_waitingfornodetostop")) {
						//Node has been stopped
						NodeConfiguration.updateStatusByNodename(node,"ads.admin.serchenginemgmt.display.inactive");
						logger.log(Level.INFO,"executing ESNodeHealthCheckup. Updating" +node + " status as inactive");
					}
					// A node stored as active but missing from the live list is marked inactive.
					if(currentStatusDB.equalsIgnoreCase("ads.admin.serchenginemgmt.display.active")) {
						NodeConfiguration.updateStatusByNodename(node,"ads.admin.serchenginemgmt.display.inactive");
						logger.log(Level.INFO,"executing ESNodeHealthCheckupTask Updating" + node + " status as inactive");
					} 
					// The waiting status carries a retry count after '#'. A bare status counts as
					// 1 and is stored as #2, #2 becomes #3, and a stored #3 reaches the final
					// decision, so a node gets three runs to appear. This branch is skipped when
					// the task context is null. A non-numeric suffix throws NumberFormatException,
					// which ends the run in the outer catch before any notifications are set.
					if(currentStatusDB.contains("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive") && tc!=null) {
						String[] status = currentStatusDB.split("#"); //loading_waitingfornodetobelive#1 is the db status...
						int count =1;
						if(status.length > 1) {
							count = Integer.parseInt(status[1]);
						}
						//After the third check the node is marked as failed to connect or inactive
						if(count  == 3) { 
							// IS_SUCCESSFUL decides the final state: false gives the
							// failed-to-connect error status, true gives inactive. Both paths
							// continue, so the counter is not rewritten.
							String wasSuccessful = ESClusterUtil.getColoumnValueFromDB(ESConstants.getEsnodeDetailsTable(),"NODE_NAME",node,"IS_SUCCESSFUL",0);
							if(!(Boolean.parseBoolean(wasSuccessful))) {
								//Failed while trying to connect the node
								NodeConfiguration.updateStatusByNodename(node,ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_TO_CONNECT));
								logger.log(Level.INFO,"executing ESNodeHealthCheckupTask Updating" + node + " status as Failed to connect");
								continue; 
							}
							NodeConfiguration.updateStatusByNodename(node,"ads.admin.serchenginemgmt.display.inactive");
							logger.log(Level.INFO,"executing ESNodeHealthCheckupTask Updating" + node + " status as inactive");
							continue; 
						}
						// Pre-increment happens before concatenation, so the log line below prints
						// the same count that was stored.
						NodeConfiguration.updateStatusByNodename(node,"ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive"+"#"+(++count));
						logger.log(Level.INFO,"executing ESNodeHealthCheckupTask Updating" + node + " status as "+"ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive"+"#"+count);
					}

				}
				/*Check if there are any nodes that are DOWN. Hence notify the user*/
				setNotifications();
			}
		} catch(Exception ex) {
			// Every exception, including those from setNotifications, ends here; executeTask never
			// throws TaskExecutionException.
			logger.log(Level.SEVERE,"Exception executing ES HealthCheckup"+ex.getMessage(),ex);
		}
	}

	/**
	 * Always returns true, and executeTask ignores the result.
	 */
	private static boolean setNotifications() throws Exception {

		JSONObject inactiveNodes = ESClusterUtil.inactiveNodesCount(); //Nodes whose status is NOT active
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		String showAlert =ESClusterUtil.getSettingValue("alertForNodeStatus");
		int len = inactiveNodes.getInt("Message");
		if(len > 0) {
			// The node-down notification is set only when the inactive count is positive. Mail
			// goes out only when the alertForNodeStatus setting parses as true. A mail failure is
			// printed and does not stop the storage check.
			setESNotification(inactiveNodes);
			try{
				if(Boolean.parseBoolean(showAlert)) {
					JSONObject mailprops = new JSONObject();
					mailprops.put("SUBJECT", rb.getString("ads.admin.serchenginemgmt.MAILNODEDOWNSUBJECT"));
					mailprops.put("MESSAGE", rb.getString("ads.admin.serchenginemgmt.MAILNODEDOWNMESSAGE"));
					MailAction.sendMail(mailprops);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		} 
		// The no-argument diskStatus passes true, so "High" here means some active node crossed
		// the threshold and had not been flagged yet.
		if(diskStatus().equals("High")) {
			setNodeStorageNotification();
			try {
				String alertEnabled = ESClusterUtil.getSettingValue("alertForNodeStorage");
				if(Boolean.parseBoolean(alertEnabled)) {
					JSONObject mailprops = new JSONObject();
					mailprops.put("SUBJECT", rb.getString("ads.admin.serchenginemgmt.MAILSTORAGESUBJECT"));
					mailprops.put("MESSAGE", rb.getString("ads.admin.serchenginemgmt.MAILSTORAGEMESSAGE"));
					MailAction.sendMail(mailprops);
					}
				}
			catch(Exception e){
				e.printStackTrace();
				}
		}
		// The shared repository location from the properties is checked on every run, whatever the
		// earlier steps found.
		ESSharedStorageNotification.checkSharedLocationAccess(Node.getDaeProperties().getProperty("node.repo.sharedlocation"));
		return true;
	}

	/**
	 * Builds a dismissable warning notification with fixed id 0 under the storage name, hands it
	 * to ESNodeStorageNotification and always returns true.
	 */
	public static boolean setNodeStorageNotification() throws Exception {
		JSONObject obj = new JSONObject();
		StringBuffer content = new StringBuffer();

		content.append("ads.notification_center.node_running_out_of_memory");
		obj.put("ICON", NotificationConstants.Icon.WARNING);
		obj.put("MESSAGE", content.toString());
		obj.put("ACTION_TEXT", "ads.notification_center.addnode");
		obj.put("ACTION", "redirectToSearchEngineMgmt");
		obj.put("NOTIFICATION_NAME", storageNotificationName);
		obj.put("NOTIFICATION_ID", Integer.parseInt("0"));
		obj.put("IS_ENABLED", true);
		obj.put("IS_DISMISSABLE", true);
		boolean flag = true;

		ESNodeStorageNotification.setNotification(obj);
		
		return flag;

	}

	public  static String diskStatus() throws JSONException {

		return diskStatus(true); //If notification had been set already,then we dont need to set others
	}

	/**
	 * Only nodes whose live STATUS is active count. Used percentage is
	 * (TOTAL-AVAILABLE)/TOTAL*100: TOTAL 200 and AVAILABLE 50 give 75.0, and a "70%" setting gives
	 * threshold 70, so the node is over. A TOTAL of 0 with AVAILABLE 0 gives NaN, which fails both
	 * comparisons and leaves the node untouched. A threshold that is not an integer after
	 * stripping '%' throws NumberFormatException.
	 */
	public static String diskStatus(Boolean checkNotified) throws JSONException {

		JSONArray allNodes = ESNodeDetails.getLiveNodeDetails();
		String notified;
		String status ="Normal";
		String alertEnabled = ESClusterUtil.getSettingValue("alertForNodeStorage");
		String threshold =ESClusterUtil.getSettingValue("StorageValueForAlert").replace("%", "");

		for(int i=0;i<allNodes.length();i++) {
			JSONObject nodeObj = allNodes.getJSONObject(i);
			if(nodeObj.getString("STATUS").equalsIgnoreCase("ads.admin.serchenginemgmt.display.active")) {
				double percentageUsed=0.0;
				percentageUsed=((nodeObj.getDouble("TOTAL")-nodeObj.getDouble("AVAILABLE"))/nodeObj.getDouble("TOTAL"))*100;
				notified = ESClusterUtil.getColoumnValueFromDB(ESConstants.getEsnodeDetailsTable(),"NODE_NAME", nodeObj.get("NODENAME").toString(), "NOTIFIED_FOR_STORAGE", 0);
				if(Integer.parseInt(threshold) < percentageUsed ) {
					// With checkNotified, an unflagged node yields "High". Its flag is set true
					// only when mail is configured and alerts are enabled, so otherwise it yields
					// "High" again on the next run. An already flagged node changes nothing.
					// Without checkNotified, any node over the threshold yields "High".
					if(!Boolean.parseBoolean(notified) && checkNotified) {
						try
						{
							if(MailHandler.isMailConfigured()&& Boolean.parseBoolean(alertEnabled)) {
								NodeConfiguration.updateColoumnByNodeName(nodeObj.get("NODENAME").toString(), "NOTIFIED_FOR_STORAGE", "true");
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
						status = "High";
					} else if(!checkNotified) {
						status = "High"; //Node storage has exceeded for atleast one node
					}

				} else if(Integer.parseInt(threshold) >= percentageUsed) {
					// Dropping back to or below the threshold clears the flag, so a later crossing
					// is reported again.
					NodeConfiguration.updateColoumnByNodeName(nodeObj.get("NODENAME").toString(), "NOTIFIED_FOR_STORAGE", "false");    
				}
			}
		}
		return status;
	}

	public static boolean setESNotification(JSONObject inactiveNodes) throws Exception {

		// An empty type falls to the default branch, which reads the node count from "Message".
		return setESNotification("",inactiveNodes);

	}

public static boolean setESNotification(String notificationType) throws Exception {

		// Supplies an empty node object. Only the two named types build their message without
		// reading "Message" from it.
		return setESNotification(notificationType,new JSONObject());
	}

	/**
	 * Switching on a null type throws NullPointerException. Returns true only when a notification
	 * was enabled.
	 */
	public static boolean setESNotification(String notificationType,JSONObject inactiveNodes) throws Exception {

	
		boolean isEnabled = false; // has to set the notification or not
		JSONObject obj = new JSONObject();
		StringBuffer content = new StringBuffer();
		int len =0;
		switch(notificationType) {

		case "ES_NOT_CONNECTED" :

			content.append("ads.notification_center.elasticsearch_not_connected");
			isEnabled = true;
			break;

		case "ES_IP_CHANGED" : 

			content.append("ads.notification_center.elasticsearch_ip_changed");
			isEnabled = true;
			break;
		default : 
			// A Message equal to the alert-not-set error text counts as zero; any other value is
			// read as an int.
			len = inactiveNodes.getString("Message").equalsIgnoreCase(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ALERTNOTSET))?0 : inactiveNodes.getInt("Message");
			if(len > 0) {
				isEnabled  = true;
			} 
			// A count of 1 picks the singular key and every other count picks the plural one; at
			// zero the notification is not enabled anyway.
			content.append(len == 1 ? "ads.notification_center.node_is_down":"ads.notification_center.nodes_are_down");
			break;

		}
		boolean flag = false;
		if(isEnabled) {
			obj.put("ICON", NotificationConstants.Icon.WARNING);
			obj.put("MESSAGE", content.toString());
			obj.put("ACTION_TEXT", "ads.notification_center.click");
			obj.put("ACTION", "redirectToSearchEngineMgmt");
			obj.put("NOTIFICATION_NAME", statusNotificationName);
			obj.put("NOTIFICATION_ID", Integer.parseInt("0"));
			obj.put("IS_ENABLED", true);
			obj.put("IS_DISMISSABLE", true);
			flag = true;
		} else {
			// A disabled object carrying only IS_ENABLED false is still passed on, so the
			// node-down notification is switched off when no nodes are down.
			obj.put("IS_ENABLED", false);
		}

		ESNodeDownNotification.setNotification(obj);
		return flag;
	}
	/**
	 * Does nothing, so a run already in progress is not interrupted.
	 */
	public void stopTask() throws TaskExecutionException {
	}

	public static void enableDisableSchedule(boolean enabled) {

		try{
			SchedulerBean sb = new SchedulerBean();
			// The schedule id is looked up by the schedule name. The admin status is 3 when
			// enabling and 4 when disabling, and the id is passed for both arguments. Any failure,
			// including a non-numeric id, is printed and swallowed.
			long scheduleId = Long.parseLong(ESClusterUtil.getColoumnValueFromDB("SCHEDULE", "SCHEDULE_NAME", "ESnodehealth Check", "SCHEDULE_ID", 0));
			int enabledInt;
			if(enabled) {
				enabledInt = 3;
			}else {
				enabledInt = 4;
			}
			sb.setScheduledTaskAdminStatus(scheduleId, scheduleId, enabledInt);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
