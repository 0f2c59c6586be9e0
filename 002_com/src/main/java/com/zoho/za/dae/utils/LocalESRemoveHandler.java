/*
 * Moves the shards of logs_* indices onto a temporary Elasticsearch node started from another
 * product's ES folder on this host. moveComponentData drives the steps: start that node and record
 * it in the nodes table, wait until it appears among the cluster's live nodes, require logs_*
 * shards to sit on it, and check that none stay unassigned. It then always stops the node and
 * deletes its table entry, and on failure it points routing back at the local node. State is
 * shared through static fields: the constructor sets productName and forcedelete and must run
 * first. esconfig and nodeProps are filled while the node starts, then read to stop it and clean
 * up.
 */
package com.zoho.za.dae.utils;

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
import com.manageengine.ads.fw.agent.installation.CreateProcessHandler;
import com.manageengine.ads.fw.agent.installation.ProcessResponse;
import com.manageengine.ads.fw.agent.installation.WindowsHandler;
import com.zoho.za.dae.elastic.ESConfiguration;
import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.elastic.security.ESCertificatesUtil;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.escluster.nodehandler.ESNodeDetails;
import com.zoho.za.dae.escluster.nodehandler.NodeConfiguration;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalESRemoveHandler {

	public static Logger logger = Logger.getLogger(LocalESRemoveHandler.class.getName());
	private static String productName=null;
	/**
	 * When true, moveDATA reports success even if some shards were left unassigned.
	 */
	private static boolean forcedelete =false;
	/**
	 * Assigned only once the new node is confirmed running; killRemoteES reads it.
	 */
	private static ESConfiguration esconfig;
	/**
	 * Set just before the database insert, so cleanup can delete the entry even when startup fails
	 * later.
	 */
	private static NodeConfiguration nodeProps;
	/**
	 * Writes static fields, so each new instance reconfigures every later static call; the most
	 * recent construction wins.
	 */
	LocalESRemoveHandler(String productName,boolean isForcedelete){
		LocalESRemoveHandler.productName = productName;
		forcedelete = isForcedelete;
	}
	
	public static boolean moveComponentData(){
		//Steps
		//start ES only from product
		//if ES not started then return false
		//check product es and edp es have connected
		//if not connected return false
		//move shard from edp es to product es
		//kill product es
		//return whether the move succeeded
		logger.info("Starting remote es");
		// Startup can fail after the node entry was written, so the entry is removed even on this
		// path.
		if(!startESFromProduct()){
			//Failed to start es
			//remove entry 
			removeEntryNodesTable();
			return false;
		}
		
		// Reached only after a successful start, so esconfig points at the node just launched.
		if(!checkProductESConnection()){
			//Failed to connect product es to local es
			//stop es remove entry 
			killRemoteES();
			removeEntryNodesTable();
			return false;
		}
		boolean dataMoved = moveDATA();
		logger.info("Movedata returned as "+dataMoved);
		// On failure, the routing requirement is set back to the local node's name and the check
		// waits for shards to settle there.
		if(!dataMoved){
			//If failed to move data restore back to local
			UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire, Elasticsearch.getConfiguration().getNodeName(), "logs_*");
			ESClusterUtil.checkForUnassignedShards(Elasticsearch.getConfiguration().getNodeName());
		}
		// The temporary node is stopped and its entry removed whether or not the move succeeded.
		killRemoteES();
		removeEntryNodesTable();
		return dataMoved;
	}
	
	
	private static void removeEntryNodesTable(){
		logger.info("Removing entry from table");
		if(nodeProps != null){
			nodeProps.deleteFromDatabase();
		}
	}
	
	private static void killRemoteES(){
		logger.info("Killing remote es with port "+esconfig.getTcpport());
		stopRemoteES(esconfig);
	}
	
	public static Boolean stopRemoteES(ESConfiguration configuration) {
		return Elasticsearch.stopES(configuration, false, true);
	}
	
	private static boolean moveDATA(){
		// Applies the routing-allocation requirement to logs_* with the new node's name, so those
		// indices are to be allocated to that node.
		UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire, esconfig.getNodeName(), "logs_*");
		// A false result means some shards stayed unassigned; forcedelete alone decides whether
		// that still counts as moved.
		if(!ESClusterUtil.checkForUnassignedShards(esconfig.getNodeName())){
			//Indicates not all shards moved
			if(forcedelete){
				//if force delete we can delete the folders.
				return true;
			}
			else{
				return false;
			}
		}
		return true;
	}
	
	
	private static boolean checkProductESConnection(){
		logger.info("Checking if remote machine es has connected ");
		long startTime = System.currentTimeMillis();
		// Repeatedly fetches the live node list until the new node's name appears or the service
		// waiting period passes.
		while(System.currentTimeMillis() - startTime < DAEUtils.ELASTICSEARCH_SERVICE_WAITING) {
			JSONArray nodedetails = ESNodeDetails.getLiveNodeDetails();
			HashSet<String> nodedetailsMap = ESClusterUtil.getLiveNodesMap(nodedetails);
			if(nodedetailsMap.contains(esconfig.getNodeName())) {
				logger.info("remote machine es has connected ");
				return true;
			}
		}
		logger.info("remote machine es has not connected ");
		return false;
	}
	
	private static boolean putNodesdetailsINDB(String hostName,String remoteNodeName,String productName) {
		logger.info("Putting nodedetails in db ");
		NodeConfiguration prop = new NodeConfiguration();
		prop.setNodeName(remoteNodeName);
		prop.setHostName(hostName);
		prop.setProductName(productName);
		// The temporary node is recorded as master, and after a successful insert it gets the
		// active-master status key.
		prop.setIsMaster(true);
		//Kept so removeEntryNodesTable can delete the entry later
		nodeProps=prop;
		if(prop.addToDatabase()) {		
			prop.updateStatus("ads.admin.serchenginemgmt.display.active.master");
			return true;
		}
		return false;
	}
	
	private static boolean startESFromProduct(){
		String productTag = ESClusterUtil.getTagName(productName);
		String productESLocation = getProductBasedESLocation(productName);
		//Start ES from to remove product
		ESConfiguration newESconfig = new ESConfiguration();
		JSONObject attributes = new JSONObject();
		try{
			// The node carries the product's tag attribute set to "true".
			attributes.put(productTag, "true");
			}
		catch(JSONException e){e.printStackTrace();}
		newESconfig.setAttributes(attributes);
		// The cluster name comes from the same properties as this node's, so the new node joins
		// this cluster.
		String clusterName = Node.getDaeProperties().getProperty("node.transport.clustername");
		newESconfig.setClusterName(clusterName);
		newESconfig.setStartSeparateProcess(false);
		
		newESconfig.setElasticsearchActionFile(productESLocation+File.separator+"bin"+File.separator+"elasticsearch.bat");
		newESconfig.setElasticsearchWrapperFile(productESLocation+File.separator+"bin"+File.separator+"wrapper.exe");
		newESconfig.setElasticsearchWrapperAnchorFile(productESLocation+File.separator+"temp"+File.separator+"eswrapper.anchor");
		newESconfig.setPidFileLocation(productESLocation + File.separator + "temp" + File.separator + "espid.txt");
		// Built from the product name and local host name; the same call at the insert below keeps
		// the stored name equal to the one checkProductESConnection looks for.
		newESconfig.setNodeName(ESClusterUtil.getRemoteNodeName(productName,ESClusterUtil.getlocalHostName()));
		
		String hostName= ESClusterUtil.getlocalHostName();
		newESconfig.setHostIP(ElasticUtils.getLocalhostIP());
		// The new node seeds discovery from this host's IP at port 9322.
		newESconfig.setUnicastHosts(ElasticUtils.getLocalhostIP()+":"+"9322");
		newESconfig.setESPath(productESLocation);
		ArrayList<String> dataPath = new ArrayList<String>();
		dataPath.add(productESLocation+File.separator+"data");
		newESconfig.setDataPath(dataPath);
		newESconfig.setSnapshotPath(productESLocation+File.separator+"repo");
		newESconfig.setUpdateConf(false);
		try {
			newESconfig.setNodeDN(ESCertificatesUtil.getNodeCertificateDN());
			newESconfig.setHostDN(ESCertificatesUtil.getHostCertificateDN());
		} catch (CertificateException c) {
			logger.severe("CertificateException while getting DN from certificates " + c.getMessage());
		}
		
		// A product with no known ES folder stops here, before any node entry is written.
		if(productESLocation==null){
			return false;
		}
		
		if(!putNodesdetailsINDB(hostName,ESClusterUtil.getRemoteNodeName(productName,ESClusterUtil.getlocalHostName()),productName)){
			logger.info("Putting nodedetails in db Failed");
			return false;
		}
		
		try{
		// Takes a free TCP port between 9300 and 9400; -1 means none is free, and the caller then
		// removes the entry already written.
		int tcpPort = Utils.getFreeTCPPortInRange(hostName, 9300, 9400);
		if(tcpPort==-1)return false;//if no port free 
		logger.info("Starting remote es on port num "+tcpPort);
		newESconfig.setTcpport(tcpPort);
		// A failed certificate copy is only logged; startup still goes ahead.
		if(!copyParentESCertificates(newESconfig,productName))logger.info("Failed to copy the certificates");
		File tempfolder = new File(productESLocation+File.separator+"temp");
		if(!tempfolder.exists())
			tempfolder.mkdir();
		
		// A node that fails to come up in time is stopped, in case its process did start.
		if(!startNewES(newESconfig,productName)){
			stopRemoteES(newESconfig);
			return false;
		}
		logger.info("Started remote es on port num "+tcpPort);
		esconfig = newESconfig;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Copies this application's config/certificates folder into the product's ES config folder;
	 * any nonzero process status counts as failure.
	 */
	private static boolean copyParentESCertificates(ESConfiguration newESconfig,String productName){
		String productESLocation = getProductBasedESLocation(productName);
		try{
		ProcessResponse resp = WindowsHandler.copyDirectory(DAEUtils.daEfolderPath+File.separator+"config"+File.separator+"certificates", productESLocation+File.separator+"config"+File.separator+"certificates");
		if(resp.getProcessStatus()!=0)return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	/**
	 * The ES folder is the sibling of PRODUCT_FOLDER_PATH named by the first matching
	 * DISPLAY_NAME, e.g. display name "X" gives PRODUCT_FOLDER_PATH/../X/ES. When the lookup fails
	 * or finds no row, a fixed folder is used if the product name contains a known name; otherwise
	 * the result is null.
	 */
	public static String getProductBasedESLocation(String productName){
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSProducts"));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		sq.setCriteria(new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, QueryConstants.EQUAL));
		Persistence persistence = null;
		try {
			persistence = (Persistence) BeanUtil.lookup("Persistence");
			DataObject dataObj = persistence.get(sq);
			Iterator itr = dataObj.getRows("ADSProducts");
			if(itr.hasNext()) {
				Row row = (Row)itr.next();
				return DAEUtils.PRODUCT_FOLDER_PATH+File.separator+".."+File.separator+row.get("DISPLAY_NAME")+File.separator+"ES";
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		if(productName.contains("EventLog Analyzer")){
			return DAEUtils.PRODUCT_FOLDER_PATH+File.separator+".."+File.separator+"EventLog Analyzer"+File.separator+"ES";
		}
		return null;

	}
	
	/**
	 * Returns true only if the node is seen running within ELASTICSEARCH_SERVICE_WAITING
	 * milliseconds, checked every five seconds.
	 */
	private static boolean startNewES(ESConfiguration esconfig,String productName) throws IOException, InterruptedException {
		//modify elasticsearch.in.bat to use the product's JRE
		String productLocation = getProductBasedESLocation(productName);
		String filename = productLocation + File.separator + "bin" + File.separator + "elasticsearch.in.bat";
		
		// Points the product's elasticsearch.in.bat at this application's jre folder, so the node
		// runs on that Java.
		ESClusterUtil.editScriptFileForJavaHome(DAEUtils.PRODUCT_FOLDER_PATH+File.separator+"jre", filename, "Windows");
		File esactionFile = new File(esconfig.getElasticsearchActionFile());
		// The canonical path resolves the ".." segments that getProductBasedESLocation puts into
		// the path.
		esconfig.setElasticsearchActionFile(esactionFile.getCanonicalPath());
		
		
		ArrayList<String> list = null;
		try {
			Elasticsearch.updateElasticConfig(esconfig, productLocation + File.separator + "config" + File.separator + "elasticsearch.yml");
			// The process is launched only on Windows; elsewhere the wait loop below still runs.
			if(DAEUtils.getIsWindows()) {
				list = Elasticsearch.getCommandsToStartES(esconfig, new File(esconfig.getElasticsearchWrapperFile()).exists());
				String[] cmd = new String[list.size()];
				list.toArray(cmd);
				new CreateProcessHandler(cmd, false, true).execute();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		long startTime = System.currentTimeMillis();
		boolean flag=false;
	
		while(System.currentTimeMillis() - startTime < DAEUtils.ELASTICSEARCH_SERVICE_WAITING) {
			logger.info("Checking if elasticearch is running or not from  " +productName+" "+ (System.currentTimeMillis() - startTime));
			if(Elasticsearch.isESRunnig(esconfig)) {
				logger.info("Elasticsearch is up and running with the following paramaters\n"+list);
				flag=true;
				break;
			}
			Thread.sleep(5000);
		}
		if(!flag) {
			logger.info("Elasticsearch did'nt start with the following paramaters\n"+list);
		}
		return flag;
	}

	/**
	 * Exposes the node entry that removeEntryNodesTable deletes; the setter lets callers choose
	 * which entry that is.
	 */
	public static NodeConfiguration getNodeProps() {
		return nodeProps;
	}

	public static void setNodeProps(NodeConfiguration nodeProps) {
		LocalESRemoveHandler.nodeProps = nodeProps;
	}
	
	
}
