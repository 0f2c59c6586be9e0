/*
 * Holds the settings for one local search node and manages a startup lock file whose lock tells
 * one startup process whether another holds it. The main constructor copies the given host,
 * cluster, port and file paths. It then reads the install path, data paths, bundling flag, lock
 * file path, snapshot path and operating system details from DAEUtils and ESClusterUtil. The
 * no-argument constructor leaves those fields unset, so callers must fill them through the
 * setters. createStartupLockFile and checkAndCreateStartupLockFile set the created flag and the
 * lock object, and deleteStartupLockFile relies on both.
 */
package com.zoho.za.dae.elastic;

import com.zoho.za.commons.utils.LockFileObject;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ESConfiguration {
    private static java.util.logging.Logger logger = Logger.getLogger(ESConfiguration.class.getName());
    /**
     * Boxed, so it is null after the no-argument constructor until setIsBundled is called.
     */
    private Boolean isBundled;
    private String hostName;
    private String clusterName;
    private int tcpport;
    /**
     * Boxed; isStartSeparateProcess unboxes it, which throws NullPointerException while it is
     * still null.
     */
    private Boolean startSeparateProcess;
    private String unicastHosts;
    private String elasticsearchActionFile;
    private String elasticsearchWrapperFile;
    private String elasticsearchWrapperAnchorFile;//path of the anchor file, checked by anchorFileExists()
    private String pidFileLocation;
    /**
     * The main constructor sets it to the lower-cased node name looked up for the host name.
     */
    private String nodeName;
    private String hostIP;
    /**
     * Starts as an empty object rather than null, and the getter returns this same object, so
     * callers can add attributes in place.
     */
    private JSONObject attributes = new JSONObject();
    private boolean useSudo = false;
    private String esPath;
    private boolean updateConf = true;
    /**
     * Null until set, either by the main constructor from DAEUtils or through setDataPath.
     */
    private ArrayList<String> dataPath = null;
    private boolean isIntegrated = false; //only determined on Windows
    private String hostDN;
    private String nodeDN;
    /**
     * Every lock method and startUPLockFileExists builds a File from this path, so it must be set
     * first; a null path makes File throw NullPointerException.
     */
    private String startupLockFile;
    /**
     * True only after one of the create methods obtained the lock; deleteStartupLockFile deletes
     * nothing unless it is true.
     */
    private boolean startupLockFileCreated = false;
    /**
     * Replaced on every create attempt that reaches the lock step, so deleteStartupLockFile works
     * on the most recent one.
     */
    private LockFileObject lockFileObj;
    /**
     * Read from the environment only on non-Windows systems; on Windows it stays false unless
     * setRootUser is called.
     */
    private boolean isRootUser=false;
    /**
     * After the main constructor it is either Linux or Windows; any non-Windows system is recorded
     * as Linux.
     */
    private String os;
    private String snapshotPath;


    /**
     * Exceptions from the DAEUtils and ESClusterUtil lookups propagate to the caller, and a null
     * node name from getNodeNameByHostName would fail on toLowerCase.
     */
    ESConfiguration(String hostName, String clusterName, int tcpport, Boolean startSeparateProcess, String unicastHosts,
            String elasticsearchActionFile, String elasticsearchWrapperFile, String elasticsearchWrapperAnchorFile, String pidFileLocation, String hostIP) throws Exception
    {
        this.hostName = hostName;
        this.clusterName = clusterName;
        this.tcpport = tcpport;
        this.startSeparateProcess = startSeparateProcess;
        this.unicastHosts = unicastHosts;
        this.elasticsearchActionFile = elasticsearchActionFile;
        this.elasticsearchWrapperFile = elasticsearchWrapperFile;
        this.elasticsearchWrapperAnchorFile = elasticsearchWrapperAnchorFile;
        this.pidFileLocation = pidFileLocation;
        
        this.nodeName = ESClusterUtil.getNodeNameByHostName(this.hostName).toLowerCase();
        this.hostIP = hostIP;
        
        this.esPath = DAEUtils.getESPath();
        this.dataPath = DAEUtils.getESdataPaths();
        this.isIntegrated = DAEUtils.getIsWindows() ? ESClusterUtil.isIntegratedWithParentProduct() : false;
        this.isBundled = DAEUtils.isBundled;
        this.startupLockFile = DAEUtils.startupLockFile;
        if(!DAEUtils.getIsWindows()){
        	this.os="Linux";
        	this.isRootUser=DAEUtils.getIsRootUser();
        }
        else{
        	this.os="Windows";
        }
        this.snapshotPath = DAEUtils.getSnapShotPath();

    }

    public boolean getIsRootUser(){
    	return this.isRootUser;
    }
    
    public void setRootUser(boolean isRoot){
    	this.isRootUser=isRoot;
    	
    }
    
    public String getOs(){
    	return this.os;
    }
    
    public void setOs(String os){
    	this.os=os;
    }
    
    /**
     * Retries createStartupLockFile back to back, with no pause, until it succeeds or timeout
     * milliseconds have passed since the first attempt. The do-while makes one attempt even when
     * timeout is zero or negative.
     */
    public boolean getLockForStartupFile(long timeout){
        boolean createStartupLockFileSuccess = false;
        long startTime = System.currentTimeMillis();

        do {
            createStartupLockFileSuccess = this.createStartupLockFile(true);
        } while (!createStartupLockFileSuccess && (System.currentTimeMillis() - startTime) < timeout);
        return createStartupLockFileSuccess;
    }

    /**
     * Leaves every field at its default: null for objects and the boxed flags, false or zero for
     * primitives, and an empty attributes object.
     */
    public ESConfiguration () { }
    
    public boolean isIntegrated(){
        return this.isIntegrated;
    }
    
    public void setIsIntegrated(boolean isIntegrated){
        this.isIntegrated = isIntegrated;
    }
    
    public String getPidFileLocation() {
        return pidFileLocation;
    }

    public void setPidFileLocation(String pidFileLocation) {
        this.pidFileLocation = pidFileLocation;
    }
    
    public String getElasticsearchActionFile() {
        return elasticsearchActionFile;
    }

    public void setElasticsearchActionFile(String elasticsearchActionFile) {
        this.elasticsearchActionFile = elasticsearchActionFile;
    }
    
    public void setElasticsearchWrapperFile(String elasticsearchWrapperFile) {
        this.elasticsearchWrapperFile = elasticsearchWrapperFile;
    }
    
    public void setElasticsearchWrapperAnchorFile(String elasticsearchWrapperAnchorFile) {
        this.elasticsearchWrapperAnchorFile = elasticsearchWrapperAnchorFile;
    }
    
    public String getElasticsearchWrapperAnchorFile() {
        return elasticsearchWrapperAnchorFile;
    }

    public String getUnicastHosts() {
        return unicastHosts;
    }

    public void setUnicastHosts(String unicastHosts) {
        this.unicastHosts = unicastHosts;
    }

    /**
     * Unboxes the field, so this throws NullPointerException if startSeparateProcess was never
     * set.
     */
    public boolean isStartSeparateProcess() {
        return startSeparateProcess;
    }

    public void setStartSeparateProcess(boolean startSeparateProcess) {
        this.startSeparateProcess = startSeparateProcess;
    }

    public int getTcpport() {
        return tcpport;
    }

    public void setTcpport(int tcpport) {
        this.tcpport = tcpport;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
    
    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }
    
    public String getHostIP() {
        return hostIP;
    }

    public void setHostIP(String hostIP) {
        this.hostIP = hostIP;
    }
    
    public JSONObject getAttributes() {
        return attributes;
    }

    public void setAttributes(JSONObject attributes) {
        this.attributes = attributes;
    }
    
    public boolean isUseSudo() {
        return useSudo;
    }

    public void setUseSudo(boolean useSudo) {
        this.useSudo = useSudo;
    }
    
    public String getESPath() {
        return esPath;
    }

    public void setESPath(String esPath) {
        this.esPath = esPath;
    }
    
    public boolean isUpdateConf() {
        return updateConf;
    }

    public void setUpdateConf(boolean updateConf) {
        this.updateConf = updateConf;
    }
    
    public ArrayList<String> getDataPath() {
        return dataPath;
    }

    public void setDataPath(ArrayList<String> dataPath) {
        this.dataPath = dataPath;
    }
    
    public String getElasticsearchWrapperFile() {
        return elasticsearchWrapperFile;
    }
    
    /**
     * Throws NullPointerException when no anchor path has been set, because File rejects a null
     * path.
     */
    public boolean anchorFileExists(){
        File anchorFile = new File(this.getElasticsearchWrapperAnchorFile());
        return anchorFile.exists();
    }
    
    public boolean startUPLockFileExists(){
        File startupLockFile = new File(this.startupLockFile);
        return startupLockFile.exists();
    }
    
    /**
     * Returns the boxed value, which may be null after the no-argument constructor.
     */
    public Boolean isBundled(){
        return this.isBundled;
    }
    
    public void setIsBundled(boolean value){
        this.isBundled = value;
    }
    
    public void setNodeDN(String nodeDN){
        this.nodeDN = nodeDN;
    }
    
    public void setHostDN(String hostDN){
        this.hostDN = hostDN;
    }
    
    public String getNodeDN(){
        return this.nodeDN;
    }
    
    public String getHostDN(){
        return this.hostDN;
    }
    
    /**
     * Succeeds only when the lock file did not exist beforehand: it creates the file, then takes a
     * lock on its canonical path. An existing file always yields false, even if no process holds
     * its lock. Parent directories are not created, so a missing directory makes createNewFile
     * throw IOException, and that path returns false without changing the created flag.
     */
    public boolean checkAndCreateStartupLockFile(Boolean waitIfLocked) {
        File startupLockFile = new File(this.startupLockFile);
        if (startupLockFile.exists() != true) {
            logger.info("Lock file does not exist.");
            try {
                // Returns false if the file appeared between the existence check and this call,
                // and that is reported as a failure.
                boolean isLockFileCreated = startupLockFile.createNewFile();
                if (isLockFileCreated != true) {
                    logger.info("Failed to create the lock file.");
                    this.setStartupLockFileCreated(false);
                    return false;
                }
                logger.info("Lock file created ." + startupLockFile.getCanonicalPath());
                // Kept in the field so deleteStartupLockFile can later call deleteFileLock on it.
                lockFileObj = new LockFileObject(startupLockFile.getCanonicalPath(), waitIfLocked, false);
                // A null lock file means the lock was not obtained.
                if (lockFileObj.getLockFile() != null) {
                    logger.info("Got the lock on startupLock file.");
                    this.setStartupLockFileCreated(true);
                    return true;
                }
                logger.info("Failed to get the lock on startupLock file.");
                this.setStartupLockFileCreated(false);
                return false;
            } catch (IOException e) {
                logger.info("IOException while creating StartupLock file " + this.startupLockFile);
                return false;
            }
        }
        logger.info("Lock file already exists.");
        this.setStartupLockFileCreated(false);
        return false;
    }
    
    /**
     * Unlike checkAndCreateStartupLockFile, an existing lock file is not a failure: the file is
     * created if missing and the lock attempt happens either way, so success depends only on
     * getting the lock.
     */
    public boolean createStartupLockFile(Boolean waitIfLocked){
        File startupLockFile = new File(this.startupLockFile);
        if (startupLockFile.exists() != true) {
            logger.info("Lock file does not exist.");
            try {
                // create the parent directories, not a directory at the lock file's own path
                File parentDir = startupLockFile.getParentFile();
                if (parentDir != null) {
                    // The mkdirs result is ignored; if it fails, createNewFile throws and the
                    // IOException is only logged.
                    parentDir.mkdirs();
                }
                startupLockFile.createNewFile();
                logger.info("Lock file created ." + startupLockFile.getCanonicalPath());
                
            } catch (IOException e) {
                // Creation errors are logged, and the method still tries to lock the path below.
                logger.info("IOException while creating StartupLock file " + this.startupLockFile);
            }
        }

        // Locks the configured path as given, not its canonical form as
        // checkAndCreateStartupLockFile does.
        lockFileObj = new LockFileObject(this.startupLockFile, waitIfLocked,false);

        if (lockFileObj.getLockFile()!=null){ 
                //checking if other startup process is running or not.
                logger.info("Got the lock on startupLock file.");
                this.setStartupLockFileCreated(true);
                return true;
        }

        logger.info("Failed to get the lock on startupLock file.");
        this.setStartupLockFileCreated(false);
        return false;
    }

    /**
     * Deletes only when the last create attempt got the lock. The created flag is not cleared
     * here, so a second call repeats deleteFileLock on the same object.
     */
    public boolean deleteStartupLockFile(){
        logger.info("Deleting startupLock file");
        if(this.isStartupLockFileCreated()==true){
           logger.info("Lock file was created so deleting " + lockFileObj.getFileName());
           lockFileObj.deleteFileLock();
           return true;
        }
        logger.info("Lock file was not created.");
        return false;
    }

    public boolean isStartupLockFileCreated() {
        return startupLockFileCreated;
    }

    public void setStartupLockFileCreated(boolean startupLockFileCreated) {
        this.startupLockFileCreated = startupLockFileCreated;
    }


    public String getSnapshotPath() {
        return snapshotPath;
    }
    public void setSnapshotPath(String snapshotPath) {
        this.snapshotPath = snapshotPath;
    }
    

}
