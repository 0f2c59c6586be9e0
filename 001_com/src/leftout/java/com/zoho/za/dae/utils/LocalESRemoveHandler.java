/*
 * Starts a second Elasticsearch node from a product's own ES folder on this host and joins it to
 * the running cluster. It then moves the shards of the matched indices onto that node through an
 * allocation-require setting, stops the node and deletes its database record. moveComponentData
 * drives the whole flow: startESFromProduct records and launches the node,
 * checkProductESConnection waits for it to join, and moveDATA relocates shards and checks the
 * counts. State is shared through static fields, so the constructor must run first to set
 * productName and forcedelete, and esconfig is only set by a successful start.
 */
package com.zoho.za.dae.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
	private static String productName = null;
	/**
	 * When true, moveDATA reports success even if checkForUnassignedShards returns false.
	 */
	private static boolean forcedelete;
	/**
	 * Configuration of the started node; set only once its process is confirmed running, and read
	 * by killRemoteES and moveDATA.
	 */
	private static ESConfiguration esconfig = null;
	/**
	 * Database record for the new node; removeEntryNodesTable deletes it and does nothing while it
	 * is null.
	 */
	private static NodeConfiguration nodeProps = null;

	LocalESRemoveHandler(String productName, boolean isForcedelete) {
		this.productName = productName;
		this.forcedelete = isForcedelete;
	}
	
	public static boolean moveComponentData() {
		logger.info("Starting remote es");	
		// Baseline shard count of the local node, taken before anything moves; moveDATA compares
		// the later count against it.
		String nodeId = (String) ESNodeDetails.getNodeIdMap(Node.getClient()).get(Elasticsearch.getConfiguration().getNodeName());
		Integer totalShards = ESNodeDetails.getShardCount(Node.getClient(),nodeId);
		logger.info("Total Shards: "+totalShards);
		// putNodesdetailsINDB may already have written the record before startup failed, so it is
		// removed; startESFromProduct stops a failed launch itself.
		if(!(startESFromProduct())) {
			removeEntryNodesTable();
			return false;
         }
		// The node started but never appeared among the live nodes, so it is stopped and its
		// record dropped.
		if (!checkProductESConnection()) {
			killRemoteES();
			removeEntryNodesTable();
			return false;
		}
		
		boolean dataMoved = moveDATA(totalShards);
		logger.info("Movedata returned as "+dataMoved);
		
		// The move was not confirmed, so allocation for the same indices is required back onto the
		// local node name, and its unassigned shards are waited on before the remote node is
		// stopped.
		if(!dataMoved) {
			UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire,Elasticsearch.getConfiguration().getNodeName(),ESClusterUtil.indicesRegex);
			ESClusterUtil.checkForUnassignedShards(Elasticsearch.getConfiguration().getNodeName());
		}
	    // Cleanup runs on both outcomes, so the remote node is always temporary.
	    killRemoteES();
	    removeEntryNodesTable();
		return dataMoved;
	}

	private static void removeEntryNodesTable() {
		logger.info("Removing entry from table");
		if (nodeProps != null) {
			nodeProps.deleteFromDatabase();
		}
	}

	private static void killRemoteES() {
		logger.info("Killing remote es with port "+esconfig.getTcpport());
		stopRemoteES(esconfig);
	}

	public static Boolean stopRemoteES(ESConfiguration configuration) {
		return Elasticsearch.stopES(configuration, false , true);
	}

    private static boolean moveDATA(Integer totalShards) {
        return moveDATA(totalShards , ESClusterUtil.indicesRegex);    
    }
    /**
     * shardsToMove adds the size of the set returned for each pattern with its '*' removed.
     * Allocation is then required onto the new node's name for those patterns.
     */
    private static boolean moveDATA(Integer totalShards , String ...indicesRegex) {
		int shardsToMove = 0 ;
		for (String indexRegex : indicesRegex) {		    
			 shardsToMove += ElasticUtils.getIndicesSet(Node.getClient(),indexRegex.replace("*", "")).size();
		}		
		logger.info("Total Shards to move: "+shardsToMove);		
		UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire,esconfig.getNodeName(),indicesRegex );
		// When the wait reports failure, the result is simply the forcedelete flag.
		if(!ESClusterUtil.checkForUnassignedShards(esconfig.getNodeName())) {
			if(forcedelete) {
				return true;
			}
			return false;
		}
		
		String nodeId = (String) ESNodeDetails.getNodeIdMap(Node.getClient()).get(Elasticsearch.getConfiguration().getNodeName());
		Integer currentShards = ESNodeDetails.getShardCount(Node.getClient(),nodeId);
		logger.info("Current Shards: "+currentShards);		
		// Unboxing makes this a numeric comparison. For example, totalShards 20 and shardsToMove 5
		// succeed only if the local node now holds exactly 15; a null count would throw
		// NullPointerException.
		if(totalShards-shardsToMove==currentShards) {
			logger.info("Returning true");
			return true;
		}
		logger.info("Returning false");		
		return false;
	}

	/**
	 * The new node is matched by its name in esconfig, so this must follow a successful
	 * startESFromProduct. The loop has no pause between polls.
	 */
	private static boolean checkProductESConnection() {
		logger.info("Checking if remote machine es has connected ");	
		long startTime = System.currentTimeMillis();
		// Poll the live nodes until the new node joins or the wait time runs out
		while (System.currentTimeMillis() - startTime < DAEUtils.ELASTICSEARCH_SERVICE_WAITING) {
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

	/**
	 * nodeProps is assigned before the insert, so even a failed insert leaves a record that
	 * removeEntryNodesTable will try to delete.
	 */
	private static boolean putNodesdetailsINDB(String hostName, String remoteNodeName, String productName) {
		logger.info("Putting nodedetails in db ");	
		NodeConfiguration prop = new NodeConfiguration();
		prop.setNodeName(remoteNodeName);
		prop.setHostName(hostName);
		prop.setProductName(productName);
		prop.setIsMaster(true);
		nodeProps = prop;
		if(prop.addToDatabase()) {
			prop.updateStatus("ads.admin.serchenginemgmt.display.active.master");
			return true;
		}		
		return false;
	}

	/**
	 * Builds the node's configuration from the product's ES folder, writes the database record,
	 * picks a free port, copies certificates and launches the process. It returns true only when
	 * the node is confirmed running.
	 */
	private static boolean startESFromProduct() {
		String productTag = ESClusterUtil.getTagName(productName);
		String productESLocation = getProductBasedESLocation(productName);
		ESConfiguration newESconfig = new ESConfiguration();
		JSONObject attributes = new JSONObject();
		try {
			// Marks the new node with the product's tag attribute set to the string "true"; a
			// JSONException only prints a stack trace.
			attributes.put(productTag, "true");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		newESconfig.setAttributes(attributes);
		// The cluster name is copied from the running node's properties so the new node joins the
		// same cluster.
		String clusterName = Node.getDaeProperties().getProperty("node.transport.clustername"); //NO I18N
		newESconfig.setClusterName(clusterName);
		newESconfig.setStartSeparateProcess(false);
		newESconfig.setElasticsearchActionFile(productESLocation + File.separator + "bin" + File.separator + "elasticsearch.bat"); //NO I18N
		newESconfig.setElasticsearchWrapperFile(productESLocation + File.separator + "bin" + File.separator + "wrapper" + ".exe"); //NO I18N
		newESconfig.setElasticsearchWrapperAnchorFile(productESLocation + File.separator + "temp" + File.separator + "eswrapper" + ".anchor"); //NO I18N
		newESconfig.setPidFileLocation(productESLocation + File.separator + "temp" + File.separator + "espid" + ".txt"); //NO I18N
		newESconfig.setNodeName(ESClusterUtil.getRemoteNodeName(productName, ESClusterUtil.getlocalHostName()));
		String hostName = ESClusterUtil.getlocalHostName();

		newESconfig.setHostIP(ElasticUtils.getLocalhostIP());
		// Discovery seeds only the local IP on port 9322.
		newESconfig.setUnicastHosts(ElasticUtils.getLocalhostIP() + ":" + "9322"); //NO I18N
		newESconfig.setESPath(productESLocation);

		ArrayList<String> dataPath = new ArrayList<>();
		dataPath.add(productESLocation + File.separator + "data");
		newESconfig.setDataPath(dataPath);
		newESconfig.setSnapshotPath(productESLocation + File.separator + "repo");
		newESconfig.setUpdateConf(false);
		// A certificate error is logged and startup continues without the DNs set.
		try {
			newESconfig.setNodeDN(ESCertificatesUtil.getNodeCertificateDN());
			newESconfig.setHostDN(ESCertificatesUtil.getHostCertificateDN());
		} catch (CertificateException c) {
			logger.severe("CertificateException while getting DN from certificates " + c.getMessage());
		}
		
		// A product with no resolvable ES location stops here, before any database record is
		// written.
		if(productESLocation==null) {
			return false;
		}
		
		if(!putNodesdetailsINDB(hostName,ESClusterUtil.getRemoteNodeName(productName, ESClusterUtil.getlocalHostName()),productName)) {
			logger.info("Putting nodedetails in db Failed");
			return false;
		};
		
		try {
            
			// A return of -1 means no free port in 9300–9400. The caller then removes the record
			// already written.
			int tcpPort = Utils.getFreeTCPPortInRange(hostName, 9300, 9400);
			if (tcpPort == -1) {
				return false;
			}
			logger.info("Starting remote es on port num "+tcpPort);	
			newESconfig.setTcpport(tcpPort);
			// A failed certificate copy is only logged; startup continues.
			if(!copyParentESCertificates(newESconfig,productName)) {
				logger.info("Failed to copy the certificates");		
			};
			File tempfolder = new File(productESLocation + File.separator + "temp");
			if (!tempfolder.exists()) {
				tempfolder.mkdir();
			}
			// The failed node is stopped in case its process came up after the wait ended.
			if (!startNewES(newESconfig,productName)) {
				stopRemoteES(newESconfig);
				return false;
			}
			logger.info("Started remote es on port num "+tcpPort);	
			esconfig = newESconfig;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static boolean copyParentESCertificates(ESConfiguration newESconfig, String productName) {
		String  productESLocation = getProductBasedESLocation(productName);
		try {

		// Success depends only on the copy process exiting with status 0; an exception returns
		// false.
		ProcessResponse resp = WindowsHandler.copyDirectory(DAEUtils.daEfolderPath + File.separator + "config" + File.separator + "certificates", productESLocation + File.separator + "config" + File.separator + "certificates");	
		if(resp.getProcessStatus()!=0) {
			return false;
		}
		return true;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Takes the first ADSProducts row whose PRODUCT_NAME matches and returns
	 * PRODUCT_FOLDER_PATH/../DISPLAY_NAME/ES. If no row matches or the lookup throws, a name
	 * containing "EventLog Analyzer" maps to a fixed folder; any other name gives null.
	 */
	public static String getProductBasedESLocation(String productName) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSProducts"));
		sq.addSelectColumn(Column.getColumn(null, "*")); //No I18N
		sq.setCriteria(new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0));
		Persistence persistence = null;
		try {
			persistence = (Persistence) BeanUtil.lookup("Persistence");
			DataObject dataObj = persistence.get(sq);
			Iterator itr = dataObj.getRows("ADSProducts");
			if (itr.hasNext()) {
				Row row = (Row) itr.next();
				return DAEUtils.PRODUCT_FOLDER_PATH + File.separator + ".." + File.separator + row.get("DISPLAY_NAME") + File.separator + "ES";  
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		if(productName.contains("EventLog Analyzer")){
			 return DAEUtils.PRODUCT_FOLDER_PATH + File.separator + ".." + File.separator + "EventLog Analyzer"+ File.separator + "ES";
		}
		return null;
	}

	/**
	 * Points the product's elasticsearch.in.bat at the product's jre and writes the node settings
	 * into its elasticsearch.yml. On Windows it launches the start commands, then polls
	 * isESRunnig. Off Windows no process is launched and list stays null, but the poll still runs.
	 */
	private static boolean startNewES(ESConfiguration esconfig,String productName) throws IOException, InterruptedException {

		String productLocation = getProductBasedESLocation(productName);
        String filename = productLocation + File.separator + "bin" + File.separator + "elasticsearch.in" + ".bat";
        ESClusterUtil.editScriptFileForJavaHome(DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "jre",filename,"Windows"); //NO I18N
		File esactionFile = new File(esconfig.getElasticsearchActionFile());
		// Resolves the ".." segments of the product path before the commands are built from it.
		esconfig.setElasticsearchActionFile(esactionFile.getCanonicalPath());
		ArrayList<String> list = null;
		 try {
	           
	            Elasticsearch.updateElasticConfig(esconfig,productLocation + File.separator + "config" + File.separator + "elasticsearch.yml");
	            if (DAEUtils.getIsWindows()) {

	                list = Elasticsearch.getCommandsToStartES(esconfig,new File(esconfig.getElasticsearchWrapperFile()).exists());
	                String cmd[] = new String[list.size()];
	                list.toArray(cmd);
	               
	                new CreateProcessHandler(cmd, false, true).execute();
	            } 
	        } catch (Exception e) {
	            e.printStackTrace();
	            return false;
	        }
		 
		long startTime = System.currentTimeMillis();
        boolean flag = false;
        // The check happens before each 5-second sleep, so the total wait can exceed the limit by
        // up to one sleep.
        while (System.currentTimeMillis() - startTime < DAEUtils.ELASTICSEARCH_SERVICE_WAITING) {
            logger.info("Checking if elasticearch is running or not from  " + productName + " " + (System.currentTimeMillis() - startTime));
            if (Elasticsearch.isESRunnig(esconfig)) {
                logger.info("Elasticsearch is up and running with the following paramaters\n" + list);
                flag = true;
                break;
            } else {
            	Thread.sleep(5000);
            }
        }
        if (!flag) {
            logger.info("Elasticsearch did'nt start with the following paramaters\n" + list);
        }
        return flag;   
}

	public static NodeConfiguration getNodeProps() {
		return nodeProps;
	}

	/**
	 * Replaces the record that removeEntryNodesTable deletes.
	 */
	public static void setNodeProps(NodeConfiguration nodeProps) {
		LocalESRemoveHandler.nodeProps = nodeProps;
	}
}
