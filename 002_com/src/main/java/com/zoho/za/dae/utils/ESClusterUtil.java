/*
 * Static helpers for the Elasticsearch cluster management layer. They read and write node,
 * component and setting rows through the persistence layer, write the node's YAML config and JVM
 * options files, and move shards off nodes before those nodes are removed. The removal paths
 * (removeDataFromNode, removeNodeForComponent) first set replicas to zero and delete the Search
 * Guard index. They then steer shards with index routing-allocation settings and poll shard counts
 * every 20 seconds until the counts settle. A finally block restores replicas and reloads the
 * security configuration. Capacity checks compare each node's disk totals and document sizes
 * against the disk watermark. Most methods report results as a JSON object with "Status" and
 * "Message" built by responseBuilder, and some calls can block for minutes because of the sleeps.
 */
package com.zoho.za.dae.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;
import com.floragunn.searchguard.SearchGuardPlugin;
import com.manageengine.ads.fw.agent.installation.ProcessResponse;
import com.manageengine.ads.fw.agent.installation.WindowsHandler;
import com.manageengine.ads.fw.api.RestAPI;
import com.manageengine.ads.fw.api.RestAPIUtil;
import com.manageengine.ads.fw.mail.MailHandler;
import com.manageengine.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.commons.utils.FileUtils;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.elastic.ESConfiguration;
import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.elastic.security.ESCertificatesUtil;
import com.zoho.za.dae.elastic.security.ESSecurity;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.clusterhandler.ESClusterActions;
import com.zoho.za.dae.escluster.clusterhandler.ESClusterDetails;
import com.zoho.za.dae.escluster.clusterhandler.ESClusterTask;
import com.zoho.za.dae.escluster.clusterhandler.RequestHandler;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.escluster.nodehandler.ESNodeDetails;
import com.zoho.za.dae.escluster.nodehandler.NodeConfiguration;
import com.zoho.za.dae.escluster.notifications.ESSharedStorageNotification;
import com.zoho.za.dae.escluster.notifications.NodeConnectionHandler;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.node.stats.NodeStats;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsRequest;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsResponse;
import org.elasticsearch.action.admin.cluster.state.ClusterStateRequest;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.routing.RoutingNode;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESClusterUtil
{
	public static Logger logger = Logger.getLogger(ESClusterUtil.class.getName());
	/**
	 * Single-threaded executor shared by the whole process, so queued tasks such as the restart
	 * submitted by handleNewSharedLocation run one at a time in submission order. Once
	 * shutDownExecutorService has called shutdown on it, any further execute call is rejected with
	 * RejectedExecutionException.
	 */
	public static ExecutorService esaction = Executors.newSingleThreadExecutor();

	/**
	 * Reads the VALUE column of the settings-table row whose SETTING_NAME equals the given key. It
	 * returns "" when no row matches or the lookup fails, so callers receive an empty string
	 * rather than null.
	 */
	public static String getSettingValue(final String coloumnValuetoGet) throws JSONException
	{
		return getColoumnValueFromDB(ESConstants.getSettingsTablename(), "SETTING_NAME",coloumnValuetoGet, "VALUE", 0);       
	}

	/**
	 * Selects every column of the rows where coloumnName compares to coloumnValue under the
	 * criteria comparator code queryConstants, which is passed through unchanged; every caller in
	 * this class passes 0. It returns the requested column of the first row as a string. Any
	 * exception, including a null column value, is printed and leaves the result as "".
	 */
	public static String getColoumnValueFromDB(String tableName, String coloumnName, String coloumnValue, String coloumnValuetoGet, int queryConstants) throws JSONException{
		String response = "";
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(null,"*"));
			sq.setCriteria(new Criteria(Column.getColumn(tableName, coloumnName), coloumnValue, queryConstants));
			Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
			DataObject dO = persistence.get(sq);  
			Iterator itr = dO.getRows(tableName);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				response = row.get(coloumnValuetoGet).toString();
				// Only the first returned row is used. If several rows match, which one wins
				// depends on the order the persistence layer returns them in.
				break;
			}    	
		}catch(Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public static JSONObject inactiveNodesCount() throws JSONException, SQLException {
		return inactiveNodesCount(true);
	}

	/**
	 * Counts node-detail rows whose STATUS is the inactive display key. With checkNotified true,
	 * only rows not yet flagged NOTIFIED_FOR_STATUS are counted. When mail is configured and the
	 * alertForNodeStatus setting is "true", those rows are also flagged and saved, so the next
	 * call no longer counts them. With checkNotified false, every inactive row is counted whatever
	 * its flag. Example: three inactive rows, one already flagged, checkNotified true gives "2";
	 * with mail on, a second call gives "0".
	 */
	public static JSONObject inactiveNodesCount(Boolean checkNotified) throws JSONException, SQLException {
		// The alert setting is read before the try block, so a JSONException from it propagates to
		// the caller instead of producing a Failed response.
		String showAlert= getSettingValue("alertForNodeStatus");
		int inactivenodes=0;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(ESConstants.getEsnodeDetailsTable()));
			sq.addSelectColumn(Column.getColumn(null,"*"));
			Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
			Criteria c = new Criteria(new Column(ESConstants.getEsnodeDetailsTable(), "STATUS"),"ads.admin.serchenginemgmt.display.inactive", 0);
			sq.setCriteria(c);
			DataObject dataObj = persistence.get(sq);
			Iterator itr = dataObj.getRows(ESConstants.getEsnodeDetailsTable());
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				if ( !Boolean.parseBoolean(row.get("NOTIFIED_FOR_STATUS").toString()) && checkNotified)
				{
					inactivenodes++;
					if(MailHandler.isMailConfigured() && showAlert.equalsIgnoreCase("true")){
						// Setting the flag inside the loop and saving the data object right away
						// persists each newly counted row as it is seen, rather than once at the
						// end.
						row.set("NOTIFIED_FOR_STATUS", "true");
						dataObj.updateRow(row);
						DataAccess.update(dataObj);
					}
				} else if(!checkNotified) {
					inactivenodes++;
				}
			}
			String response = String.valueOf(inactivenodes);
			// The count travels as a string in Message, for example
			// "Status":"Success","Message":"2".
			return responseBuilder("Success", response);
		} catch (Exception e) {
			e.printStackTrace();
			return responseBuilder("Failed", "Failed");
		}
	}

	/**
	 * Rewrites JAVA_HOME in a pair of launcher scripts under the DAE bin folder. It picks the
	 * Windows pair when os contains "Windows" and the Linux pair otherwise. The second script is
	 * edited only when the first edit found and replaced a JAVA_HOME line, so true means both
	 * scripts were changed.
	 */
	public static boolean editElasticsearchScriptFile(String javaHome, String os) throws IOException {
		String filename;
		if (os.contains("Windows")) {
			filename = DAEUtils.daEfolderPath+ File.separator +"bin"+ File.separator+"WindowsActionHandler.bat";
			if (editScriptFileForJavaHome(javaHome, filename, os)) {
				filename = DAEUtils.daEfolderPath+ File.separator +"bin"+ File.separator+"WindowsActionHandler.in.bat";
				return editScriptFileForJavaHome(javaHome, filename, os);
			} else {
				return false;
			}
		} else {
			filename = DAEUtils.daEfolderPath + File.separator + "bin" + File.separator + "LinuxActionHandler";
			if (editScriptFileForJavaHome(javaHome, filename, os)) {
				filename = DAEUtils.daEfolderPath + File.separator + "bin" + File.separator + "LinuxActionHandlerHelper";
				return editScriptFileForJavaHome(javaHome, filename, os);
			} else {
				return false;
			}
		}
	}

	/**
	 * Rewrites one script in place under a file lock. It reads every line through the locked
	 * channel and replaces only the first line that contains the JAVA_HOME marker. It then rewinds
	 * the channel, truncates the file and writes the collected text back. The file is rewritten
	 * even when no marker was found, and the return value says whether a replacement happened. An
	 * exception propagates after the lock is released.
	 */
	public static boolean editScriptFileForJavaHome(String javaHome, String oldFileName, String os) throws IOException {
		RandomAccessFile file = new RandomAccessFile(oldFileName, "rw");
		FileChannel channel = file.getChannel();
		FileLock lock = FileUtils.getLockForFile(channel, oldFileName);

		// Without the lock the method gives up before reading, so the file is left untouched and
		// false is returned.
		if (null == lock) {
			logger.severe("Failed to get the lock for file " + oldFileName);
			return false;
		}
		boolean flag = false;
		BufferedReader br = null;
		BufferedWriter bw = null;
		InputStream inputStream = Channels.newInputStream(channel);
		OutputStream outputStream = Channels.newOutputStream(channel);
		StringBuilder stringBuilder = new StringBuilder();
		try {
			br = new BufferedReader(new InputStreamReader(inputStream));
			bw = new BufferedWriter(new OutputStreamWriter(outputStream));
			String line;
			while ((line = br.readLine()) != null) {
				if (os.contains("Windows")) {
					if (line.contains("SET JAVA_HOME=") && !flag) {
						// An empty javaHome points the Windows script at the bundled jre folder
						// relative to the script's own directory.
						if (javaHome.equals("")) {
							line = "SET JAVA_HOME=%~dp0..\\jre";
						} else {
							line = "SET JAVA_HOME=" + javaHome;
						}
						flag = true;
					}
				} else {
					// On non-Windows systems the text up to and including the last '=' is kept, so
					// a prefix such as "export " survives. Example: "export JAVA_HOME=/old" with
					// javaHome "/opt/jdk" becomes "export JAVA_HOME=/opt/jdk".
					if (line.contains("JAVA_HOME=") && !flag) {

						if (javaHome.equals("")) {

							line = line.substring(0, line.lastIndexOf("=") + 1) + "$ES_HOME/../jre";
						} else {

							line = line.substring(0, line.lastIndexOf("=") + 1) + javaHome;
						}
						flag = true;
					}
				}
				// Every line is rejoined with "\n", so the rewritten file uses LF line endings
				// whatever it used before.
				stringBuilder.append(line + "\n");
			}
			// Reading left the channel at end of file, so it must rewind before writing or the new
			// text would be appended. Truncating to zero also removes leftover bytes when the new
			// content is shorter than the old.
			channel.position(0);
			file.setLength(0);
			bw.write(stringBuilder.toString());
			bw.flush();
		} catch (Exception e) {
			throw e;
		} finally {
			FileUtils.releaseLock(lock, channel, oldFileName);
			try {
				bw.close();
				br.close();
			} catch (IOException e) {
				logger.log(Level.WARNING, "Error", e);
			}
		}
		return flag;
	}

	/**
	 * Builds the node name as the configured node-name prefix followed by the host name, all
	 * lower-cased. It returns null if fetching the prefix throws.
	 */
	public static String getNodeNameByHostName(String hostName) {
		try {
			return (ElasticUtils.getNodeNamePrefix() + hostName).toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns "" when the local host name cannot be resolved.
	 */
	public static String getlocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "";
		}
	}

	/**
	 * The TCP port string must be numeric; a value such as "default" makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static boolean isRemotePortAvailable(NodeConfiguration prop) {
		return isPortAvailable(prop.gethostName(), Integer.parseInt(prop.getTcpPort()));
	}

	/**
	 * "Available" means nothing is listening. A successful connect means the port is taken and
	 * returns false, and only a refused connection returns true. Other failures, such as an
	 * unknown host or a timeout, also return false.
	 */
	public static boolean isPortAvailable(String hostName, Integer port) {
		try {
			new Socket(hostName, port).close();
			return false;
		} catch (Exception e) {
			if (e instanceof ConnectException) {
				logger.info("Connection refused. " + e.getMessage());
				return true;
			} else {
				e.printStackTrace();
			}
			return false;
		}
	}

	public static boolean removeFromBundle() {
		return removeFromBundle(CommonUtil.getProductName());
	}

	/**
	 * Sets PARAM_VALUE to false in ADSPRODUCTPARAMS for the row matching both the product id and
	 * PARAM_NAME IS_BUNDLED, then updates the product parameter through CommonUtil as well. Each
	 * filter entry is a column, a value and the condition code 0. If building an entry throws a
	 * JSONException, the exception is printed and the partly filled object is still added to the
	 * filter. The method returns true only when both update calls complete without throwing.
	 */
	public static boolean removeFromBundle(String productName) {
		JSONArray jsonArr = new JSONArray();
		JSONObject obj = new JSONObject();
		JSONObject obj2 = new JSONObject();
		try {
			obj.put("column", "PRODUCT_ID");
			obj.put("value", (CommonUtil.getProductId(productName)));
			obj.put("condition", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonArr.put(obj);
		try {
			obj2.put("column", "PARAM_NAME");
			obj2.put("value", "IS_BUNDLED");
			obj2.put("condition", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonArr.put(obj2);
		try {
			DBManager.executeUPDATEQuery("ADSPRODUCTPARAMS", jsonArr, "PARAM_VALUE", Boolean.valueOf(false));
			CommonUtil.setProductParamValue(CommonUtil.getProductId(productName).toString(), "IS_BUNDLED", "false");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns true only when the node.local.ip property is non-empty, differs case-insensitively
	 * from the current local IP and is not the loopback literal. A missing property makes
	 * equalsIgnoreCase throw, and the catch turns that into false.
	 */
	public static boolean checkForIpchange() {
		final String ipUsedforElasticsearch = Node.getDaeProperties().getProperty("node.local.ip");
		try {
			if(ipUsedforElasticsearch.equalsIgnoreCase(ElasticUtils.getLocalhostIP()) || ipUsedforElasticsearch.equalsIgnoreCase("127.0.0.1"))
			{
				return false;
			}
			else if(ipUsedforElasticsearch.equals(""))
			{
				logger.info("Couldn't get the IP used for elasticserch");
				return false;
			}
			else
			{

				logger.info("IP used for elasticsearch and current IP are different");
				return true;
			}

		} catch (Exception e1) {
			logger.info("Couldn't get the IP used for elasticserch");
		}
		return false;
	}		

	/**
	 * Probes the current transport client first. When the probe succeeds, it either sends an
	 * IP-change notification or clears the IP-change flag, depending on checkForIpchange. When the
	 * probe fails and the IP is unchanged, it tries a fresh connection and returns Success if that
	 * works. A failed reconnect, or any failure after the IP has changed, sends a notification
	 * with true and returns the ES_NOT_CONNECTED message.
	 */
	public static JSONObject handleESConnection() {
		try {
			Elasticsearch.testTransportClientConnection(Node.getClient());

			if(checkForIpchange())
			{
				NodeConnectionHandler.sendNotification(false);
			}
			else
			{
				NodeConnectionHandler.setNotifiedForIPChange(false);
			}

			return responseBuilder("Success");
		} catch (Exception e) {

			if(!checkForIpchange())
			{
				try {
					Elasticsearch.connectTransportClient();
					return responseBuilder("Success");
				} catch (Exception e1) {
					NodeConnectionHandler.sendNotification(true);
					return responseBuilder("Failed", "ES_NOT_CONNECTED");
				} catch (Throwable e3) {

					e3.getLocalizedMessage();
					e3.printStackTrace();
					return responseBuilder("Failed", "ES_NOT_CONNECTED");
				}
			}
			else
			{
				logger.log(Level.SEVERE, "Elascticsearch is not connected");
				NodeConnectionHandler.sendNotification(true);
				return responseBuilder("Failed", "ES_NOT_CONNECTED");
			}
		}
	}

	/**
	 * Synchronized so that two threads cannot interleave deleting and rewriting the node config
	 * file. The old file is force-deleted first, and a failure there, such as a missing file, is
	 * only printed. Every key from nodeSettings.conf is copied, then the cluster, discovery,
	 * node-role, network and attribute lines are appended. If copying the settings file fails, the
	 * method returns false and leaves a partly written file.
	 */
	public synchronized static Boolean createESConfigFile(NodeConfiguration prop) {
				
			PrintWriter writer = null;
		try {
			try{
				org.apache.commons.io.FileUtils.forceDelete(new File(prop.getConfigFilePath()));
			}catch (Exception e) {
				e.printStackTrace();
			}

			writer = new PrintWriter(prop.getConfigFilePath(), "UTF-8");
			//appending the settings from nodeSettings.conf
			try{
				String fileName = DAEUtils.PRODUCT_FOLDER_PATH+ File.separator+"conf" + File.separator +"DAE"+File.separator+"nodeSettings.conf";
				Properties allSettings = PropertiesHandler.getProperties(fileName);
				Set<Object> keys = PropertiesHandler.getAllKeys(allSettings);
				for(Object key : keys)
				{
					String settingName = (String) key;
					String value = allSettings.getProperty(settingName);
					// The two Search Guard DN keys are written as a YAML list holding the
					// certificate DN of the node or of the host. The value stored in
					// nodeSettings.conf for these keys is ignored.
					if(settingName.equalsIgnoreCase("searchguard.nodes_dn"))
					{
						writer.println(settingName + ": ");
						writer.println("- " + ESCertificatesUtil.getNodeCertificateDN());
					}
					else if(settingName.equalsIgnoreCase("searchguard.authcz.admin_dn"))
					{
						writer.println(settingName + ": ");
						writer.println("- " + ESCertificatesUtil.getHostCertificateDN());
					}
					else
					{
						// Double quotes are stripped from other values, so a stored "\"abc\""
						// becomes abc in the YAML.
						writer.println(settingName + ": " + value.replace("\"", ""));
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, " createESConfigFile Exception " + e.getMessage());
				return false;
			}
			writer.println("cluster.name: " + Node.getDaeProperties().getProperty("node.transport.clustername"));
			// The host list is built by getUnicastHosts, for example ["srv:9300","myhost:9301"].
			writer.println("discovery.zen.ping.unicast.hosts: ["+ getUnicastHosts(prop) + "]");
			writer.println("node.name: " + prop.getNodeName());
			writer.println("node.master: " +  prop.getIsMaster());
			writer.println("node.data: "  +  prop.getIsData());
			writer.println("node.ingest: " + prop.getIsIngest());
			// Only a node whose OS is exactly "Windows" (case-insensitive) gets relative data and
			// log paths and keeps the host name as network.host. Any other value resolves the host
			// name to an IP address, and an UnknownHostException from that ends in the IOException
			// handler and returns false.
			if(prop.getOS().equalsIgnoreCase("Windows") ){
				writer.println("path.data: \"./../ES/data\"");
				writer.println("path.logs: \"./../ES/logs\"");	
				writer.println("network.host: " + prop.gethostName());
			} else {
				writer.println("network.host: " + InetAddress.getByName(prop.gethostName()).getHostAddress());
			}
			// The value "default" omits transport.tcp.port so that Elasticsearch picks its own
			// transport port.
			if(!prop.getTcpPort().equalsIgnoreCase("default")){
				writer.println("transport.tcp.port: " + prop.getTcpPort());
			}
			// Marks the node with a boolean attribute named after its component.
			// deleteProductIndices later looks for indices that require the attribute for a
			// product tag to be "true".
			writer.println("node.attr."+prop.getComponent()+": " + "true");
			writer.println("node.attr.location: " + prop.getDirectory());
			writer.println("node.attr.hostname: " + prop.gethostName());
			// A fixed minimum of one master-eligible node is written whatever the cluster size.
			writer.println("discovery.zen.minimum_master_nodes: 1");
			writer.close();
			return true;

		} catch (IOException e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, " Exception While creating config file" + e.getMessage());
		}finally{
			if(writer != null)
			{
				writer.close();
			}
		}
		return false;
	}

	/**
	 * Uses the text for both fields, so responseBuilder("Success") gives
	 * {"Status":"Success","Message":"Success"}. Callers decide the outcome by comparing Status.
	 */
	public static JSONObject responseBuilder(String message) {
		return responseBuilder(message, message);
	}

	public static JSONObject responseBuilder(String status, String message) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("Status", status);
			obj.put("Message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Sets the VALUE column of the settings row whose SETTING_NAME matches, through DBManager,
	 * using the same column, value and condition filter shape as removeFromBundle. A failure
	 * returns Failed with the exception message.
	 */
	public static JSONObject updateSettingInDB(String settingName, String value) throws JSONException {
		try{
			logger.info("Updating ES_SETTINGS " + settingName + " with " + value); 

			JSONArray jsonArr = new JSONArray();
			JSONObject obj = new JSONObject();
			obj.put("column", "SETTING_NAME");
			obj.put("value", settingName);
			obj.put("condition", 0);        
			jsonArr.put(obj);
			DBManager.executeUPDATEQuery(ESConstants.getSettingsTablename(), jsonArr, "VALUE", value);
			return responseBuilder("Success");
		}catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while updating the Setting in database" +e.getMessage());
			return responseBuilder("Failed",(e.getMessage()));
		}
	}

	/**
	 * Moves all shards off one node before the node is removed. It excludes the node from routing
	 * allocation, then polls the node's shard count every 20 seconds until it reaches zero. Three
	 * polls in a row with an unchanged count and no relocating or delayed shards end with an error
	 * status and false. Seeing relocations resets that counter. The finally block restores
	 * replicas and reloads the security configuration on every exit, including the early return
	 * for a node that never started successfully.
	 */
	public static boolean removeDataFromNode(String hostName,String nodeName, String productName) {
		try {
			// A node whose last start failed holds no data to move, so removal can go ahead at
			// once.
			if(!NodeConfiguration.getNodeProperties(hostName).isSuccessfulStart())
			{
				return true;
			}

			// Replicas are set to zero so that only primaries have to be moved off the node, and
			// the Search Guard index is deleted before shards are moved.
			handleReplicaSetting(true);
			ESSecurity.deleteSearchGuardIndex(Node.getClient());
			try {

				NodeConfiguration.updateStatusByNodename(nodeName, "ads.admin.serchenginemgmt.display.loading_removingdatafromselectednode");
			} catch (Exception e) {
				e.printStackTrace();
			}


			Client client = Node.getClient();


			UpdateDynamicSettings.addNodeTobeExcluded(nodeName, false);

			UpdateDynamicSettings.applyRoutingAllocationExcludeSetting();
			String nodeId = ESNodeDetails.getNodeIdMap(client).get(nodeName);
			// A null count, for example when the node id is unknown, leaves previousShards at 0.
			Integer currentShards = ESNodeDetails.getShardCount(client, nodeId);   
			int previousShards=0;
			if(currentShards!=null)
			{
				previousShards = currentShards;
			}
			Integer count = 0;
			boolean isFlushed = false;
			// A null node id means the node is not in the cluster, so the wait is skipped
			// entirely.
			while (!isFlushed && nodeId != null) {
				Thread.sleep(20000);    
				currentShards = ESNodeDetails.getShardCount(client, nodeId);    
				// Example trace: previousShards 10 and polls of 10, 10, 10 raise count to 3. If
				// nothing is relocating at that point, the method fails. Polls of 10 then 8 reset
				// count and make 8 the new baseline.
				isFlushed   = currentShards < 1;    
				int relocatingShards = ESClusterDetails.getShardsDetails().getInt("RelocatingShards");
				int delayedRelocatingShards = ESClusterDetails.getShardsDetails().getInt("DelayedRelocatingShards");  

				logger.log(Level.SEVERE, "Number of shards:" +nodeName+ESNodeDetails.getShardCount(client, nodeId));   

				if(isFlushed && relocatingShards==0 && delayedRelocatingShards==0)
				{
					// continue jumps to the loop test, which ends the loop because isFlushed is
					// now true.
					continue;
				}
				else if(currentShards == previousShards)
				{
					count++;
				}
				else
				{
					previousShards = currentShards;
					count = 0;
				}

				if(count==3)
				{

					relocatingShards = ESClusterDetails.getShardsDetails().getInt("RelocatingShards");
					delayedRelocatingShards = ESClusterDetails.getShardsDetails().getInt("DelayedRelocatingShards");                

					if(relocatingShards > 0 || delayedRelocatingShards > 0)
					{
						count = 0;
					}
					else
					{
						NodeConfiguration.updateStatusByNodename(nodeName, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REMOVING_DATA));
						return false;
					}
				}
			}

			// This snapshot is taken before waiting for relocations, so the UnassignedShards value
			// checked below comes from before that wait.
			JSONObject shardDetails = ESClusterDetails.getShardsDetails();

			// wait for previous shard flush
			if(shardDetails.getInt("RelocatingShards") != 0) {

				do {
					Thread.sleep(20000);
				} while(ESClusterDetails.getShardsDetails().getInt("RelocatingShards") != 0);
			}

			logger.log(Level.INFO, "Shard details after removing: "+shardDetails);

			// Success also requires that no shard is left unassigned; UnassignedShards is compared
			// as the string "0".
			if (!shardDetails.getString("UnassignedShards").equalsIgnoreCase("0")) {
				return false;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in removeDataFromNode" +e.getMessage(), e);
			return false;
		}
		finally 
		{
			handleReplicaSetting(false);
			ESSecurity.loadConfiguration();
		}
		return true;
	}

	/**
	 * Maps a comma-separated list of product names to their lower-cased tags joined by commas; for
	 * example, products tagged X and Y give "x,y". The loop appends a comma after each tag and the
	 * last one is trimmed. An empty input or any lookup failure returns "".
	 */
	public static String getTagName(String productName) {
		if(productName.equals("")){
			return "";
		}
		String abbreviation = "";
		try {
			String[] products = productName.split(",");


			for(String product : products)
			{	
				abbreviation += CommonUtil.getProductTagName(CommonUtil.getProductId(product)).toLowerCase();
				abbreviation += ",";
			}

			if(products.length > 0)
			{
				abbreviation = abbreviation.substring(0,abbreviation.length()-1);
			}
			return abbreviation;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * For a product that is not bundled, it makes sure a master row exists in the node-details
	 * table. It inserts one with default flags and a "waiting for node" status, or updates the
	 * status of the master row it finds. It then inserts an active component row keyed by product
	 * id, or marks the existing one active.
	 */
	public static Boolean addComponentToDB(final JSONObject componentDetails) throws Exception {
		try{
			logger.info("Adding in ESCOMPONENT_DETAILS");
			DataObject obj = new WritableDataObject();
			Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
			
			if (!DAEUtils.isBundled(componentDetails.getString("PRODUCTNAME"))) {
				JSONObject prop = getComponentDetails(componentDetails.getString("PRODUCTNAME"));
				if (prop == null) {
					Row newRow = new Row(ESConstants.getEsnodeDetailsTable());
					newRow.set("HOST_NAME", componentDetails.getString("HOST"));
					newRow.set("USER_NAME", componentDetails.optString("USERNAME",""));
					newRow.set("PASSWORD", componentDetails.optString("PASSWORD",""));
					newRow.set("TCP_PORT", componentDetails.optString("TCPPORT",""));
					newRow.set("PRODUCTNAME", componentDetails.getString("PRODUCTNAME"));
					// optString evaluates its default eagerly, so getRemoteNodeName runs even when
					// NODENAME is supplied. The derived name has the form tag_master_host.
					newRow.set("NODE_NAME", componentDetails.optString("NODENAME",getRemoteNodeName(componentDetails.getString("PRODUCTNAME"), componentDetails.getString("HOST").toLowerCase())));
					newRow.set("STATUS", "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
					newRow.set("ISMASTER", true);
					newRow.set("NOTIFIED_FOR_STATUS", false);
					newRow.set("NOTIFIED_FOR_STORAGE", false);
					newRow.set("IS_SUCCESSFUL", true);
					obj.addRow(newRow);  
					persistence.update(obj);
				}
				else
				{
					NodeConfiguration.updateStatusByNodename(prop.getString("NODENAME"), "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
				}
			}
			
			JSONObject componentDetailsFromDB = getComponentStatus(componentDetails.getString("PRODUCTNAME"));
			
			if (componentDetailsFromDB == null)
			{
				Row row = new Row(ESConstants.getComponentDetailsTableName());
				row.set("PRODUCT_ID",CommonUtil.getProductId(componentDetails.getString("PRODUCTNAME")));
				row.set("STATUS","ads.admin.serchenginemgmt.display.active");
				obj = new WritableDataObject();
				obj.addRow(row);  
				persistence.update(obj);
			}
			else
			{
				ESClusterActions.updateComponentStatus(componentDetails.getString("PRODUCTNAME"), "ads.admin.serchenginemgmt.display.active");
			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while updating the values in database" +e.getMessage());
			// A unique-constraint error means the row is already there, so the component and the
			// derived master node both fall back to the waiting status. The method still returns
			// false.
			if(e.getMessage() != null && e.getMessage().contains("duplicate key value violates unique constraint"))
			{
				ESClusterActions.updateComponentStatus(componentDetails.getString("PRODUCTNAME"), "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
				NodeConfiguration.updateStatusByNodename(getRemoteNodeName(componentDetails.getString("PRODUCTNAME"), componentDetails.getString("HOST").toLowerCase()), "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
			}
		}
		return false;
	}

	/**
	 * Returns {"STATUS": ...} for the first component row with the product's id, or null when
	 * there is none or the query fails. addComponentToDB treats null as "not yet registered".
	 */
	public static JSONObject getComponentStatus(String productName)
	{
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable(ESConstants.getComponentDetailsTableName()));
			sq.addSelectColumn(Column.getColumn(null,"*"));
			Criteria c1 = new Criteria(Column.getColumn(ESConstants.getComponentDetailsTableName(),"PRODUCT_ID"), CommonUtil.getProductId(productName),0);
			sq.setCriteria(c1);
			Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
			DataObject dO = persistence.get(sq);  
			Iterator itr = dO.getRows(ESConstants.getComponentDetailsTableName());
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject resp = new JSONObject();
				resp.put("STATUS", row.get("STATUS").toString());
				return resp;
			}
		}catch(Exception e) {    	
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception. No entry with productName=" + productName +e.getMessage());
		}
		return null; 
	}

	/**
	 * Reads the product's master row (ISMASTER true) into a JSON object with the host,
	 * credentials, product name, node name and status. Columns such as TCP_PORT are not included.
	 * It returns null when no master row exists, which removeNodeForComponent takes as the local
	 * or bundled case.
	 */
	public static JSONObject getComponentDetails(String productName) throws JSONException {
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable(ESConstants.getEsnodeDetailsTable()));
			sq.addSelectColumn(Column.getColumn(null,"*"));
			Criteria c1 = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(),"PRODUCTNAME"), productName,0);
			c1 = c1.and(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(),"ISMASTER"), true,0));
			sq.setCriteria(c1);
			Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
			DataObject dO = persistence.get(sq);  
			Iterator itr = dO.getRows(ESConstants.getEsnodeDetailsTable());
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject resp = new JSONObject();
				resp.put("HOST", row.get("HOST_NAME").toString());
				resp.put("USER_NAME", row.get("USER_NAME").toString());
				resp.put("PASSWORD", row.get("PASSWORD").toString());
				resp.put("PRODUCTNAME", row.get("PRODUCTNAME").toString());
				resp.put("NODENAME", row.get("NODE_NAME").toString());
				resp.put("STATUS", row.get("STATUS").toString());
				return resp;
			}
		}catch(Exception e) {    	
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception. No entry with productName=" + productName +e.getMessage());
		}
		return null;
	}

	/**
	 * Deletes only the product's master row; non-master rows of the same product stay. It then
	 * marks the component active and clears the routing requirement on logs_* indices so they can
	 * be allocated to any node again.
	 */
	public static Boolean deleteComponentFromDB(String productName) {
		try {
			logger.info("Deleting productName= "+productName + " from ESNodesdetails ");
			DeleteQuery dQ = new DeleteQueryImpl(ESConstants.getEsnodeDetailsTable());
			Criteria c1 = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(),"PRODUCTNAME"), productName,0);
			c1 = c1.and(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(),"ISMASTER"), true,0));
			dQ.setCriteria(c1);
			DataAccess.delete(dQ);
			
			ESClusterActions.updateComponentStatus(productName, "ads.admin.serchenginemgmt.display.active");
			UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire, "", "logs_*");
			return true;
		} catch (Exception e) {
			e.printStackTrace();  
			logger.log(Level.SEVERE, "Exception while Deleting PRODUCT from database" +productName+e.getMessage());
		}
		return false;
	}
	
	/**
	 * Removes every node of a component, in this order. It sets replicas to zero, deletes the
	 * security index and marks the non-master rows as removing data. It then requires logs_*
	 * indices to live on the product's master node, or on the local node when there is no master
	 * row. After waiting for unassigned shards to settle, it drains and deletes the non-master
	 * nodes, and for the local case runs handleLocalELARemoval. Each failure path clears the
	 * routing requirement; a successful run with a master row leaves logs_* pinned to that master.
	 */
	public static JSONObject removeNodeForComponent(String productName, boolean isForcedelete) throws JSONException {
		
		handleReplicaSetting(true);
		ESSecurity.deleteSearchGuardIndex(Node.getClient());
		try
		{
			
			JSONObject componentDetails = getComponentDetails(productName);
			
			updateBulkDeleteStatus(productName);
			
			String masterNodeName;
			if(componentDetails!=null)
			{
				masterNodeName = componentDetails.optString("NODENAME", "").toString();
			}
			else
			{
				masterNodeName = getLocalhostNodeName();
			}
			
			JSONObject resp = UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire, masterNodeName, "logs_*");
			
			if (resp.getString("Status").equals("Success")) {
				// With isForcedelete true, the results of both checks are ignored.
				// deleteNodesWithoutData runs whenever the first branch has not returned.
				if(!checkForUnassignedShards(masterNodeName) && !isForcedelete)
				{
					UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire, "", "logs_*");
					updateBulkStatus(productName, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REMOVING_DATA));
					return responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REMOVING_DATA));
				}
				else if(!deleteNodesWithoutData(productName, isForcedelete, masterNodeName) && !isForcedelete)
				{
					UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire, "", "logs_*");
					updateBulkStatus(productName, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REMOVING_DATA));
					return responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REMOVING_DATA));
				}
				
				if(componentDetails == null)
				{
					resp = handleLocalELARemoval(masterNodeName, productName, isForcedelete);
					if(!resp.getString("Status").equals("Success"))
					{
						UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire, "", "logs_*");
						return resp;
					}
				}
				return responseBuilder("Success");
			} else {
				UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire, "", "logs_*");
				return responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REMOVING_DATA));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return responseBuilder("Failed", e.getLocalizedMessage());
		}
		finally
		{
			handleReplicaSetting(false);
			ESSecurity.loadConfiguration();
		}
	}
	
	/**
	 * Waits 20 seconds, then while any shard is unassigned it re-applies the requirement that
	 * logs_* live on masterNodeName and polls again every 20 seconds. It gives up with false after
	 * three polls in a row with the same unassigned count and no relocating or delayed shards.
	 * Example: an initial 5 followed by polls of 5, 5, 5 returns false. Polls of 5, 3 reset the
	 * counter. Reaching zero returns true.
	 */
	public static boolean checkForUnassignedShards(String masterNodeName)
	{
		JSONObject shardDetails;
		int count = 0;
		int currentUnassignedShards = 0;
		int relocatingShards = 0;
		int delayedRelocatingShards = 0;
		try
		{
			Thread.sleep(20000);
			shardDetails = ESClusterDetails.getShardsDetails();
			currentUnassignedShards = Integer.parseInt(shardDetails.getString("UnassignedShards"));
			int previousUnassignedShards = currentUnassignedShards;
			while(currentUnassignedShards != 0)
			{
				UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire, masterNodeName, "logs_*");
				Thread.sleep(20000);
				shardDetails = ESClusterDetails.getShardsDetails();
				currentUnassignedShards = Integer.parseInt(shardDetails.getString("UnassignedShards"));
				
				if(previousUnassignedShards == currentUnassignedShards)
				{
					count++;
				}
				else if(previousUnassignedShards != currentUnassignedShards)
				{
					previousUnassignedShards = currentUnassignedShards;
					count = 0;
				}
				
				if(count == 3)
				{
					// The relocation figures come from the last poll, not from a fresh read.
					relocatingShards = shardDetails.getInt("RelocatingShards");
					delayedRelocatingShards = shardDetails.getInt("DelayedRelocatingShards");
					if(relocatingShards > 0 || delayedRelocatingShards > 0)
					{
						count = 0;
					}
					else
					{
						return false;
					}
				}
			}
			
			if (!shardDetails.getString("UnassignedShards").equalsIgnoreCase("0")) {
				return false;
			}
			else
			{
				return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * For each non-master row of the product that has stored node properties, it keeps requiring
	 * logs_* on the master and polls the node's shard count until it is zero. It then waits out
	 * any relocations and sends the DELETE_NOW action when the node is empty, the delete is forced
	 * or the node never started successfully. Rows without properties are skipped. The method
	 * returns false only when a node stalls without a forced delete, or when an exception occurs.
	 */
	private static boolean deleteNodesWithoutData(String productName, Boolean isForcedelete, String masterNodeName) {

		
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable(ESConstants.getEsnodeDetailsTable()));
			sq.addSelectColumn(Column.getColumn(null,"*"));
			Criteria c1 = new Criteria(new Column(ESConstants.getEsnodeDetailsTable(), "PRODUCTNAME"), productName, 0);
			c1 = c1.and(new Criteria(new Column(ESConstants.getEsnodeDetailsTable(), "ISMASTER"), false, 0));
		    sq.setCriteria(c1);
		    Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
		    DataObject dataObj = persistence.get(sq);

		    Iterator itr = dataObj.getRows(ESConstants.getEsnodeDetailsTable());

		    while (itr.hasNext()) 
		    {
		      Row row = (Row) itr.next();
		      String hostName = row.get("HOST_NAME").toString();
		      String nodeName = row.get("NODE_NAME").toString();
		      NodeConfiguration prop = NodeConfiguration.getNodeProperties(hostName);
		      if(prop==null)
		      {
		        continue;
		      }
		      else
		      {
		        Client client = Node.getClient();

				String nodeId = ESNodeDetails.getNodeIdMap(client).get(nodeName);
				boolean isFlushed = false;
				Integer totalShards = ESNodeDetails.getShardCount(client, nodeId);  
				Integer currentShards = 0; 
				Integer count = 0;
				int relocatingShards = ESClusterDetails.getShardsDetails().getInt("RelocatingShards");   
				// The stall counter counts polls whose count still equals the total read before
				// the loop. It is not reset when the count changes, only when relocations are seen
				// at the third strike. A forced delete breaks out of the loop instead of failing.
				while (!isFlushed && nodeId != null) 
				{

					UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire, masterNodeName, "logs_*");
					currentShards = ESNodeDetails.getShardCount(client, nodeId);    
					isFlushed   = currentShards < 1;    
					logger.log(Level.SEVERE, "Number of shards:" + nodeName + " " + ESNodeDetails.getShardCount(client, nodeId)); 

					// relocatingShards here is the figure read before the loop, and it is
					// refreshed only when count reaches 3.
					if(isFlushed && relocatingShards==0)
					{
						continue;
					}
					else if(currentShards.equals(totalShards))
					{
						count++;
					}
					if(count == 3)
					{
						relocatingShards = ESClusterDetails.getShardsDetails().getInt("RelocatingShards");
						if(relocatingShards > 0)
						{
							count = 0;
							continue;
						}
						else if(isForcedelete)
						{
							break;
						}
						else 
						{
							NodeConfiguration.updateStatusByNodename(nodeName, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REMOVING_DATA));
							return false;
						}
					}
					else
					{
						Thread.sleep(20000);
					}
				}

		        JSONObject shardDetails = ESClusterDetails.getShardsDetails();

		        // wait for previous shard flush
		        if(shardDetails.getInt("RelocatingShards") != 0) 
		        {

		          do 
		          {
		            Thread.sleep(20000);
		          } while(ESClusterDetails.getShardsDetails().getInt("RelocatingShards") != 0);
		        }

				if(isFlushed || isForcedelete || !NodeConfiguration.getNodeProperties(hostName).isSuccessfulStart())
				{
					ESClusterActions.executeAction(RequestHandler.Action.DELETE_NOW, prop);
				}
		      }
		    }
		    return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	    
	}
	
	private static void updateBulkDeleteStatus(String productName)
	{
		
		updateBulkStatus(productName, "ads.admin.serchenginemgmt.display.loading_removingdatafromselectednode");
	
	}
	

	/**
	 * Updates the STATUS of all non-master rows of the product in one UPDATE statement. Errors are
	 * only printed.
	 */
	private static void updateBulkStatus(String productName, String status)
	{
		try 
		{
			UpdateQuery updateQuery = new UpdateQueryImpl(ESConstants.getEsnodeDetailsTable());
			updateQuery.setUpdateColumn("STATUS", status);
			Criteria c1 = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(),"PRODUCTNAME"), productName,0);
			c1 = c1.and(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(),"ISMASTER"), false,0));
			updateQuery.setCriteria(c1);
			CommonUtil.getPersistenceLite().update(updateQuery);
		} 
		catch(Exception exp) 
		{
			exp.printStackTrace();
		}
	}
	
	/**
	 * Handles removal when the component has no master row. If shards are unassigned, it first
	 * waits for the master node to hold every active primary, but it carries on even when that
	 * wait fails. It then clears the routing requirement on logs_ela_* indices. Next it tries
	 * LocalESRemoveHandler.moveComponentData, and if that fails it copies the ES data folder to
	 * the product's own location. Either success drops the Unbundle.xml marker. A failed copy
	 * returns the process error stream, and an exception returns null.
	 */
	private static JSONObject handleLocalELARemoval(String masterNodeName, String productName, boolean isForcedelete)
	{
		try
		{
			JSONObject shardDetails = ESClusterDetails.getShardsDetails();
			if(shardDetails != null && !shardDetails.getString("UnassignedShards").equalsIgnoreCase("0"))
			{
				//Remove local shards before proceeding
				if(!ESClusterUtil.checkForRelocatingShards(masterNodeName))	
				{
					logger.log(Level.SEVERE, "UnassignedShards shards present before removing Local ELA");
				}
				logger.log(Level.SEVERE, "UnassignedShards were present While removing ELA");
			}
			
			//Clear the routing requirement of the local ELA indices
			UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire, "", "logs_ela_*");
			
			// The new instance is not kept; the static calls that follow run after it has been
			// constructed with the product name and force flag.
			new LocalESRemoveHandler(productName, isForcedelete);
			if(LocalESRemoveHandler.moveComponentData())
			{
				putUnbundleFile(productName);
				return responseBuilder("Success");
			}
			ProcessResponse resp = WindowsHandler.copyDirectory(DAEUtils.getESPath()+File.separator+"data", LocalESRemoveHandler.getProductBasedESLocation(productName)+File.separator+"data", "..\\..\\elasticsearch\\ES\\Exclude_copy_local.txt");
			// A process status of 0 counts as a successful copy.
			if(resp.getProcessStatus() == 0)
			{
				putUnbundleFile(productName);
				return responseBuilder("Success");
			}
			return responseBuilder("Failed", resp.getErrorstream());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Creates an empty Unbundle.xml in the conf folder next to the product's ES location.
	 * createNewFile returns false when the file already exists, which is logged the same way as a
	 * failure. Nothing is reported back to the caller.
	 */
	private static void putUnbundleFile(String productName)
	{
		String fileName = LocalESRemoveHandler.getProductBasedESLocation(productName) + File.separator + ".." + File.separator + "conf" + File.separator + "Unbundle.xml";
		
		File file = new File(fileName);
		
		try
		{
		    if (file.createNewFile()){
		        logger.info("File created");
		    }else{
		       logger.severe("Failed to put Unbundle File in "+ file.getAbsolutePath());
		    }
		}
		catch(IOException e)
		{
			e.printStackTrace();
			logger.severe("Failed to put Unbundle File in "+ file.getAbsolutePath());
		}
	}
	
	/**
	 * Waits until the named node holds as many shards as the cluster has active primaries, a
	 * figure read once at the start. It polls every 20 seconds while the node holds fewer. It
	 * returns false when the node's count is null, or after three unchanged polls with no
	 * relocation in progress. Example: a target of 12 and polls of 9, 9, 9 return false; 9, 11
	 * resets the counter.
	 */
	private static boolean checkForRelocatingShards(String nodeName) throws JSONException, InterruptedException
	{
		Client client = Node.getClient();
		String nodeId = ESNodeDetails.getNodeIdMap(client).get(nodeName);
		Integer initialShardsCount = ESNodeDetails.getShardCount(client, nodeId);
		Integer currentShardsCount = initialShardsCount;

		if(currentShardsCount==null)
		{
			return false;
		}

		Integer count = 0;
		Integer totalActivePrimaryShards = ESClusterDetails.getShardsDetails().getInt("ActivePrimaryShards");
		while(!totalActivePrimaryShards.equals(currentShardsCount))
		{
			currentShardsCount = ESNodeDetails.getShardCount(client, nodeId);     
			logger.log(Level.SEVERE, "Number of shards:" +nodeName+" "+currentShardsCount);
			if(currentShardsCount < totalActivePrimaryShards) 
			{
				if(currentShardsCount.equals(initialShardsCount))
				{
					count++;
				}
				else
				{
					initialShardsCount = currentShardsCount;
					count = 0;
				}
				if(count == 3)
				{
					int relocatingShards = ESClusterDetails.getShardsDetails().getInt("RelocatingShards");
					if(relocatingShards > 0)
					{
						count = 0;
						continue;
					}
					return false;

				}  
				else
				{
					Thread.sleep(20000);
				}
			}
		}
		return true;
	}

	/**
	 * Resolves the product's tag and deletes its logs_* and corr_* indices. Both passes always
	 * run, even when the first fails, and true requires both to succeed. An unknown product,
	 * meaning an empty tag, returns false without deleting anything.
	 */
	public static boolean deleteIndices(String productName) {
		logger.log(Level.INFO, " Deleting indices");
		String tagName = getTagName(productName);
		if(tagName.equals("")){
			return false;
		}
		String indexRegex = "logs_*";
		Client client = Node.getClient();
		boolean delete1 = deleteProductIndices(client, indexRegex, tagName);
		indexRegex = "corr_*";
		boolean delete = deleteProductIndices(client, indexRegex, tagName);
		return (delete && delete1);
	}

	/* Deletes the indices of the pattern that the product's nodes hold: their setting routing.allocation.require.<product tag> is true (the template's component) */
	private static boolean deleteProductIndices(Client client, String indexRegex, String tagName) {
		Set<String> indices = new HashSet<>();
		for (ObjectObjectCursor<String, Settings> index : client.admin().indices().prepareGetSettings(indexRegex).setIndicesOptions(IndicesOptions.strictExpand()).get().getIndexToSettings()) {
			if ("true".equals(index.value.get("index.routing.allocation.require." + tagName))) {
				indices.add(index.key);
			}
		}
		// No matching index counts as success without sending a request; otherwise the result is
		// whether the cluster acknowledged the delete.
		return indices.isEmpty() || client.admin().indices().delete(new DeleteIndexRequest(indices.toArray(new String[0]))).actionGet().isAcknowledged();
	}

	 /**
	  * Synchronized because every call writes the same temporary file. It copies the JVM config to
	  * that file, replacing each line containing -Xms or -Xmx, commented or not, with the new
	  * size, and drops empty lines. It returns true only if at least one line was replaced.
	  * Example: heapSize "2g" yields "-Xms2g" and "-Xmx2g".
	  */
	 public synchronized static boolean createJVMOptionFile(String heapSize) {
		 boolean isEdited = false;
		 try {
			try{
				org.apache.commons.io.FileUtils.forceDelete(new File(ESConstants.TEMPJVMOPTIONFILE));
			}catch (Exception e) {
				e.printStackTrace();
			}

			BufferedReader br = null;
			BufferedWriter bw = null;
			try {
				br = new BufferedReader(new FileReader(ESConstants.jvmconfigfilepath));
				bw = new BufferedWriter(new FileWriter(ESConstants.TEMPJVMOPTIONFILE));
				String line;
				while ((line = br.readLine()) != null) {
					if(line.contains("-Xms"))
					{
						line = "-Xms"+heapSize;
						isEdited = true;
					}
					if(line.contains("-Xmx"))
					{
						line = "-Xmx"+heapSize;
						isEdited = true;
					}
					if(!line.equalsIgnoreCase("")){
						bw.write(line+"\n");
					}
				}	
			} catch (Exception e) {
				e.printStackTrace();
				// A read or write failure is rethrown to the outer handler, which returns false
				// after the streams are closed.
				throw e;
			} finally {
				try {
					if(br != null) {
						br.close();
					}
				} catch (IOException e) {
				}
				try {
					if(bw != null) {
						bw.close();
					}
				} catch (IOException e) {
				}
			}
			return isEdited;
		 } catch (IOException e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, " createESConfigFile failed Exception " + e.getMessage());
			return false;
		 }
	 }
	
	/**
	 * A product that is not bundled returns its own tag list. A bundled one returns every TAG_NAME
	 * in ADSPRODUCTS, lower-cased and comma-joined, for example "x,y". If that query fails, the
	 * literal "ela" is returned.
	 */
	public static String getComponent() {
		String productName = CommonUtil.getProductName();
		if(!DAEUtils.isBundled)
		{
			String tagName = getTagName(productName);
			return tagName;
		}
		String component = "";
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSPRODUCTS"));
		sq.addSelectColumn(Column.getColumn(null,"*"));
		Persistence persistence = null;
		try {
			persistence = (Persistence)BeanUtil.lookup("Persistence");
			DataObject dO = persistence.get(sq);  
			Iterator itr = dO.getRows("ADSPRODUCTS");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				component += row.get("TAG_NAME").toString().toLowerCase();
				if(itr.hasNext()){
					component += ",";
				}
			}
			logger.info("components are "+ component);
			return component;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "ela";
	}

	/**
	 * Example: tag "abc" and a host resolving to "host1" give "abc_master_host1".
	 */
	public static String getRemoteNodeName(String productName, String hostName) {
		return (getTagName(productName) + "_master_" + ESNodeDetails.resolveHostname(hostName)).toLowerCase();
	}

	/**
	 * Applies the configured "replica" setting to all indices ("_all").
	 */
	private static void handleReplicaSetting(Boolean toRemove) 
	{
		try { 
			handleReplicaSetting(toRemove, "_all", getSettingValue("replica")); 
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Acts only when the configured replica count is above zero; otherwise nothing is changed.
	 * toRemove sets replicas to 0. Otherwise the configured count is restored, and if that update
	 * fails, replicas are set to 0 through the other updateSettings overload. Example: replica "1"
	 * removes to 0 and restores to 1.
	 */
	private static void handleReplicaSetting(Boolean toRemove, String indexName, String replicaValue) 
	{    
		try { 
			
			if(Integer.parseInt(replicaValue) > 0)
			{
				if(toRemove)
				{
					UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.replica, "0", indexName, false);
				}
				else
				{
					JSONObject response = UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.replica, replicaValue, indexName, false);
					if(!response.getString("Status").equals("Success")) 
					{
						UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.replica, "0", indexName);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String getLocalhostNodeName() {

		return getNodeNameByHostName(getlocalHostName()).toLowerCase();
	}

	/**
	 * Takes the trimmed text found at fixed offsets from the "java.home" and "java.io.tmpdir"
	 * markers in the remote response. It expands the Progra~1 or Progra~2 short folder names to
	 * their long forms, replacing only one of the two. It returns "" when the extraction throws.
	 */
	public static String getRemoteMachineJavaHome(String responseFromServer)
	{
		try
		{
			String javaHome =  responseFromServer.substring((responseFromServer.indexOf("java.home")+12), (responseFromServer.indexOf("java.io.tmpdir")-4)).trim();

			if(javaHome.contains("Progra~1"))
			{
				javaHome = javaHome.replace("Progra~1","Program Files");
			} else if(javaHome.contains("Progra~2"))
			{
				javaHome = javaHome.replace("Progra~2","Program Files (x86)");
			}

			return javaHome;
		}
		catch(Exception e)
		{
			return "";
		}

	}
	/**
	 * Returns a comma-separated list of quoted host entries. The remote product's IP comes first,
	 * with port 9300 when no remote port is set. The local host name comes last, with the local
	 * node's transport port when it can be read. Example: remote "srv" with no port gives
	 * "\"srv:9300\",\"myhost:9301\"". With no remote IP, only the local entry remains.
	 */
	private static String getUnicastHosts(NodeConfiguration prop) {
		String unicastHosts ="";
		if(!prop.getRemoteProductIP().equalsIgnoreCase("")){
			if(!prop.getRemoteProductTcpPort().equalsIgnoreCase(""))
			{
				unicastHosts = "\""+prop.getRemoteProductIP()+":"+prop.getRemoteProductTcpPort() + "\",";
			}
			else
			{
				unicastHosts = "\""+prop.getRemoteProductIP()+":"+"9300"+"\","; 
			}
		}
		
		String localhostName = ESClusterUtil.getlocalHostName();
		String localMachine = localhostName;
		int localhostTcpPort = getlocalhostTcpPort(ESClusterUtil.getLocalhostNodeName());
		if(localhostTcpPort != -1)
		{
		  localMachine = localhostName + ":" + localhostTcpPort;
		}
		unicastHosts += "\""+localMachine+"\"";
		return unicastHosts;
	}

	/**
	 * Looks up the node's id, fetches node stats for it and returns the transport address port.
	 * When several nodes come back, the last one's port wins. -1 means the port could not be read.
	 */
	private static int getlocalhostTcpPort(String nodeName)
	{
		int port = -1;
		try {
			Client client = Node.getClient();
			String nodeId = ESNodeDetails.getNodeIdMap(client).get(nodeName);
			NodesStatsResponse nodesStatsResponse = client.admin().cluster().nodesStats(new NodesStatsRequest().nodesIds(nodeId)).actionGet();

			for (NodeStats node : nodesStatsResponse.getNodes()) {
				port = node.getNode().getAddress().getPort();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return port;
	}

	/**
	 * Stops five executors. The restart executor gets shutdownNow, which interrupts running work
	 * and drops queued tasks. The other four get shutdown, which lets queued tasks finish but
	 * rejects new ones.
	 */
	public synchronized static void shutDownExecutorService(){
		RequestHandler.esaction.shutdown();
		esaction.shutdown();
		ESClusterActions.esaction.shutdown();
		ArchiveManager.snapshotRestoreExecutor.shutdown();
		NodeConnectionHandler.restartExecutor.shutdownNow();
	}

	/**
	 * Decides whether a node or component can be removed without losing data. A node that never
	 * started successfully can always go. When size details are unavailable, the method returns
	 * Success with an explanatory Message, so callers must check Status. Added servers need any
	 * other live node with room. Bundled products need the master of the fixed product name passed
	 * to getComponentDetails to fit the data twice plus its own. Other products need their master
	 * to be live and to have room.
	 */
	public static JSONObject checkDeletePossible(Boolean isAddedServer, String nodeName, String productName, Boolean isBundled, String hostName)
	{
		try {
			
			logger.info("Checking if Delete is Possible for " + productName +" "+ nodeName);
			//If Node is not successfully started(Down) delete should be possible
			
			if((hostName!=null && !NodeConfiguration.getNodeProperties(hostName).isSuccessfulStart()))
			{
				return responseBuilder("Success");
			}
			//Check if Other Nodes can Store data
			logger.info("Getting size details");
			JSONObject sizeDetails = getSizeOfData(isAddedServer, nodeName, productName);
			if(sizeDetails == null)
			{
				logger.info("Delete possible");
				return responseBuilder("Success", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.SIZEDETAILS_NOT_AVAILABLE));
			}
			logger.info("Size details "+ sizeDetails);
			Boolean check;
			
			if(!isAddedServer)
			{
				if(isBundled)
				{
					logger.info("isBundled "+ isBundled);
					JSONObject masterNodeDetails = getComponentDetails("Log360");
					logger.info("masterNodeDetails "+ masterNodeDetails);
					check = checkIfServerCanStore(masterNodeDetails.getString("NODENAME"), sizeDetails);
					//Check if log360 or master can store data
					if(check)
					{
						// Room is checked for the product's data twice over plus the data on the
						// int_ node. Example: TOTAL_SIZE 100 and int_ size 50 give 250.
						double totalSize=sizeDetails.getDouble("TOTAL_SIZE")*2 + sizeDetails.getDouble("LOG360_TOTAL_SIZE");
						sizeDetails.put("TOTAL_SIZE",totalSize);
						check = checkIfServerCanStore(masterNodeDetails.getString("NODENAME"), sizeDetails);
						if(!check)
						{
							logger.severe("Delete not possible "+masterNodeDetails+" can't copy data folder");
							return responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.NOT_ENOUGH_SPACE_LOG360));
						}

						logger.info("Delete possible");
						return responseBuilder("Success");
					}

					logger.severe("Delete not possible "+masterNodeDetails+" cant store data");
					return responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.NOT_ENOUGH_SPACE_LOG360));
				}
				JSONObject masterNodeDetails = getComponentDetails(productName);
				logger.info("masterNodeDetails "+ masterNodeDetails);
				JSONArray nodedetails=ESNodeDetails.getLiveNodeDetails();
				logger.info("nodedetails "+ nodedetails);
				HashSet<String> nodedetailsMap = getLiveNodesMap(nodedetails);
				// Only nodes whose status is the active display key count as live here.
				if(!nodedetailsMap.contains(masterNodeDetails.getString("NODENAME")))
				{
					logger.info("remote machine es is not connected ");
					return responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.REMOTE_ES_NOT_CONNECTED));
				}
				check = checkIfServerCanStore(masterNodeDetails.getString("NODENAME"), sizeDetails);
				if (!check)
				{
					logger.severe("Delete not possible none of the configured nodes can store data");
					return responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.NOT_ENOUGH_SPACE_MASTER));
				}
				logger.info("Delete possible");
				return responseBuilder("Success");
			}


			//check if any other node can store data
			check = checkIfAnyServerCanStore(nodeName, sizeDetails);
			if(!check)
			{
				return responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.NOT_ENOUGH_SPACE_ANY_NODE));
			}
			return responseBuilder("Success");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return responseBuilder("Failed");
	}

	/**
	 * Returns true at the first live node, other than the named one, that passes
	 * checkIfServerCanStore. The name comparison ignores case. A JSONException on one entry is
	 * printed and that entry is skipped.
	 */
	private static Boolean checkIfAnyServerCanStore(String nodeName, JSONObject sizeDetails) {

		JSONArray liveNodes = ESNodeDetails.getLiveNodeDetails();
		for(int i=0;i<liveNodes.length(); i++) {
			try {
				if(liveNodes.getJSONObject(i).getString("NODENAME").equalsIgnoreCase(nodeName)) {
					continue;
				}
				if(checkIfServerCanStore(liveNodes.getJSONObject(i), sizeDetails).getString("Status").equalsIgnoreCase("Success"))
				{
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		return false;
	}

	public static Boolean checkIfServerCanStore(String nodeName, JSONObject sizeDetails) {
		return checkIfServerCanStore(nodeName, sizeDetails, ESNodeDetails.getLiveNodeDetails());
	}

	/**
	 * Returns false when no live node has the given name.
	 */
	private static Boolean checkIfServerCanStore(String nodeName, JSONObject sizeDetails, JSONArray liveNodes) {
		try {

			for(int i=0;i<liveNodes.length(); i++) {
				JSONObject nodeDetails = liveNodes.getJSONObject(i);
				if(nodeDetails.getString("NODENAME").equalsIgnoreCase(nodeName)) {
					return checkIfServerCanStore(nodeDetails, sizeDetails).getString("Status").equalsIgnoreCase("Success");
				}
			}    	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Projects the node's disk use after the move. usedSpace is TOTAL minus AVAILABLE, and
	 * TOTAL_SIZE is on a scale 1024 times finer than the disk figures. Example: TOTAL 100,
	 * AVAILABLE 40 and TOTAL_SIZE 10240 give (10240 + 60*1024) / (100*1024) * 100 = 70, which
	 * passes a watermark of 85 and is returned as Message "70.0". Truncating to int lets 84.9 pass
	 * a watermark of 85.
	 */
	public static JSONObject checkIfServerCanStore(JSONObject nodeDetails, JSONObject sizeDetails) {
		//Get total, used and available disk memory and calculate
		double totalSpace = 0;
		double usedSpace = 0;
		double freeSpace = 0;
		try {

			totalSpace = nodeDetails.getDouble("TOTAL");
			freeSpace = nodeDetails.getDouble("AVAILABLE");
			usedSpace = totalSpace - freeSpace;
			double dataToBeMoved = sizeDetails.getDouble("TOTAL_SIZE");
			double usedPercentage = ((dataToBeMoved + usedSpace*1024) / (totalSpace*1024)) * 100;

			// The data fits only if the resulting usage stays below the disk watermark
			if ((int)usedPercentage < UpdateDynamicSettings.getEsDiskWatermark())
			{
				return responseBuilder("Success", String.valueOf(usedPercentage));
			}
			return responseBuilder("Failed");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the names of nodes whose STATUS is the active display key, or null for null input.
	 * Entries that fail to parse are skipped.
	 */
	public static HashSet<String> getLiveNodesMap(JSONArray nodeDetails){
		HashSet<String> liveNodesMap = new HashSet<String>();
		if(nodeDetails == null)
		{
			return null;
		}
		for(int i=0;i<nodeDetails.length(); i++) {
			try {
				JSONObject node = nodeDetails.getJSONObject(i);
				if(node.getString("STATUS").equalsIgnoreCase("ads.admin.serchenginemgmt.display.active")){
					liveNodesMap.add(node.getString("NODENAME"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return liveNodesMap;
	}

	/**
	 * Maps each node name to its DOCUMENTSSIZE as a long. A repeated name keeps the last value,
	 * and null input gives null.
	 */
	public static HashMap<String, Long> getESSizeDetailsMap(JSONArray liveNodeDetails){
		HashMap<String, Long> esSizeDetails = new HashMap<String, Long>();
		if(liveNodeDetails == null)
		{
			return null;
		}
		for(int i=0;i<liveNodeDetails.length(); i++) {
			try {
				JSONObject nodeDetails = liveNodeDetails.getJSONObject(i);
				esSizeDetails.put(nodeDetails.getString("NODENAME"), nodeDetails.getLong("DOCUMENTSSIZE"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return esSizeDetails;
	}


	/**
	 * Stores two entries per node, keyed name+"_TOTAL" and name+"_AVAILABLE", for example
	 * "n1_TOTAL". checkReplicaPossible later lowers the "_AVAILABLE" entries as it places data.
	 */
	public static HashMap<String, Long> getDiskSizeDetailsMap(JSONArray liveNodeDetails){
		HashMap<String, Long> diskSizeDetails = new HashMap<String, Long>();
		if(liveNodeDetails == null)
		{
			return null;
		}
		for(int i=0;i<liveNodeDetails.length(); i++) {
			try {
				JSONObject nodeDetails = liveNodeDetails.getJSONObject(i);
				diskSizeDetails.put(nodeDetails.getString("NODENAME")+"_TOTAL", nodeDetails.getLong("TOTAL"));
				diskSizeDetails.put(nodeDetails.getString("NODENAME")+"_AVAILABLE", nodeDetails.getLong("AVAILABLE"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return diskSizeDetails;
	}

	/**
	 * For an added server, it returns only that node's DOCUMENTSSIZE, or null when the node is not
	 * live. Otherwise it sums the sizes of the product's non-master nodes, those containing
	 * tag+"-" but not tag+"_master". It also records the size of the int_ node and of the
	 * product's master. The casts require DOCUMENTSSIZE to be stored as a Double.
	 */
	public static JSONObject getSizeOfData(Boolean isAddedServer, String nodeName, String productName) {
		JSONArray liveNodeDetails = ESNodeDetails.getLiveNodeDetails();
		JSONObject sizeDetails = new JSONObject();
		try {
			if(isAddedServer) {
				for(int i=0;i<liveNodeDetails.length(); i++) {
					JSONObject nodeDetails = liveNodeDetails.getJSONObject(i);
					if(nodeName.equalsIgnoreCase(nodeDetails.getString("NODENAME"))) {
						sizeDetails.put("TOTAL_SIZE", nodeDetails.get("DOCUMENTSSIZE"));
						return sizeDetails;
					}
				}    	
			}
			else {
				//Calculate size of the Product and total size of Log360 (Based on node name)
				double totalSize=0;
				double sizeOfDataInLOG360=0;
				double sizeOfDataInMaster=0;
				String productTag = getTagName(productName);
				for(int i=0;i<liveNodeDetails.length(); i++) {
					JSONObject nodeDetails = liveNodeDetails.getJSONObject(i);
					nodeName = nodeDetails.getString("NODENAME");
					// Example: tag "abc" with "abc-1" 5.0, "abc-2" 3.0, "abc_master_h" 7.0 and
					// "int_x" 20.0 gives a TOTAL_SIZE of 8.0, an int_ size of 20.0 and a master
					// size of 7.0. If several nodes start with int_, the last one seen wins.
					if(nodeName.contains(productTag+"-") && !nodeName.contains(productTag+"_master")) {
						totalSize = totalSize+(Double)nodeDetails.get("DOCUMENTSSIZE");
					}
					if(nodeName.startsWith("int_")) {
						sizeOfDataInLOG360 = (Double)nodeDetails.get("DOCUMENTSSIZE");
					}
					if(nodeName.contains(productTag+"_master")) {
						sizeOfDataInMaster = (Double)nodeDetails.get("DOCUMENTSSIZE");
					}
				}
				
				sizeDetails.put("TOTAL_SIZE", totalSize);
				sizeDetails.put("LOG360_TOTAL_SIZE", sizeOfDataInLOG360);
				sizeDetails.put("MASTER_TOTAL_SIZE", sizeOfDataInMaster);
				return sizeDetails;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Inactive shards are only logged and do not stop the check. Node details come from
	 * getNodesDetails, and getLiveNodesMap keeps only active nodes as candidates.
	 */
	public static JSONObject canReplicateData()
	{

		JSONObject shardDetails = ESClusterDetails.getShardsDetails();
		try
		{
			if(shardDetails == null || shardDetails.getInt("ActivePrimaryShards") != shardDetails.getInt("TotalShards"))
			{
                logger.severe("Shard Details before Replica Check " + shardDetails);
			}

			JSONArray liveNodes = ESNodeDetails.getNodesDetails();

			HashMap<String, Long> esSizeDetails = ESClusterUtil.getESSizeDetailsMap(liveNodes);

			HashMap<String, Long> diskSizeDetails = ESClusterUtil.getDiskSizeDetailsMap(liveNodes);

			HashSet<String> liveNodesMap = ESClusterUtil.getLiveNodesMap(liveNodes);

			return checkReplicaPossible(esSizeDetails, diskSizeDetails, liveNodesMap);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return responseBuilder("Failed");
	}

	/**
	 * Places every active node's data on some other node, one node at a time. Each placement
	 * subtracts the placed size divided by 1024 from the chosen node's available space, so later
	 * placements see the reduced room. Long division truncates, so a size of 1500 deducts 1. The
	 * order follows HashSet iteration, which is unspecified. A failure returns the not-allowed
	 * tooltip key as both Status and Message.
	 */
	private static JSONObject checkReplicaPossible(HashMap<String, Long> esSizeDetails, HashMap<String, Long> diskSizeDetails, HashSet<String> availableNodes)
	{
		for(String currentNode: availableNodes)
		{
			String server = getServerToStore(currentNode, esSizeDetails, diskSizeDetails, availableNodes);
			if(server != null)
			{
				diskSizeDetails.put(server+"_AVAILABLE", (diskSizeDetails.get(server+"_AVAILABLE") - esSizeDetails.get(currentNode)/1024));
			}
			else
			{
				logger.severe("Replica not possible. Reason No node able to store data of " + currentNode + " "+esSizeDetails);
				return responseBuilder("ads.admin.serchenginemgmt.display.tooltip.ReplicaSettingNotAllowed");
			}
		}
		logger.info("Replica possible");
		return responseBuilder("Success");
	}

	/**
	 * Among the other nodes that pass checkIfServerCanStore, it picks the one whose projected use
	 * is highest, so data goes to the fullest node that still stays under the watermark. It
	 * returns null when none qualifies. The same nodeDetails object is reused on each pass, with
	 * both keys overwritten.
	 */
	private static String getServerToStore(String currentNode, HashMap<String, Long> esSizeDetails, HashMap<String, Long> diskSizeDetails, HashSet<String> liveNodes)
	{
		JSONObject nodeDetails = new JSONObject();
		HashMap<String, Double> usedDiskMap = new HashMap<String, Double>();
		String nodeName = null;
		try
		{
			JSONObject sizeDetails = new JSONObject();
			sizeDetails.put("TOTAL_SIZE", esSizeDetails.get(currentNode));
			for(String node: liveNodes)
			{ 
				if(node.equalsIgnoreCase(currentNode))
				{
					continue;
				}
				nodeDetails.put("TOTAL", diskSizeDetails.get(node+"_TOTAL"));
				nodeDetails.put("AVAILABLE", diskSizeDetails.get(node+"_AVAILABLE"));
				JSONObject response = checkIfServerCanStore(nodeDetails, sizeDetails);
				if(response.getString("Status").equalsIgnoreCase("Success"))
				{
					usedDiskMap.put(node, response.getDouble("Message"));		
				}
			}

			if(usedDiskMap.size() != 0)
			{
				double maxUsedDiskSpace = 0;
				for(String node: usedDiskMap.keySet())
				{
					if(usedDiskMap.get(node) > maxUsedDiskSpace)
					{
						maxUsedDiskSpace = usedDiskMap.get(node);
						nodeName = node;
					}
				}
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return nodeName;
	}
	
	/**
	 * Only a child product whose configured product.name is not the parent product's literal name
	 * can be integrated. A bundled one is marked integrated at once. Otherwise it asks the parent
	 * through IS_INTEGRATED, sending the shared repository path, and stores the reply's flag. When
	 * integrated, it shares the repository folder with any SERVICE_ACCOUNT returned. An exception
	 * reloads the snapshot path and returns false.
	 */
	public static boolean isIntegratedWithParentProduct(){
        String productName = PropertiesHandler.getPropertyValue(ESConstants.PRODUCT_PROPERTIES_FILE_PATH, "product.name");
        if(!productName.equalsIgnoreCase("ManageEngine Log360") && DAEUtils.isChildProduct()) {
                if(DAEUtils.isBundled) {
                    DAEUtils.setIsIntegratedWithParent(true);
                    return true;
                }
                else {
                	try {
                        Properties params = new Properties();
                        params.setProperty("ACTION", "IS_INTEGRATED");
                        logger.info("Sending Shared location as "+DAEUtils.getSharedRepoPath());
                        params.setProperty("SHARED_REPO_LOCATION", DAEUtils.getSharedRepoPath());
                        JSONObject responseObj = sendRequestToParentProduct(params, "PRODUCT_INTEGRATION_INFO");
                        boolean isIntegrated = false;
                        // A null reply leaves the flag unchanged and returns false.
                        // sendRequestToParentProduct has already reloaded the snapshot path in
                        // that case.
                        if(responseObj != null) {
                        	isIntegrated = responseObj.getBoolean("IS_INTEGRATED");
                            DAEUtils.setIsIntegratedWithParent(isIntegrated);
                        }
                        if(isIntegrated && responseObj.has("SERVICE_ACCOUNT"))
                        {
                            DAEUtils.shareRepoFolderWithAccount(responseObj.get("SERVICE_ACCOUNT").toString());
                        }
                        return isIntegrated;
                    } catch(JSONException e){
                        e.printStackTrace();
                    } catch(Exception e)
                    {
                    	e.printStackTrace();
                    }
                	try
                	{
                		DAEUtils.loadSnapShotPath();
                	}
                	catch(Exception e)
                	{
                		e.printStackTrace();
                	}
                	return false;
                }
        }
        return false;
    }
	/**
	 * Finds the parent product through its sequence number and calls the named API on it. It sends
	 * PRODUCT_NAME and PRODUCT_SEQ_NO followed by each additional parameter, so an extra key with
	 * the same name overrides a base one. It returns the parsed JSON reply. When no parent row is
	 * found or any step throws, it reloads the snapshot path and returns null.
	 */
	public static JSONObject sendRequestToParentProduct(Properties additionalParams, String apiName){
		Object parentProduct = null;
		try{
			parentProduct = getParentProductSeqNumber();
			Criteria crit = new Criteria(Column.getColumn("ADSProductDetails", "SEQUENCE_ID"),parentProduct, 0);
            Persistence persistenceLite = CommonUtil.getPersistence(true);
            DataObject dobj = persistenceLite.get("ADSProductDetails", crit);
			if(!dobj.isEmpty()){
				Properties params = new Properties();
				params.setProperty("PRODUCT_NAME", CommonUtil.getProductName());
				params.setProperty("PRODUCT_SEQ_NO", ProductUniqueSeqGenerator.getCurrentSeqNumber());
                        Enumeration<?> keys = additionalParams.propertyNames();
                        while(keys.hasMoreElements()){
                                Object key = keys.nextElement();
                                params.setProperty(key.toString(), additionalParams.get(key).toString());
                        }
                        RestAPI api = new RestAPI();
                        api.execute(RestAPIUtil.getAPIId((Long)dobj.getFirstValue("ADSProductDetails", "PRODUCT_ID"), apiName), params);
                        logger.info("Response from Log360 is :"+api.getResponseText());
                        JSONObject responseObj = api.getResponseJSON();
                        return responseObj;
			}
		}catch (DataAccessException e){
			e.printStackTrace();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
    	{
    		DAEUtils.loadSnapShotPath();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
        return null;
	}
	
	/**
	 * Probes write access by creating and then deleting a "test" folder under the path, and
	 * reports whether the folder existed in between. A path starting with a double backslash has
	 * every double backslash replaced by a backslash plus File.separator, which leaves it
	 * unchanged on Windows.
	 */
	public static boolean checkSharedLocation(String sharedRepoPath) {
        if(sharedRepoPath.startsWith("\\\\")) {
                sharedRepoPath = sharedRepoPath.replace("\\\\", "\\"+File.separator);
        }
        try {
             File testFolder = new File(sharedRepoPath+File.separator+"test");
             testFolder.mkdirs();
             testFolder.mkdir();
             boolean result = testFolder.exists();
             testFolder.delete();
             return result;
        }catch(Exception e) {
        	e.printStackTrace(); 
        }
        return false;
    }
	
	/**
	 * Returns PARAM_VALUE of the first PARENT_APP_SEQNO parameter row, or null when there is none.
	 */
	public static Object getParentProductSeqNumber() throws DataAccessException{
		Criteria crit = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "PARENT_APP_SEQNO", 0);
		DataObject dobj = CommonUtil.getPersistence().get("ADSProductParams", crit);
		if(!dobj.isEmpty()){
			return dobj.getFirstValue("ADSProductParams", "PARAM_VALUE");
		}
		return null;
	}
	
	/**
	 * Clearing the requirement lets the index's shards be allocated anywhere again; it is the
	 * reverse of moveIndextoMaster.
	 */
	public static void moveIndexBack(String indexName)
	{
		UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire, "", indexName, false);
	}
	
	/**
	 * Requires the index to live on the master node, then, when that update succeeds, waits in
	 * isIndexInMaster until the shards are there. It returns false on a failed update, an
	 * interrupted wait or any other exception.
	 */
	public static boolean moveIndextoMaster(String indexName) throws JSONException
	{
		JSONObject resp = UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire, DAEUtils.getMasterNodeName(), indexName, false);
		handleReplicaSetting(true, indexName, "0"); 
		try
		{
			if(resp.getString("Status").equalsIgnoreCase("Success"))
			{
				try
				{
					if(isIndexInMaster(indexName, DAEUtils.getMasterNodeName()))
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch(Exception e)
		{
			return false;
		}
		return false;
	}

	/**
	 * While any shard is relocating or delayed, it re-applies the master requirement and polls
	 * every 5 seconds. It then counts the index's shard routings on the master node in the cluster
	 * state. It returns true once the count reaches the expected number: the configured shard
	 * count for logs_ or corr_ indices, and 1 otherwise. Example: "logs_x" needs the configured
	 * count, and "audit" needs 1.
	 */
	private static boolean isIndexInMaster(String indexName, String masternodeName) throws JSONException, InterruptedException {
		String nodeId = ESNodeDetails.getNodeIdMap(Node.getClient()).get(masternodeName);
        int countOfShards = 0;
        
        int relocatingShards = ESClusterDetails.getShardsDetails().getInt("RelocatingShards");   
        int delayedRelocatingShards = ESClusterDetails.getShardsDetails().getInt("DelayedRelocatingShards");
        
        while(relocatingShards != 0 || delayedRelocatingShards != 0)
        {
        	UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire, DAEUtils.getMasterNodeName(), indexName, false);
        	Thread.sleep(5000);
            logger.log(Level.INFO, "getShardsDetails " + ESClusterDetails.getShardsDetails());
            
            relocatingShards = ESClusterDetails.getShardsDetails().getInt("RelocatingShards");
            delayedRelocatingShards = ESClusterDetails.getShardsDetails().getInt("DelayedRelocatingShards");
        }
        
        ClusterStateResponse resp = Node.getClient().admin().cluster().state(new ClusterStateRequest()).actionGet();
        RoutingNode node = resp.getState().getRoutingNodes().node(nodeId);
        Iterator<ShardRouting> itr = node.iterator();
        
        int numberOfShards = ESConstants.getNumberOfshards();
        numberOfShards = isNewIndex(indexName)? numberOfShards : 1;

        while (itr.hasNext()) {
            ShardRouting obj = itr.next();
            if (obj.index().getName().equalsIgnoreCase(indexName)) {
                countOfShards++;
                logger.log(Level.INFO, "Shard UUID " + obj.getId());
            }
            if (countOfShards == numberOfShards) {
                logger.log(Level.INFO, "All shards present");
                return true;
            }
        }
		return false;
	}
	
	/**
	 * Only names starting with logs_ or corr_ count as new-style indices, which isIndexInMaster
	 * expects to have the configured shard count.
	 */
	public static boolean isNewIndex(String indexName)
	{
		return (indexName.startsWith("logs_") || (indexName.startsWith("corr_")));
	}
	
	/**
	 * A location that differs case-insensitively from the stored one is checked for access, saved
	 * to the DAE properties file and followed by a queued Elasticsearch restart. The method
	 * returns before the restart runs. An inaccessible location is only logged and still returns
	 * true; exceptions return false.
	 */
	public static boolean handleNewSharedLocation(String location)
	{
		String sharedLocation = Node.getDaeProperties().getProperty("node.repo.sharedlocation");
		logger.info("Local location :"+sharedLocation+" .Received location "+location);
		if(!sharedLocation.equalsIgnoreCase(location)) {
			try {
				boolean response = ESSharedStorageNotification.checkSharedLocationAccess(location);
				if (response) {
					ElasticUtils.savePropertiesToFile(DAEUtils.daePropertiesFilePath, "node.repo.sharedlocation", location);
					esaction.execute(new ESClusterTask(RequestHandler.Action.RESTARTES, true));
				}
				else{
					logger.severe("Shared location not accessible");
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e){
				e.printStackTrace();
				return false;
			}
		}
		else{
			logger.info("Shared Location Already taken");
		}
		return true;
	}
	
	/**
	 * Expects the unicast hosts value as a single host:port pair. Any value with no ':' fails when
	 * indexing the port and returns false. It keeps building a transport client, with the Search
	 * Guard plugin when security is enabled, and sending a cluster state request. Between failures
	 * it sleeps 5 seconds, until DAEUtils.ELASTICSEARCH_SERVICE_WAITING milliseconds have passed.
	 * It returns true on the first attempt that does not throw.
	 */
	public static boolean isParentESRunning(ESConfiguration esconfig)
	{
	    Client testClient = null;
	    String[] hostdetails = esconfig.getUnicastHosts().split(":");
	    
	    try
	    {
	    	Settings transportSettings;
	    	if(ESSecurity.isSecurityEnabled())
	    	{
	    		transportSettings = ESSecurity.getSettingsWithCertConfiguration();
	    	}
	    	else
	    	{
	    		transportSettings = ESSecurity.getSettingsWithOutCertConfiguration();
	    	}
	    	long startTime = System.currentTimeMillis();
	    	boolean flag = false;
	    	while ((System.currentTimeMillis()-startTime) < DAEUtils.ELASTICSEARCH_SERVICE_WAITING)
	    	{
	    		logger.info("Checking if elasticearch is running or not on  "+InetAddress.getByName(hostdetails[0]).toString()+" "+(System.currentTimeMillis()-startTime)+" "+hostdetails[1]);
	    		try
	    		{
	    			if(ESSecurity.isSecurityEnabled())
	    			{
	    				testClient = new PreBuiltTransportClient(transportSettings, SearchGuardPlugin.class).addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(hostdetails[0]), Integer.parseInt(hostdetails[1])));
	    			}
	    			else
	    			{
	    				testClient = new PreBuiltTransportClient(transportSettings).addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(hostdetails[0]), Integer.parseInt(hostdetails[1])));
	    			}
	    			testClient.admin().cluster().prepareState().execute();
	            	testClient.close();
	            	flag = true;
	            	break;
	            }
	            catch(Exception e)
	            {
	            	Thread.sleep(5000);
	            	logger.info("Exception e="+e.getMessage());
	            }
	    	}
	    	if(!flag)
	    	{
	    		logger.info("Elasticsearch is not Running on Parent Product");
	    	}
	    	return flag;
		}
	    catch(Exception e)
	    {
	    	return false;
	    }
	}
}
