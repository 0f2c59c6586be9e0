/*
 * Builds JSON lists that describe search cluster nodes by merging live node stats from the
 * Elasticsearch client with the rows of the node details table. getLiveNodeDetails reads stats for
 * each node the client sees. getNodesDetails reads the table into maps keyed by node name and
 * overlays those values on the live entries. It marks live nodes missing from the table as unknown
 * and excludes them from shard allocation, then appends entries for table nodes that are not live.
 * getNodeIdMap and getShardCount are separate client lookups. Failures are logged and turned into
 * an empty array or null instead of being thrown.
 */
package com.zoho.za.dae.escluster.nodehandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.node.stats.NodeStats;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsRequest;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsResponse;
import org.elasticsearch.action.admin.cluster.state.ClusterStateRequest;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.client.Client;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESNodeDetails {
	public static Logger logger = Logger.getLogger(ESNodeDetails.class.getName());

	/**
	 * Turns the stats of each node into one JSON object: heap sizes in MB, store size in
	 * fractional MB, and filesystem total and free space in fractional GB. Any exception is logged
	 * and yields an empty array, never null.
	 */
	public static JSONArray getLiveNodeDetails()
	{
		try
		{
			Client client = Node.getClient();
			// all() requests every stats section, and actionGet blocks until the response arrives.
			NodesStatsResponse nodesStatsResponse = client.admin().cluster().nodesStats(new NodesStatsRequest().all()).actionGet();
			JSONObject details = null;
        	JSONArray nodeDetails = new JSONArray();
			 for (NodeStats node : nodesStatsResponse.getNodes()) 
	          {
				 details = new JSONObject();
				 details.put("NODENAME", node.getNode().getName());
				 details.put("HOSTNAME",node.getHostname());
				 // DISPLAYNAME comes from the node's "hostname" attribute, while HOSTNAME is the
				 // name reported in the stats.
				 details.put("DISPLAYNAME",resolveHostname(node.getNode().getAttributes().get("hostname")));
				 details.put("HOSTNAME_ATTR",node.getNode().getAttributes().get("hostname"));
				 String s = node.getJvm().getUptime().format();
				 // drop the trailing "and ..." part of the uptime text
				 if(s.indexOf("and") >= 0)
				 {
					 // For a text "4 hours and 10 minutes" the kept part is "4 hours " with its
					 // trailing space; indexOf finds the first "and" anywhere, even inside a word.
					 s = s.substring(0,s.indexOf("and"));
				 }
				 details.put("UPTIME",s);
				 details.put("TOTALHEAP",node.getJvm().getMem().getHeapMax().getMb());
				 details.put("USEDHEAP",node.getJvm().getMem().getHeapUsed().getMb());
				 details.put("DOCUMENTCOUNT",node.getIndices().getDocs().getCount());
				 details.put("DOCUMENTSSIZE",node.getIndices().getStore().getSize().getMbFrac());
				 details.put("TOTAL",node.getFs().getTotal().getTotal().getGbFrac());
				 details.put("AVAILABLE",node.getFs().getTotal().getFree().getGbFrac());
				 // Live nodes start as active; getNodesDetails may replace this with a stored
				 // status.
				 details.put("STATUS", "ads.admin.serchenginemgmt.display.active");
				 // If resolution fails, IP holds the host name unchanged.
				 details.put("IP", resolveToIp(node.getHostname()));
				 // PATH is empty when the node has no "location" attribute, and getNodesDetails
				 // then fills it from the table.
				 details.put("PATH", (node.getNode().getAttributes().containsKey("location")) ? node.getNode().getAttributes().get("location") : "");
				 // Placeholders that getNodesDetails overwrites for nodes found in the table.
				 details.put("COMPONENT", "Unknown");  
				 details.put("PRODUCTNAME", "Unknown");
				 nodeDetails.put(details);
			 }
			return nodeDetails;
		}
		catch(Exception e)
		{
			logger.severe("Exception While getting node details "+e.getMessage());
			return new JSONArray();
		}
	}
	/**
	 * Returns the textual address of the name; on any exception the input comes back unchanged.
	 */
	private static String resolveToIp(String hostname) {
		try {
			return InetAddress.getByName(hostname).getHostAddress().toString();
		}catch (Exception e) {
			return hostname;
		}
	}
	/**
	 * Reduces an address or name to a short host name by reverse lookup. A result without a dot is
	 * returned whole. If its first label parses as an integer, the lookup gave back an address, so
	 * the input is returned. Otherwise only the first label is kept: "db1.example.com" gives
	 * "db1". An unknown host prints the stack trace and returns the input.
	 */
	public static String resolveHostname(String hostIP) 
	{
	    try
	    {
	        InetAddress address = InetAddress.getByName(hostIP);
	        String hostAddress=address.getHostName();
	        if(!hostAddress.contains("."))
	        {
	        	return hostAddress;
	        }
	        try
	        {
	        	// a numeric first label means the lookup returned an IP address
	        	Integer.parseInt(hostAddress.substring(0, hostAddress.indexOf(".")));
	        	return hostIP;
	        }
	        catch(Exception e)
	        {
	        	hostAddress = hostAddress.substring(0, hostAddress.indexOf("."));
	        }
	        return hostAddress;
	    } 
	    catch (UnknownHostException e) 
	    {
	        e.printStackTrace();
	    }
	    return hostIP;
	}
	/**
	 * Returns the live node list enriched with table data, followed by one entry per table node
	 * that is not live. Any exception is logged and returns null, unlike getLiveNodeDetails.
	 */
	public static JSONArray getNodesDetails() 
	{
		try 
		{
			UpdateDynamicSettings.removeUnknownExcludeNodes();

			// nodeNamemap maps node name to directory and acts as the set of table nodes not yet
			// matched. nodesDetailsmap is a flat map keyed by node name plus a suffix such as
			// "_STATUS".
			HashMap<String,String> nodesDetailsmap = new HashMap();
			HashMap<String,String> nodeNamemap = new HashMap();
            SelectQuery sq = new SelectQueryImpl(Table.getTable(ESConstants.getEsnodeDetailsTable()));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            DataObject dataObj = persistence.get(sq);
            Iterator itr = dataObj.getRows(ESConstants.getEsnodeDetailsTable());
            String destination;
            while(itr.hasNext())
            {
                Row row = (Row)itr.next();
                try
                {
                	// A failure reading DIRECTORY, such as a null value, falls back to an empty
                	// string.
                	destination = row.get("DIRECTORY").toString();
                }
                catch(Exception e)
                {
                	destination = "";
                }
                // If node names repeat, a later row overwrites the earlier one's values.
                nodeNamemap.put(row.get("NODE_NAME").toString(),destination);
                nodesDetailsmap.put(row.get("NODE_NAME").toString()+"_PATH",destination);
                // These columns are not guarded, so a failure here aborts the whole method and
                // returns null.
                nodesDetailsmap.put(row.get("NODE_NAME").toString()+"_STATUS",row.get("STATUS").toString());
                nodesDetailsmap.put(row.get("NODE_NAME").toString()+"_USERNAME",row.get("USER_NAME").toString());
                nodesDetailsmap.put(row.get("NODE_NAME").toString()+"_PORT",row.get("TCP_PORT").toString());
                // Strips a fixed vendor prefix from the stored product name; the result serves as
                // both COMPONENT and PRODUCTNAME.
                nodesDetailsmap.put(row.get("NODE_NAME").toString()+"_COMPONENT",row.get("PRODUCTNAME").toString().replace("ManageEngine ",""));
                nodesDetailsmap.put(row.get("NODE_NAME").toString()+"_HOSTNAME",row.get("HOST_NAME").toString());
                nodesDetailsmap.put(row.get("NODE_NAME").toString()+"_SUCCESSFULLSTART",row.get("IS_SUCCESSFUL").toString());
                try{
                	// OS is guarded like DIRECTORY and defaults to an empty string.
                	nodesDetailsmap.put(row.get("NODE_NAME").toString()+"_OS",row.get("OS").toString());
                }
                catch(Exception e)
                {
                	nodesDetailsmap.put(row.get("NODE_NAME").toString()+"_OS", "");
                }
            }
			// The live array itself is modified in place and returned as the result.
			JSONArray liveNodeDetails = getLiveNodeDetails();
			for(int i=0;i<liveNodeDetails.length();i++)
			{
				// A live node without a table row gets the unknown-node message, is added to the
				// exclude list and has the routing exclusion applied, once for each such node.
				if(!nodeNamemap.containsKey(liveNodeDetails.getJSONObject(i).getString("NODENAME")))
				{
					liveNodeDetails.getJSONObject(i).put("STATUS",ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.UNKNOWN_NODE));
					UpdateDynamicSettings.addNodeTobeExcluded(liveNodeDetails.getJSONObject(i).getString("NODENAME"),true);
					UpdateDynamicSettings.applyRoutingAllocationExcludeSetting();
				}
				else
				{
					String status = nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME")+"_STATUS");
					// Only these three stored statuses override the live active status; any other
					// stored status is ignored for a live node.
					if(status.equals("ads.admin.serchenginemgmt.display.loading_removingdatafromselectednode") || status.equals(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REMOVING_DATA)) || status.equals("ads.admin.serchenginemgmt.display.active.master"))
					{
						liveNodeDetails.getJSONObject(i).put("STATUS",status);
					}
					// The live "location" attribute wins, and the table directory is used only
					// when it is empty.
					if(liveNodeDetails.getJSONObject(i).get("PATH").toString().equals(""))
					{
						liveNodeDetails.getJSONObject(i).put("PATH",nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME")+"_PATH"));
					}
					liveNodeDetails.getJSONObject(i).put("USERNAME",nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME")+"_USERNAME"));
					liveNodeDetails.getJSONObject(i).put("PORT",nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME")+"_PORT"));
					liveNodeDetails.getJSONObject(i).put("COMPONENT",nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME")+"_COMPONENT"));
					liveNodeDetails.getJSONObject(i).put("PRODUCTNAME",nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME")+"_COMPONENT"));
					// HOSTNAME is replaced by the table's HOST_NAME, while DISPLAYNAME keeps the
					// value derived from the live attribute.
					liveNodeDetails.getJSONObject(i).put("HOSTNAME",nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME")+"_HOSTNAME"));
					liveNodeDetails.getJSONObject(i).put("SUCCESSFULLSTART",nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME")+"_SUCCESSFULLSTART"));
					liveNodeDetails.getJSONObject(i).put("OS",nodesDetailsmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME")+"_OS"));
					// Removing matched names leaves only the nodes that are not live for the next
					// loop.
					nodeNamemap.remove(liveNodeDetails.getJSONObject(i).getString("NODENAME"));
				}
			}
			// nodes known in the table but not live in the cluster
			for(String node : nodeNamemap.keySet())
			{
				// These entries carry both NAME and NODENAME but no IP, UPTIME, heap or disk
				// fields.
				JSONObject inactiveNode = new JSONObject();	
				inactiveNode.put("NAME",node);
				inactiveNode.put("NODENAME",node);
				inactiveNode.put("HOSTNAME",nodesDetailsmap.get(node+"_HOSTNAME"));
				inactiveNode.put("PRODUCTNAME",nodesDetailsmap.get(node+"_COMPONENT"));
				inactiveNode.put("COMPONENT",nodesDetailsmap.get(node+"_COMPONENT"));
				inactiveNode.put("DISPLAYNAME",resolveHostname(nodesDetailsmap.get(node+"_HOSTNAME")));
				inactiveNode.put("PATH",nodesDetailsmap.get(node+"_PATH"));
				inactiveNode.put("SUCCESSFULLSTART",nodesDetailsmap.get(node+"_SUCCESSFULLSTART"));
				inactiveNode.put("OS",nodesDetailsmap.get(node+"_OS"));
				// A node stored as active but not live is written back as inactive, so later calls
				// read the inactive status from the table.
				if(nodesDetailsmap.get(node+"_STATUS").equalsIgnoreCase("ads.admin.serchenginemgmt.display.active"))
				{
					NodeConfiguration.updateStatusByNodename(node, "ads.admin.serchenginemgmt.display.inactive");
					inactiveNode.put("STATUS", "ads.admin.serchenginemgmt.display.inactive");
				}
				else if(nodesDetailsmap.get(node+"_STATUS").contains("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive"))
				{
					inactiveNode.put("STATUS", "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
				}
				else
				{
					inactiveNode.put("STATUS", nodesDetailsmap.get(node+"_STATUS"));
				}
				inactiveNode.put("USERNAME",nodesDetailsmap.get(node+"_USERNAME"));
				inactiveNode.put("PORT",nodesDetailsmap.get(node+"_PORT"));
				liveNodeDetails.put(inactiveNode);
			}
			return liveNodeDetails;
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception While getting node Status"+ex.getMessage(),ex);
			return null;
		}
	}

	/**
	 * Maps each node name to its node id from the stats response; a repeated name keeps the last
	 * id. Returns null on failure.
	 */
	public static HashMap<String,String> getNodeIdMap(Client client)
	{
		try
		{
			HashMap<String,String> map = new HashMap();
			NodesStatsResponse resp = client.admin().cluster().nodesStats(new NodesStatsRequest().all()).actionGet();
			for(NodeStats node : resp.getNodes())
			{
				map.put(node.getNode().getName(),node.getNode().getId());
			}
			return map;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getNodeIdMap"+e.getMessage(),e);
			return null;
		}
	}

	/**
	 * Fetches the whole cluster state and counts the shards that the node with this id owns in the
	 * routing table. Any failure is logged and returns null, so callers must check before
	 * unboxing.
	 */
	public static Integer getShardCount(Client client,String nodeId)
	{
		try
		{
			ClusterStateResponse resp = client.admin().cluster().state(new ClusterStateRequest()).actionGet();
			Integer shardCount = resp.getState().getRoutingNodes().node(nodeId).numberOfOwningShards();
			return shardCount;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getShardCount"+e.getMessage(),e);	
			return null;
		}
	}
}
