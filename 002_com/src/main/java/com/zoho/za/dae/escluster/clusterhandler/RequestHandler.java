/*
 * Validates node-management requests given as JSON and turns each into a NodeConfiguration, either
 * built fresh from the request or loaded for a known host. It picks a Windows or Linux handler by
 * OS, then checks reachability and credentials. Some actions answer at once: credential
 * verification and configuration edits. The rest are queued as an ESClusterTask on a single-thread
 * executor, so queued actions run one at a time in submission order. The static handler field is
 * overwritten on each validation.
 */
package com.zoho.za.dae.escluster.clusterhandler;

import static com.zoho.za.dae.utils.ESClusterUtil.responseBuilder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.ESConstants.ErrorCodes;
import com.zoho.za.dae.escluster.nodehandler.BaseESOSHandler;
import com.zoho.za.dae.escluster.nodehandler.ESNodeDetails;
import com.zoho.za.dae.escluster.nodehandler.LinuxESHandler;
import com.zoho.za.dae.escluster.nodehandler.NodeConfiguration;
import com.zoho.za.dae.escluster.nodehandler.WindowsESHandler;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestHandler {
	/**
	 * One worker thread, so a queued task starts only after the previous one finishes.
	 */
	public static ExecutorService esaction = Executors.newSingleThreadExecutor();

	/**
	 * Replaced on every validate call, and shared by all callers of this class.
	 */
	private static BaseESOSHandler esHandler;
	private static Logger logger = Logger.getLogger(RequestHandler.class.getName());

	/*
	 * NOTE: verifyCredential need not be a separate action. verifyCredentials
	 * can be combined with add node
	 */
	public enum Action {
		ADD_NODE, START, EDIT_CONFIGRATION, DELETE, STOP, UPDATE_STATIC_SETTING, RETRY, RESTART, DELETE_NOW, VERIFYCREDENTIAL, STARTCLUSTER, STOPCLUSTER, RESTARTES, REVERT;
		/**
		 * Keys are case-sensitive and mix styles, for example "stopCluster" but "STOPSERVER". No
		 * key maps to UPDATE_STATIC_SETTING, and any other text returns null.
		 */
		public static Action getAction(String action) {
			switch (action) {
			case "ADDNODE":
				return ADD_NODE;
			case "STARTSERVER":
				return START;
			case "EDITCONFIGURATION":
				return EDIT_CONFIGRATION;
			case "DELETENODE":
				return DELETE;
			case "STOPSERVER":
				return STOP;
			case "RETRY":
				return RETRY;
			case "RESTART":
				return RESTART;
			case "DELETENOW":
				return DELETE_NOW;
			case "VERIFYCREDENTIALS":
				return VERIFYCREDENTIAL;
			case "stopCluster":
				return STOPCLUSTER;
			case "RESTARTES":
				return RESTARTES;
			case "startCluster":
				return STARTCLUSTER;
			case "REVERT":
				return REVERT;
			default:
				return null;

			}
		}
	}

	/**
	 * Missing fields take defaults: directory "C:\elasticsearch\", TCP port "default", remote port
	 * "9300", heap "500m". FORCEDELETE is true only for the text "true" in any case.
	 */
	public static JSONObject validateRequest(JSONObject details) throws Exception {
		logger.info("Started Validating request for the action " + details.optString("ACTION", ""));
		Action action = Action.getAction(details.optString("ACTION", ""));

		String productID = details.optString("PRODUCT_ID", "3");
		String product = CommonUtil.getProductName(productID);
		String host = details.optString("HOSTNAME", "");
		String user = details.optString("USERNAME", "");
		String pass = details.optString("PASSWORD", "");
		String os = details.optString("OS", "");
		String domain = details.optString("DOMAIN", "");
		String directory = details.optString("DIRECTORY", "C:\\elasticsearch\\");
		String tcpport = details.optString("TCPPORT", "default");
		String remoteProductIP = details.optString("REMOTEPRODUCTIP", "");
		String remoteProductTcpPort = details.optString("REMOTEPRODUCTTCPPORT", "9300");
		String heapSize = details.optString("HEAPSIZE", "500m");
		Boolean forceDelete = Boolean.valueOf(details.optString("FORCEDELETE", String.valueOf(false)));

		return validate(action, product,  host, user, pass, os, domain, directory, tcpport, remoteProductIP,
				remoteProductTcpPort, heapSize, forceDelete);
	}

	private static JSONObject validate(final Action action, final String product, final String host, final String user, final String pass, final String os,
			final String domain, final String directory, final String tcpport, final String remoteProductIP,
			final String remoteProductTcpPort, final String heapSize, final Boolean forceDelete) throws Exception {
		NodeConfiguration prop;
		// ADD_NODE has no break and falls into VERIFYCREDENTIAL, so both build a new configuration
		// from the request. The repeated localhost check runs only for VERIFYCREDENTIAL, since
		// ADD_NODE has already done it along with the duplicate check.
		switch (action) { 
		case ADD_NODE:
			if (isLocalhost(host)) {
				logger.severe("Finished Validating request for the action.LOCALHOST_NOT_ALLOWED");
				return responseBuilder("Failed", ErrorCodes.getErrorMessage(ErrorCodes.LOCALHOST_NOT_ALLOWED));
			}
			if (isAddedAlready(host)) {
				logger.severe("Finished Validating request for the action.DUPLICATE_HOST");
				return responseBuilder("Failed", ErrorCodes.getErrorMessage(ErrorCodes.DUPLICATE_HOST));
			}
		case VERIFYCREDENTIAL:
			if(action == Action.VERIFYCREDENTIAL){
				if (isLocalhost(host)) {
					logger.severe("Finished Validating request for the action.LOCALHOST_NOT_ALLOWED");
					return responseBuilder("Failed", ErrorCodes.getErrorMessage(ErrorCodes.LOCALHOST_NOT_ALLOWED));
				}
			}
			prop = new NodeConfiguration(host, user, pass, os, domain, directory, tcpport, product, remoteProductIP, remoteProductTcpPort, heapSize);
			break;
		// Without force, ESClusterUtil.checkDeletePossible must report Success or its response is
		// returned. With force, the flag is recorded on the stored configuration and the check is
		// skipped.
		case DELETE:
			prop = NodeConfiguration.getNodeProperties(host);

			if (!forceDelete) {
				JSONObject status = ESClusterUtil.checkDeletePossible(true,prop.getNodeName(),prop.getProductName(), false, prop.gethostName());
				
				if (!status.get("Status").toString().equalsIgnoreCase("Success")) {
					logger.info("Finished Validating request for the action.DELETE_NOT_POSSIBLE");
					return status;
				}
				break;
			} else {
				prop.setForcedelete(forceDelete);
				logger.info("Finished Validating request for the action.DELETE Force Delete");
				break;
			}
		case START:
		case EDIT_CONFIGRATION:
		case STOP:
		case UPDATE_STATIC_SETTING:
		case RETRY:
		case RESTART:
		case DELETE_NOW:
		case REVERT:
			// These actions work on the stored configuration of a known host. For an edit, the new
			// credentials, directory and port are set on it before the checks, so verification
			// uses the edited values.
			prop = NodeConfiguration.getNodeProperties(host);
			if (prop == null) {
				logger.severe("Finished Validating request for the action.PROPERTIES NOT AVAILABLE");

				return responseBuilder("Failed", "Failed");
			}
			if (action == Action.EDIT_CONFIGRATION) {
				prop.setPassword(pass);
				prop.setUserName(user);
				prop.setDestination(directory);
				prop.setTcpPort(tcpport);
			}
			break;
		// STARTCLUSTER, STOPCLUSTER and RESTARTES also end here and get the UNKNOWN_NODE failure.
		default:
			logger.severe("Finished Validating request for the action.UNKNOWN Action");

			return responseBuilder("Failed", ErrorCodes.getErrorMessage(ErrorCodes.UNKNOWN_NODE));
		}
		// "WINDOWS" in any case selects the Windows handler; any other OS text, including empty,
		// selects the Linux one.
		if ("WINDOWS".equalsIgnoreCase(prop.getOS())) {
			esHandler = new WindowsESHandler();
		} else {
			esHandler = new LinuxESHandler();
		}
		
		
		// Every action that gets past the first switch must pass reachability and then credential
		// verification, in that order.
		if (!prop.isHostReachable()) {
			logger.severe("Finished Validating request for the action. HOST_NOT_REACHABLE");
			return responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.HOST_NOT_REACHABLE));
		}

		JSONObject status = esHandler.verifyCredentials(prop);
		if (!status.get("Status").toString().equalsIgnoreCase("Success")) {
			logger.severe("Finished Validating request for the action. verifyCredentials failed");
			return status;
		}
		switch (action) {
		case ADD_NODE:
			// For a new node, folder permission and then the TCP port are checked before the node
			// is written to the database, so a failed check leaves no stored row.
			JSONObject response = esHandler.checkFolderPermission(prop);
            if(!response.getString("Status").equalsIgnoreCase("Success")) {
            	logger.severe("Finished Validating request for the action. checkFolderPermission failed");
                return response;
            }
            
            JSONObject portCheck = prop.checkTCPport();
            if(!portCheck.get("Status").toString().equalsIgnoreCase("Success")) {
            	logger.severe("Finished Validating request for the action. checkTCPport failed");
                return responseBuilder("Failed",portCheck.get("Message").toString());
            }
			if (!prop.addToDatabase()) {
				logger.severe("Finished Validating request for the action. ERROR_ADDING_TODATABASE ");

				return responseBuilder("Failed", ErrorCodes.getErrorMessage(ErrorCodes.ERROR_ADDING_TODATABASE));

			}
			break;
		case VERIFYCREDENTIAL:
			// Credential verification ends here without queuing any task.
			return responseBuilder("Success",
					"ads.admin.serchenginemgmt.display.credentials_verified");
		case EDIT_CONFIGRATION:
			
			// The edit's own result is returned synchronously and nothing is queued.
			return esHandler.editConfiguration(prop);
		default:
			break;
		}
		logger.info("Finished Validating request for the action " + action);
		// The "initiated" response is returned before the queued task runs, so it does not say
		// whether the action succeeded.
		esaction.execute(new ESClusterTask(action, prop));

		return responseBuilder("Success", "ads.admin.serchenginemgmt.display.initiated");
	}

	private static boolean isAddedAlready(String host) {
		boolean flag = false;
		NodeConfiguration prop = NodeConfiguration.getNodeProperties(host);
		if (prop != null) {
			return true;
		}

		host = ESNodeDetails.resolveHostname(host);

		try{

			SelectQuery sq = new SelectQueryImpl(Table.getTable(ESConstants.getEsnodeDetailsTable()));
			InetAddress[] allAddresses=InetAddress.getAllByName(host);
			ArrayList<String> list = new ArrayList<String>();
			for(InetAddress address: allAddresses)
			{
				list.add(address.getHostName());
				list.add(address.getCanonicalHostName());
				list.add(address.getHostAddress());
			}
	
			// match HOST_NAME against any of the resolved names and addresses
			Criteria cri = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "HOST_NAME"),list.toArray(new String[list.size()]), 8);
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.setCriteria(cri);
	
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			DataObject dataObj = null;
			dataObj = persistence.get(sq);
			if(dataObj.isEmpty()){
				return flag;
			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * This method checks if the host refers to localhost or not
	 * @param host
	 * @return true if host is localhost
	 */
	private static boolean isLocalhost(String host) {
		InetAddress address = null;
		try {
			address = InetAddress.getByName(host);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// First compares the resolved host with this machine's own address.
		try {
			if (address.equals(InetAddress.getLocalHost())) {
				return true;
			}
		} catch (Exception e) {
			logger.info("error getting ip of localhost " + e.getLocalizedMessage());
		}

		// Then compares it with the loopback address; both checks log and move on when they throw.
		try {
			InetAddress[] addrs = InetAddress.getAllByName("127.0.0.1");
			for (InetAddress addr : addrs) {
				if (addr.equals(address)) {
					return true;
				}
			}
			return false;
		} catch (Exception exp) {
			logger.info("error getting ip of localhost " + exp.getLocalizedMessage());
		}
		return false;
	}
}
