/*
 * Holds the connection and layout settings for one search-cluster node host and keeps them in step
 * with the node-details table named by ESConstants.getEsnodeDetailsTable(). The full constructor
 * fills the fields and derives the node name, component and Linux install directory, and
 * getNodeProperties rebuilds an instance from a stored row through that same constructor.
 * addToDatabase inserts the row, deleteFromDatabase removes it, and the updateDB overloads funnel
 * single-column updates keyed by NODE_NAME into DBManager. isHostReachable, ping and checkTCPport
 * probe the remote machine before it is used.
 */
package com.zoho.za.dae.escluster.nodehandler;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeConfiguration {

    /**
     * Shared by the static methods, which have no instance to log through.
     */
    public static Logger logger = Logger.getLogger(NodeConfiguration.class.getName());
    private String clusterName = "", userName = "", password = "", domain = "", directory = "";
    private String hostName = "", os = "";
    /**
     * Only setIsMaster changes isMaster in this class; isData and isIngest keep these defaults.
     */
    private Boolean isMaster = false, isData = true, isIngest = false, requireJre = false;
    private String tcpport = "", productName = "";
    private String remoteProductIP = "",remoteProductTcpPort = "";
    private String nodeName = "", component = "";
    private String heapSize = "";
    /**
     * updateStatus gates updateStatus(String) so callers can suppress status writes;
     * successfulStart mirrors the row's IS_SUCCESSFUL column when loaded by getNodeProperties.
     */
    private boolean updateStatus=true, successfulStart = false;
    
    /**
     * Read and written only through its accessors here.
     */
    private boolean forcedelete = false;

    /**
     * The derived values depend on productName and hostName, so later setters for those fields do
     * not recompute nodeName or component.
     */
    public NodeConfiguration(String hostName, String userName, String password, String os, String domain, String directory, String tcpport,String productName,String remoteProductIP,
    		String remoteProductTcpPort,String heapSize) throws UnknownHostException {
        this.userName = userName;
        this.hostName = hostName;
        this.password = password;
        this.os = os;
        this.domain = domain;
        this.directory = directory;
        this.tcpport = tcpport;
        // On Linux a directory without "home" anywhere in it is placed under the user's home, e.g.
        // user "es" with "/data" becomes "/home/es/data"; a stored path that already went through
        // this rule contains "home" and is left alone when reloaded.
        if(os.equalsIgnoreCase("Linux") && !this.directory.contains("home")) {
        	this.directory = "/home/"+userName + directory;
        }
        this.productName = productName;
        this.remoteProductIP = remoteProductIP;
        this.remoteProductTcpPort = remoteProductTcpPort; 
        // Commas in the tag name become hyphens and the host is appended, e.g. tag "a,b" on host
        // "h1" gives "a-b-h1", while component keeps "a,b".
        this.nodeName = ESClusterUtil.getTagName(productName).replace(",","-") + "-" + hostName;
        this.component = ESClusterUtil.getTagName(productName);
        this.heapSize = heapSize;
    }

    /**
     * Leaves every field at its declared default, with empty strings for all text fields.
     */
    public NodeConfiguration() {

    }

    /**
     * Returns 0 when the ping output mentions "ttl" in any case, and 1 when it does not or when
     * any step throws; Windows needs "-n" for the count where other systems use "-c".
     */
    public static int ping(String machine) throws Exception {
        Runtime rt = Runtime.getRuntime();
        String pingCmd = "ping -c 1 " + machine;
        if (DAEUtils.getIsWindows()) {
            pingCmd = "ping -n 1 " + machine;
        }
        try {
            Process p = rt.exec(pingCmd);
            // Waiting for the process first means its output is complete before the single read
            // below.
            p.waitFor();
            InputStream i = p.getInputStream();
            byte[] b = new byte[65535];
            if (i.available() > 0) {
                // Only the bytes available at that moment are read, at most 65535; unused buffer
                // bytes are zero and trimmed away after lowercasing.
                i.read(b);
            }
            String r = new String(b).toLowerCase().trim();
            if (r.indexOf("ttl") == -1) {
                return 1;
            }
        } catch (Exception e) {
            return 1;
        }
        return 0;
    }

    /**
     * Looks up the node's non-master row.
     */
    public static NodeConfiguration getNodeProperties(String hostName) {
        return getNodeProperties(hostName, false);
    }

    /**
     * Returns the first row whose HOST_NAME and ISMASTER criteria both hold, or null when no row
     * matches or the query throws.
     */
    public static NodeConfiguration getNodeProperties(String hostName, boolean isMaster) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(ESConstants.getEsnodeDetailsTable()));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c1 = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "HOST_NAME"), hostName, 0);
            c1 = c1.and(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "ISMASTER"), isMaster, 0));
            sq.setCriteria(c1);
            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            DataObject dO = persistence.get(sq);
            Iterator itr = dO.getRows(ESConstants.getEsnodeDetailsTable());
            if (itr.hasNext()) {
                Row row = (Row) itr.next();
                // Remote product IP and port are not read from the row and come back empty, and
                // the heap size is always "700m", whatever was used when the row was written.
                NodeConfiguration obj = new NodeConfiguration(row.get("HOST_NAME").toString(), row.get("USER_NAME").toString(), row.get("PASSWORD").toString(), row.get("OS").toString(), row.get("DOMAIN_NAME").toString(), row.get("DIRECTORY").toString(), row.get("TCP_PORT").toString(), row.get("PRODUCTNAME").toString(),"","","700m");
                if(Boolean.parseBoolean(row.get("IS_SUCCESSFUL").toString())){
                    obj.setSuccessfulStart(true);
                }
                return obj;
            } else {
                logger.log(Level.SEVERE, "Exception while Getting values from database. No entry for  with Hostname=" + hostName + " which is not master eligible");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while Getting values from database. No entry with Hostname=" + hostName + e.getMessage());
        }

        return null;
    }

    /**
     * Convenience for updating one column of the row identified by NODE_NAME.
     */
    public static Boolean updateDB(String nodeName, String column, String value) {
        return updateDB("NODE_NAME", nodeName, column, value);
    }

    /**
     * When status updates are switched off this reports success without touching the database.
     */
    public Boolean updateStatus(String status) {
        if(!updateStatus){
            return true;
        }
        return updateDB(nodeName, "STATUS", status);
    }

    /**
     * Targets this instance's own row through its nodeName.
     */
    public Boolean updateDB(String coloumn, String value) {
        return updateDB(nodeName, coloumn, value);
    }

    private static Boolean updateDB(String columnName, String coloumnValue, String columnToUpdate, String valueToUpdate) {
        return updateDB(ESConstants.getEsnodeDetailsTable(), columnName, coloumnValue, columnToUpdate, valueToUpdate);
    }

    /**
     * Builds a one-element condition array of column, value and condition 0, and hands it with the
     * single column to set to DBManager; any exception is logged and turned into false rather than
     * thrown.
     */
    public static Boolean updateDB(String tableName, String columnName, String coloumnValue, String columnToUpdate, String valueToUpdate) {
        try {
            JSONArray jsonArr = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("column", columnName);
            obj.put("value", coloumnValue);
            obj.put("condition", 0);
            jsonArr.put(obj);
            DBManager.executeUPDATEQuery(tableName, jsonArr, columnToUpdate, valueToUpdate);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exceptionn while updating the STATUS in database" + e.getMessage());
            return false;
        }
    }

    /**
     * Same as updateDB(nodeName, "STATUS", status) but without needing an instance.
     */
    public static Boolean updateStatusByNodename(String nodeName, String status) {
        return updateDB("NODE_NAME", nodeName, "STATUS", status);
    }

    public static Boolean updateColoumnByNodeName(String nodeName, String coloumnName, String value) {
        return updateDB("NODE_NAME", nodeName, coloumnName, value);
    }

    /**
     * Tries InetAddress.isReachable with a 10000 ms timeout, then falls back to the system ping;
     * any failure, including an unresolvable host, yields false.
     */
    public Boolean isHostReachable() {
        try {
            InetAddress inet = InetAddress.getByName(hostName);
            int status = (inet.isReachable(10000) ? 0 : 1);
            if (status == 1) {
                status = ping(hostName);
            }
            return status == 0;
        } catch (UnknownHostException ex) {
            Logger.getLogger(NodeConfiguration.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(NodeConfiguration.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(NodeConfiguration.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Inserts a fresh non-master row with all notification and success flags false, so
     * IS_SUCCESSFUL must later be set by updatesuccessfulStartStatus.
     */
    public Boolean addToDatabase() {
        try {
            logger.info("Adding Node in EsnodeDetailsTable");
            DataObject obj = new WritableDataObject();
            Row newRow = new Row(ESConstants.getEsnodeDetailsTable());
            newRow.set("HOST_NAME", this.gethostName());
            newRow.set("DOMAIN_NAME", this.getDomain());
            newRow.set("USER_NAME", this.getUserName());
            newRow.set("PASSWORD", this.getPassword());
            newRow.set("OS", this.getOS());
            // The IP column receives the host name as given, which may be a name or an address.
            newRow.set("IP", this.gethostName());
            newRow.set("DIRECTORY", this.getDirectory());
            // STATUS holds a message key, the same kind of value updateStatus writes later.
            newRow.set("STATUS", "ads.admin.serchenginemgmt.display.loading_initiated");
            newRow.set("TCP_PORT", this.getTcpPort());
            newRow.set("NODE_NAME", this.getNodeName());
            newRow.set("PRODUCTNAME", this.getProductName());
            newRow.set("ISMASTER", false);
            newRow.set("NOTIFIED_FOR_STATUS", false);
            newRow.set("NOTIFIED_FOR_STORAGE", false);
            newRow.set("IS_SUCCESSFUL", false);
            obj.addRow(newRow);
            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            persistence.update(obj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while updating the values in database" + e.getMessage());
        }
        return false;
    }

   
    /**
     * Removes only the non-master row for this host, so a master row with the same host name
     * survives.
     */
    public Boolean deleteFromDatabase() {
        try {
            logger.info("Deleting host:"+hostName+" from getEsnodeDetailsTable() ");
            DeleteQuery dQ = new DeleteQueryImpl(ESConstants.getEsnodeDetailsTable());
            Criteria c1 = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "HOST_NAME"), this.hostName, 0);
            c1 = c1.and(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "ISMASTER"), false, 0));
            dQ.setCriteria(c1);
            DataAccess.delete(dQ);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while Deleting host from database" + this.hostName + e.getMessage());
            return false;
        }

    }

    /**
     * Credentials compare case-insensitively for both user name and password, while the directory
     * compares case-sensitively; all three fields must be non-null on both objects.
     */
    public JSONObject getChangedProperties(NodeConfiguration oldProp) throws JSONException {
        JSONObject changedProps = new JSONObject();
        changedProps.put("credentialsChanged", (!this.getUserName().toString().equalsIgnoreCase(oldProp.getUserName().toString()) || !this.getPassword().toString().equalsIgnoreCase(oldProp.getPassword().toString()) ));
        changedProps.put("tcpPortChanged", (!this.getTcpPort().toString().equalsIgnoreCase(oldProp.getTcpPort().toString())));
        changedProps.put("destinationChanged", !this.getDirectory().toString().equals(oldProp.getDirectory().toString()));
        return changedProps;
    }

    /**
     * The update is keyed on HOST_NAME alone, so every row for this host gets the new credentials
     * regardless of ISMASTER; the result is a Success or Failed response carrying the exception
     * message.
     */
    public JSONObject updateCredentialsInDB() throws JSONException {
        try {
            Persistence persistence = CommonUtil.getPersistenceLite();
            UpdateQuery updateQuery = new UpdateQueryImpl(ESConstants.getEsnodeDetailsTable());
            Criteria crit = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "HOST_NAME"),gethostName(), 0);
            updateQuery.setCriteria(crit);
            updateQuery.setUpdateColumn("PASSWORD", this.getPassword());
            updateQuery.setUpdateColumn("USER_NAME",this.getUserName());
            persistence.update(updateQuery);
            return ESClusterUtil.responseBuilder("Success");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while updating the credentials in database" + e.getMessage());
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }
    }
    /**
     * A port of "default" in any case passes without contacting the host; any other value is
     * checked remotely through ESClusterUtil with this node's settings.
     */
    public JSONObject checkTCPport() throws JSONException {
    	 if (this.getTcpPort().equalsIgnoreCase("default")) {
             JSONObject obj = new JSONObject();
             obj.put("Status", "Success");
             obj.put("Port", this.getTcpPort());
             return obj;
         } else if (ESClusterUtil.isRemotePortAvailable(this) ) {
             JSONObject obj = new JSONObject();
             obj.put("Status", "Success");
             obj.put("Port", this.getTcpPort());
             return obj;
         } else {
             // On failure the message comes from the PORT_NOT_AVAILABLE error code.
             return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.PORT_NOT_AVAILABLE));
         }
    }

   


    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param value the password to set
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * @return the isMaster
     */
    public Boolean getIsMaster() {
        return isMaster;
    }

 

    /**
     * @return the directory
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * @param value the directory to set
     */
    public void setDestination(String  value) {
        // Sets the directory as given, without the Linux home prefix the constructor applies.
        this.directory = value;
    }

    /**
     * @return the isData
     */
    public Boolean getIsData() {
        return isData;
    }

   
    /**
     * @return the config file path
     */
    public String getConfigFilePath() {
    	// Same constant for every instance.
    	return ESConstants.CONFIGFILEPATH;
    }
    public Boolean getIsIngest() {
        return isIngest;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param name the userName to set
     */
    public void setUserName(String name) {
        this.userName = name;
    }

    /**
     * @return the tcpport
     */
    public String getTcpPort() {
        return tcpport;
    }

    /**
     * @param value the tcpport to set
     */
    public void setTcpPort(String value) {
        this.tcpport = value;
    }

    

    /**
     * @return the productName
     */
    public String getProductName() {
        return productName;
    }

    /**
     * @return the hostName
     */
    public String gethostName() {
        return hostName;
    }

 

    public String getLinuxCopySource() {
        // Returns the same folder as getWinCopySource; the OS only matters to the caller's choice.
        return DAEUtils.daEfolderPath;
    }

    /**
     * @return the os
     */
    public String getOS() {
        return os;
    }

    /**
     * @return the Windows copy source folder
     */
    public String getWinCopySource() {
        return DAEUtils.daEfolderPath;
    }

    /**
     * @return the requireJre
     */
    public Boolean getRequireJre() {
        return requireJre;
    }

    /**
     * @param value the requireJre to set
     */
    public void setRequireJre(Boolean value) {
        this.requireJre = value;
    }

    /**
     * @return the domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @param value the domain to set
     */
    public void setDomain(String value) {
        this.domain = value;
    }

	public String getRemoteProductIP() {
		return remoteProductIP;
	}

	public String getRemoteProductTcpPort() {
		return remoteProductTcpPort;
	}
	public String getNodeName() {
        return nodeName;
    }

   

    public String getComponent() {
        return component;
    }

	public String getHeapSize() {
		return heapSize;
	}

	public void setHeapSize(String heapSize) {
		this.heapSize = heapSize;
	}

	public boolean getUpdateStatus() {
		return updateStatus;
	}

	public void setUpdateStatus(boolean updateStatus) {
		this.updateStatus = updateStatus;
	}

    public boolean isSuccessfulStart() {
        return successfulStart;
    }

    public void setSuccessfulStart(boolean successfulStart) {
        this.successfulStart = successfulStart;
    }
    /**
     * Reads the non-master row by host name but writes IS_SUCCESSFUL "true" to the row matching
     * nodeName, and only when the stored flag is not already true; a missing row or any exception
     * leaves the table unchanged.
     */
    public static void updatesuccessfulStartStatus(String hostName, String nodeName) {
        try{
            NodeConfiguration prop = getNodeProperties(hostName);
            if (prop != null && prop.isSuccessfulStart() == false) {
                updateColoumnByNodeName(nodeName, "IS_SUCCESSFUL", "true");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isForcedelete() {
        return forcedelete;
    }

    public void setForcedelete(boolean forcedelete) {
        this.forcedelete = forcedelete;
    }

    /**
     * Does not update nodeName, which was derived from the original host name.
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setIsMaster(boolean isMaster) {
        this.isMaster = isMaster;
    }

	/**
	 * Returns null when the shared repository path cannot be obtained.
	 */
	public String getSnapShotPath() {
		try {
			return DAEUtils.getSharedRepoPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
    
        
}
