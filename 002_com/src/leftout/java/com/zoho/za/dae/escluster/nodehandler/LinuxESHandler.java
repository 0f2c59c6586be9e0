/*
 * Installs, starts, stops, reconfigures, moves and removes an ES node on a remote Linux host. It
 * works only through LinuxHandler command runs and file copies, using the host name, user and
 * password held in a NodeConfiguration. Public operations return JSON built by
 * ESClusterUtil.responseBuilder with a "Success" or "Failed" status and a message key, and they
 * report progress by calling updateStatus on that same NodeConfiguration. Most flows share
 * startServer and stopServer, which run the node's LinuxActionHandler script, and setCrontabJob
 * and removeCrontabJob, which keep a start-at-reboot crontab entry in step with whether the node
 * should be running.
 */
package com.zoho.za.dae.escluster.nodehandler;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.manageengine.ads.fw.agent.installation.LinuxHandler;
import com.manageengine.ads.fw.agent.installation.ProcessResponse;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Linux implementation of BaseESOSHandler; it holds no instance state, so every call works only
 * from the NodeConfiguration it is given.
 */
public class LinuxESHandler implements BaseESOSHandler {

	/**
	 * Shared class logger; the crontab and start/stop helpers log their failures here instead of
	 * failing the caller.
	 */
	public static Logger logger = Logger.getLogger(LinuxESHandler.class.getName());

	/**
	 * Order matters here. The config file and the crontab file are built first, and the crontab
	 * file is written into the local copy source's bin folder, so copyESFolder carries it to the
	 * remote host. The JRE is copied only when checkProductJRECompatibility has set requireJre.
	 * The node is started only after every copy succeeds. A failure while writing or installing
	 * the crontab is logged and does not stop the install.
	 */
	@Override
	public JSONObject addNode(NodeConfiguration prop) throws Exception {

		boolean isConfigFileBuilt = ESClusterUtil.createESConfigFile(prop);
		if (!isConfigFileBuilt) {
			prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
			return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
		}
		try {
			buildCrontabSettingFile(prop);
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Failed to create the crontab file");
		}
		// copyESFolder has already set a specific status (access denied or copy error) on failure,
		// so only the response is built here.
		boolean eSfolderCopied = copyESFolder(prop);
		if (!eSfolderCopied) {
			return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYINGFILES));
		}
		boolean configFileCopied = copyConfigFile(prop);
		if (!configFileCopied) {
			prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
			return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
		}
		if (prop.getRequireJre()) {
			boolean jreFolderCopied = copyJreFolder(prop);
			if (!jreFolderCopied) {
				prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JREFILES));
				return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JREFILES));
			}
		}

		// startServer sets its own failure status, such as invalid JAVA_HOME, so no updateStatus
		// call is made here.
		boolean serviceStarted = startServer(prop);
		if (!serviceStarted) {
			return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE));
		}

		try {
			setCrontabJob(prop);
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Failed to set the crontab setting ");
		}
		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");

		UpdateDynamicSettings.updateDataSharing(true);
		return ESClusterUtil.responseBuilder("Success", "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
	}

	/**
	 * Applies a rebuilt config to a running node by stopping it, overwriting ES/config and
	 * starting it again. The stop result is ignored, so a node that was already stopped still gets
	 * the new config.
	 */
	@Override
	public JSONObject updateStaticSettings(NodeConfiguration prop) throws JSONException {

		if (!ESClusterUtil.createESConfigFile(prop)) {
			return ESClusterUtil.responseBuilder("Failed",ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
		}
		stopServer(prop);
		if (!copyConfigFile(prop)) {
			return ESClusterUtil.responseBuilder("Failed",ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
		}
		if (!startServer(prop)) {
			return ESClusterUtil.responseBuilder("Failed",ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE));
		}
		return ESClusterUtil.responseBuilder("Success");
	}

	/**
	 * If the first start fails, the node is stopped and started once more. The restart-failure
	 * status is set only when the second attempt also fails. The crontab entry is installed on
	 * either successful path.
	 */
	@Override
	public JSONObject startServerFun(NodeConfiguration prop) {

		if (!startServer(prop)) {
			stopServer(prop);
			if (!startServer(prop)) {
				prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));

				return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
			}
		} else {
			prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
		}
		try {
			setCrontabJob(prop);
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Failed to set the crontab setting ");
		}

		return ESClusterUtil.responseBuilder("Success");
	}

	/**
	 * Compares the last two characters of the local os.arch with the remote "getconf LONG_BIT"
	 * result. For example, "amd64" becomes "64bit" and a remote "64" becomes "64bit", which match.
	 * A 32bit local with a 64bit remote is also accepted. On success it sets requireJre, which
	 * makes addNode copy the bundled JRE.
	 */
	@Override
	public boolean checkProductJRECompatibility(NodeConfiguration prop) {

		String architecture = System.getProperty("os.arch");
		architecture = architecture.substring(architecture.length() - 2, architecture.length()) + "bit";
		String os = System.getProperty("os.name", "Windows");
		// getArchitecture returns "" when the remote command throws, and "" never equals a value
		// ending in "bit", so the check then fails.
		String remoteMachineArch = getArchitecture(prop);

		if (os.contains("Linux")
				&& (architecture.equalsIgnoreCase(getArchitecture(prop)) || (architecture.equalsIgnoreCase("32bit") && remoteMachineArch.equalsIgnoreCase("64bit")))) {

			prop.setRequireJre(true);
			return true;

		} else {
			prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.JRE_NOTCOMPATIBLE));

			return false;
		}

	}

	/**
	 * The probe runs in three steps. It creates the ES folder under the directory; a permission
	 * error or an existing folder fails at once. It then removes that probe folder. Last, it walks
	 * every level of the path down to a "test" folder.
	 */
	@Override
	public JSONObject checkFolderPermission(NodeConfiguration prop) {

		ProcessResponse response = null;
		String destination = "";

		try {
			destination = prop.getDirectory()+ "ES";

			response = LinuxHandler.executeCommand(prop.gethostName(), prop.getUserName(), prop.getPassword(), "mkdir " + shellQuote(destination));

		} catch (Exception e) {
			e.printStackTrace();
			return ESClusterUtil.responseBuilder("Failed", "ads.admin.serchenginemgmt.display.failed.connectionRefused");
		}

		// Both streams are searched because the message may arrive on either one, depending on how
		// the remote shell reports it.
		if (response.getErrorstream().contains("Permission denied") || response.getOutputstream().contains("Permission denied")) {
			logger.log(Level.SEVERE, "Access denied for the user");
			return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ACCESSDENIEDFORDIR));
		}
		if(response.getErrorstream().contains("File exists")) {
			return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FILES_PRESENT_ALREADY));
		}

		try {
			destination = prop.getDirectory()+ "ES";

			response = LinuxHandler.executeCommand(prop.gethostName(), prop.getUserName(), prop.getPassword(), "rm -rf  " + shellQuote(destination));

		} catch (Exception e) {
			e.printStackTrace();
			return ESClusterUtil.responseBuilder("Failed", "ads.admin.serchenginemgmt.display.failed.connectionRefused");
		}


		// Create each level of the path down to a "test" folder to check the user can write there
		String path = prop.getDirectory()+ "/test";
		// For directory "/opt/data" the path "/opt/data/test" splits into "", "opt", "data",
		// "test". The empty first part only turns destination into "/", then mkdir runs on "/opt",
		// "/opt/data" and "/opt/data/test". Levels that already exist are accepted; any other
		// non-zero exit fails as an invalid directory.
		String[] folders = path.split("/");
		destination = "";
		for (String folder : folders) {
			destination = destination + folder;
			if (destination.equalsIgnoreCase("")) {
				destination = destination + "/";
				continue;
			} else {
				try {
					response = LinuxHandler.executeCommand(prop.gethostName(), prop.getUserName(), prop.getPassword(),
							"mkdir " + shellQuote(destination));
				} catch (Exception e) {
					e.printStackTrace();
					return ESClusterUtil.responseBuilder("Failed",
							"ads.admin.serchenginemgmt.display.failed.connectionRefused");
				}
				if (response.getErrorstream().contains("Permission denied") || response.getOutputstream().contains("Permission denied")) {
					logger.log(Level.SEVERE, "Access denied for the user");
					return ESClusterUtil.responseBuilder("Failed",
							ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ACCESSDENIEDFORDIR));
				} else if ((response.getProcessStatus() != 0) && !response.getErrorstream().contains("File exists")) {
					return ESClusterUtil.responseBuilder("Failed",
							ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DISPLAY_INVALID_DIR));
				}

				destination = destination + "/";
				continue;
			}
		}

		return ESClusterUtil.responseBuilder("Success");

	}

	/**
	 * Pings this server's host name once from the remote node. It succeeds only when the reply
	 * shows ", 0% packet loss" and contains the address stored under node.local.ip in the DAE
	 * properties. This checks that the remote node resolves this host to the address ES is bound
	 * to.
	 */
	@Override
	public JSONObject checkIPconfig(NodeConfiguration prop) {

		String command = "ping " + ESClusterUtil.getlocalHostName() + " -c 1";
		String ipUsedforElasticsearch = PropertiesHandler.getPropertyValue(DAEUtils.daePropertiesFilePath, "node.local.ip");
		ProcessResponse response = null;

		try {
			response = LinuxHandler.executeCommand(prop.gethostName(), prop.getUserName(), prop.getPassword(), command);
		} catch (Exception e) {
			e.printStackTrace();

			return ESClusterUtil.responseBuilder("Failed", "ads.admin.serchenginemgmt.display.failed.connectionRefused");
		}

		if (response.getOutputstream().contains(", 0% packet loss")|| response.getErrorstream().contains(", 0% packet loss")) {

			if (!(response.getOutputstream().contains(ipUsedforElasticsearch) || response.getErrorstream().contains(ipUsedforElasticsearch))
					|| (response.getOutputstream().contains("Destination host unreachable")&& response.getErrorstream().contains("Destination host unreachable"))) {

				// Local host name resolved to a different address, or the destination host is unreachable

				return ESClusterUtil.responseBuilder("Failed","ads.admin.serchenginemgmt.display.failed.destination_not_looking_for_correct_ip_retry");

			} 

		} else {
			return ESClusterUtil.responseBuilder("Failed","ads.admin.serchenginemgmt.display.failed.destination_not_looking_for_correct_ip_retry");
		}

		return ESClusterUtil.responseBuilder("Success");

	}

	/**
	 * Used to bring back a node whose files are already in place: start, reinstall the crontab
	 * entry, then switch data sharing back on. Nothing is copied.
	 */
	@Override
	public JSONObject revert(NodeConfiguration prop) {

		boolean serviceStarted = startServer(prop);
		if (!serviceStarted) {
			return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE));
		}
		try {
			setCrontabJob(prop);

		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Failed to set the crontab setting ");
		}
		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
		
		UpdateDynamicSettings.updateDataSharing(true);
		return ESClusterUtil.responseBuilder("Success", "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
	}

	/**
	 * Returns the trimmed output of getconf plus "bit", so "64\n" gives "64bit". It returns ""
	 * when the command cannot be run.
	 */
	public static String getArchitecture(NodeConfiguration prop) {
		ProcessResponse response = null;

		try {
			response = LinuxHandler.executeCommand(prop.gethostName(), prop.getUserName(), prop.getPassword(), " getconf LONG_BIT");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		String result = response.getOutputstream();

		String architecture = result.trim() + "bit";
		return architecture;
	}

	/**
	 * Stops the node, removes its files, then its database record, then its crontab entry. Last,
	 * it drops the node name from the routing exclusion list and reapplies the allocation exclude
	 * setting. The stop result is ignored so that a node already down can still be deleted.
	 */
	@Override
	public JSONObject deleteNode(NodeConfiguration prop) throws Exception {
		stopServer(prop);
		boolean isNodeDeleted = deleteNodeLinux(prop);
		if (!isNodeDeleted) {
			prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DELETING_NODE));
			return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DELETING_NODE));
		}
		boolean isNodeDeletedFromDB = prop.deleteFromDatabase();
		if (!isNodeDeletedFromDB) {
			prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DELETE_DATABASE));
			return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DELETE_DATABASE));
		}
		
		try {
			removeCrontabJob(prop);
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Failed to remove the crontab setting ");
		}

		UpdateDynamicSettings.removeNodeTobeExcluded(prop.getNodeName());
		UpdateDynamicSettings.applyRoutingAllocationExcludeSetting();
		
		return ESClusterUtil.responseBuilder("Success");
	}

	/**
	 * Removes the ES and test folders under the directory. It returns false only if a command
	 * throws; a non-zero exit from the second rm is logged and still counts as success.
	 */
	private Boolean deleteNodeLinux(NodeConfiguration prop) {

		String command = "rm -rf " + shellQuote(prop.getDirectory()) + "/ES";
		ProcessResponse response = null;
		try {
			LinuxHandler.executeCommand(prop.gethostName(), prop.getUserName(), prop.getPassword(), command);
			command = "rm -rf " + shellQuote(prop.getDirectory()) + "/test";
			response = LinuxHandler.executeCommand(prop.gethostName(), prop.getUserName(), prop.getPassword(), command);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if (response.getProcessStatus() != 0) {
			logger.log(Level.SEVERE, "Delete Failed ");
		}
		return true;
	}

	/**
	 * The ES folder from the local copy source goes to the node directory, with a name list passed
	 * as the last argument. The exception message picks the status: access denied when it mentions
	 * "Permission denied", a generic copy error otherwise.
	 */
	private Boolean copyESFolder(NodeConfiguration prop) throws SftpException, JSchException, IOException {
		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_copyingesfolder");
		try {
			return LinuxHandler.copyToRemoteHost(prop.gethostName(), prop.getUserName(), prop.getPassword(), prop.getLinuxCopySource(), prop.getDirectory(),new String[]{"data","cachedRecord",".bat","logs"});
		} catch(Exception e) {

			if (e.getMessage().contains("Permission denied") ) {
				prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ACCESSDENIEDFORDIR));

			} else {
				prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYINGFILES));
			}
			return false;
		}
	}

	/**
	 * The bundled JRE goes into ES/jre, which javaCompatibilityCheck points the start script at as
	 * $ES_HOME/../jre when the remote java is not usable.
	 */
	private Boolean copyJreFolder(NodeConfiguration prop) throws JSchException, SftpException, IOException {

		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_copyingjavafolder");
		try {
			return LinuxHandler.copyToRemoteHost(prop.gethostName(), prop.getUserName(), prop.getPassword(), ESConstants.JRESOURCE, prop.getDirectory() + "/ES" + "/jre");
		} catch(Exception e) {
			return false;
		}

	}

	/**
	 * Exceptions are mapped to false, so callers set the status themselves.
	 */
	private Boolean copyConfigFile(NodeConfiguration prop) {

		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_copyingconfigfile");

		try {
			return  LinuxHandler.copyToRemoteHost(prop.gethostName(), prop.getUserName(), prop.getPassword(), prop.getConfigFilePath(), prop.getDirectory() + "/ES/config");
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * Copies the JVM options file produced by ESClusterUtil.createJVMOptionFile into ES/config. It
	 * is used by updateJVMOptions only.
	 */
	private Boolean copyJVMConfigFile(NodeConfiguration prop) throws JSchException, SftpException, IOException {

		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_copyingjvmconfigfile");

		try {
			return  LinuxHandler.copyToRemoteHost(prop.gethostName(), prop.getUserName(), prop.getPassword(), ESConstants.TEMPJVMOPTIONFILE, prop.getDirectory() + "/ES/config");
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * Success is decided by the word "Success" in either output stream of LinuxActionHandler
	 * start. The java-not-found message is mapped to the invalid JAVA_HOME status. Any other
	 * output, or an exception, sets the generic start error. All failures return false rather than
	 * throw.
	 */
	public Boolean startServer(NodeConfiguration prop) {
		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_startingesservice");
		ProcessResponse response = null;
		try {
			response = LinuxServer("start", prop);
			logger.fine(response.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return false;

		}
		if (!response.getOutputstream().toString().contains("Success") && !response.getErrorstream().toString().contains("Success")) {

			if (response.getErrorstream().toString()
					.contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME")
					|| response.getOutputstream().toString()
					.contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME")) {

				prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INVALID_JAVAHOME));
				return false;
			}else {
				prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE));
				return false;
			}
		}

		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
		return true;
	}

	/**
	 * Mirrors startServer for "stop". It does not set a success status, which leaves that to
	 * callers such as stopServerFun.
	 */
	public Boolean stopServer(NodeConfiguration prop) {
		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_stopingesservice");
		ProcessResponse response = null;
		try {

			response = LinuxServer("stop", prop);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if (!response.getOutputstream().toString().contains("Success") && !response.getErrorstream().toString().contains("Success")) {
			
			if (response.getErrorstream().toString().contains(
							"Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME")
					|| response.getOutputstream().toString().contains(
							"Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME")) {
				prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE_INVALID_JAVAHOME));
				return false;
			}else {
				prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE));
				return false;
			}
		}
		return true;
	}

	/**
	 * The crontab entry is removed only after a successful stop, so a node that keeps running also
	 * keeps its reboot entry.
	 */
	@Override
	public JSONObject stopServerFun(NodeConfiguration prop) {
		if (!stopServer(prop)) {
			return ESClusterUtil.responseBuilder("Failed", "ads.admin.serchenginemgmt.display.loading_stopingesservice");
		}
		
		try {
			removeCrontabJob(prop);
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Failed to remove the crontab setting ");
		}
		
		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetostop");


		return ESClusterUtil.responseBuilder("Success");
	}

	/**
	 * Runs "java -version" remotely and reads the error stream, where the version banner appears.
	 * It throws the connection-refused key if the command cannot run, and the authentication key
	 * on "Auth fail". Its result also rewrites the local ES start script before files are copied:
	 * the remote java from PATH when compatible, the bundled JRE otherwise.
	 */
	@Override
	public boolean javaCompatibilityCheck(NodeConfiguration prop) throws Exception {

		ProcessResponse response = null;
		try {

			response = LinuxHandler.executeCommand(prop.gethostName(), prop.getUserName(), prop.getPassword(), "java -version");
		}
		catch(Exception e)
		{
			throw new Exception("ads.admin.serchenginemgmt.display.failed.connectionRefused");
		}
		String javaResult = response.getErrorstream();
		if(javaResult.contains("Auth fail")) {
			throw new Exception(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.AUTHENTICATION_FAILED));
		}
		try {
			// Takes the three characters after 'version "' and drops the dots, e.g. "1.8" -> 18
			String version = javaResult.substring(javaResult.indexOf("version") + 9, javaResult.indexOf("version") + 12).replace(".", "");
			// Compatibility needs a found "version", a number of at least 18 from the
			// three-character slice, and a "Server VM" banner. Any parse failure drops to the
			// catch below, which also selects the bundled JRE.
			if (javaResult.indexOf("version") != -1 && Integer.parseInt(version.trim()) >= 18  && javaResult.contains("Server VM")) {
				logger.log(Level.SEVERE, "Java version =" + version + " Compatible");
				ESClusterUtil.editElasticsearchScriptFile("`which java`/../../","Linux");
				return true;
			} else {
				logger.log(Level.SEVERE, "Java version Incompatible");
				ESClusterUtil.editElasticsearchScriptFile("$ES_HOME/../jre","Linux");
				return false;
			}
		} catch (Exception e) {
			ESClusterUtil.editElasticsearchScriptFile("$ES_HOME/../jre","Linux");
			return false;
		}

	}

	/**
	 * Cleans up a failed install before trying again. The stop and file deletion run between
	 * setUpdateStatus(false) and setUpdateStatus(true), and their failures are ignored. It then
	 * repeats validation through ElasticUtils.validateProperties and a full addNode, so the retry
	 * follows the same order as a first install.
	 */
	@Override
	public JSONObject retryInstallation(NodeConfiguration prop) throws Exception {

		prop.setUpdateStatus(false);
		prop.updateStatus("ads.admin.serchenginemgmt.display.loading_retrying_installation");
		try{
			stopServer(prop);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			deleteNodeLinux(prop);
		}catch(Exception e){
			e.printStackTrace();
		}


		prop.setUpdateStatus(true);
		JSONObject validateProperties =  ElasticUtils.validateProperties(prop,this);
		if(!validateProperties.getString("Status").equalsIgnoreCase("Success")){
			prop.updateStatus(validateProperties.getString("Message"));
			return validateProperties;
		}
		return addNode(prop); 

	}

	@Override
	public JSONObject updateJVMOptions(NodeConfiguration prop,JSONObject options) throws Exception {
		// HEAPSIZE falls back to "700m" when the options object lacks it. The value is passed
		// as-is to createJVMOptionFile.
		String heapsize = options.optString("HEAPSIZE","700m");
		if (!ESClusterUtil.createJVMOptionFile(heapsize)) {
			return ESClusterUtil.responseBuilder("Failed",ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_JVMCONGIGFILE));
		}
		stopServer(prop);
		if (!copyJVMConfigFile(prop)) {
			return ESClusterUtil.responseBuilder("Failed",ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JVMCONFIGFILES));
		}
		if (!startServer(prop)) {
			return ESClusterUtil.responseBuilder("Failed",ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE));
		}
		return ESClusterUtil.responseBuilder("Success");

	}

	/**
	 * Runs "hostname" as a cheap login test. An exception whose message is exactly "Auth fail"
	 * (case-insensitive) gives the authentication error; any other exception gives connection
	 * refused. A non-zero exit gives failed-to-access.
	 */
	@Override
	public JSONObject verifyCredentials(NodeConfiguration prop) {

		ProcessResponse response = null;
		try {
			response = LinuxHandler.executeCommand(prop.gethostName(), prop.getUserName(), prop.getPassword(), "hostname");

		}catch(Exception e) {			
			if (e.getLocalizedMessage().equalsIgnoreCase("Auth fail")) {
				return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.AUTHENTICATION_FAILED));
			}

			return ESClusterUtil.responseBuilder("Failed", "ads.admin.serchenginemgmt.display.failed.connectionRefused");
		}
		if (response.getProcessStatus() != 0 ) {
			return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_TO_ACCESS));
		}
		return ESClusterUtil.responseBuilder("Success");

	}

	/**
	 * Any action other than "start", case-insensitive, is treated as "stop". The three scripts are
	 * made executable before each run because the copied files may not carry execute permission.
	 * The returned ProcessResponse is read by startServer and stopServer.
	 */
	private ProcessResponse LinuxServer(String action, NodeConfiguration prop) throws Exception {
		String param;
		if (action.equalsIgnoreCase("Start")) {
			param = "start";
		} else {
			param = "stop";
		}
		int status = -1;
		String[] filesForChmod = new String[] { prop.getDirectory() + "ES/bin/LinuxActionHandler", prop.getDirectory() + "ES/bin/elasticsearch", prop.getDirectory() + "ES/bin/LinuxActionHandlerHelper" };

		LinuxHandler.setCHMOD(prop.gethostName(), prop.getUserName(), prop.getPassword(), filesForChmod);

		return LinuxHandler.executeCommand(prop.gethostName(), prop.getUserName(), prop.getPassword(),
				shellQuote(prop.getDirectory() + "ES/bin/./LinuxActionHandler") + " " + param);
	}

	/**
	 * Wraps a value in single quotes for the remote shell and rewrites each embedded quote as
	 * close-quote, a double-quoted quote, then reopen. For example, /opt/it's becomes
	 * '/opt/it'"'"'s'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\"'\"'") + "'";
	}
	
	/**
	 * Lists the user's crontab, drops every line containing "LinuxActionHandler start", appends
	 * the remote LinuxCrontabconfig.txt and installs the result. Repeated calls therefore leave
	 * one entry instead of piling them up. The 2>/dev/null hides the message crontab -l prints for
	 * a user without a crontab. Failures are only printed.
	 */
	private void setCrontabJob(NodeConfiguration prop) {
		String command = "(crontab -u " + shellQuote(prop.getUserName()) + " -l 2>/dev/null | grep -v 'LinuxActionHandler start'; cat " + shellQuote(prop.getDirectory())
				+ "/ES/bin/LinuxCrontabconfig.txt) | crontab -u " + shellQuote(prop.getUserName()) + " -";
		try {
			LinuxHandler.executeCommand(prop.gethostName(), prop.getUserName(), prop.getPassword(), command);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Same filter as setCrontabJob without the append, so every matching entry is removed and all
	 * other crontab lines are kept.
	 */
	private void removeCrontabJob(NodeConfiguration prop) {
		String command ="crontab -u " + shellQuote(prop.getUserName()) + " -l | grep -v 'LinuxActionHandler start' | crontab -u "+ shellQuote(prop.getUserName()) + " - ";
		
		try {
			LinuxHandler.executeCommand(prop.gethostName(), prop.getUserName(), prop.getPassword(), command);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

    private Boolean buildCrontabSettingFile(NodeConfiguration prop) {


        try {
            PrintWriter writer = new PrintWriter(prop.getLinuxCopySource()
                    + File.separator + "bin" + File.separator
                    + "LinuxCrontabconfig.txt", "UTF-8");
            writer.println("@reboot sleep 60; " + shellQuote(prop.getDirectory()) + "/ES/bin/LinuxActionHandler start");
            writer.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, " buildCrontabSettingFile failed Exception " + e.getMessage());
            return false;
        }
    }

	
	/**
	 * Applies the changes reported by getChangedProperties against the stored record, in a fixed
	 * order: credentials, then directory, then TCP port. Credentials are verified and saved first
	 * so the later remote commands run as the new user. Each stage returns at its first failure,
	 * so earlier stages stay applied.
	 */
	@Override
	public JSONObject editConfiguration(NodeConfiguration newProp) throws JSONException, SftpException, IOException {

		NodeConfiguration oldProp = NodeConfiguration.getNodeProperties(newProp.gethostName());
		JSONObject changedprop = newProp.getChangedProperties(oldProp);


		if(changedprop.getBoolean("credentialsChanged")) {
			logger.log(Level.INFO,"credentialsChanged for "+oldProp.gethostName());
			JSONObject status = verifyCredentials(newProp);
			if(!status.get("Status").toString().equalsIgnoreCase("Success")) {
				return status;
			}
			status = newProp.updateCredentialsInDB();
			if(!status.get("Status").toString().equalsIgnoreCase("Success")) {
				return status;
			}
		}
		if(changedprop.getBoolean("destinationChanged")) {
			try {
				logger.log(Level.INFO,"destinationChanged for "+oldProp.gethostName());
				// Shards are flushed and the local LogIndexer stopped before the node moves. The
				// finally block below restarts LogIndexer on every exit from this branch.
				Elasticsearch.flushShards();
				LogIndexer.destroy();

				// oldProp still holds the stored credentials, and they may no longer work, so it
				// takes the new ones before it is used to stop, copy or restart the old node.
				if(changedprop.getBoolean("credentialsChanged")) {
					oldProp.setUserName(newProp.getUserName());
					oldProp.setPassword(newProp.getPassword());
				}

				// With -a, cp keeps permissions and timestamps. The trailing slash on the source
				// copies the old ES folder's contents into the new ES folder.
				String command = "cp -ar "
						+ shellQuote(oldProp.getDirectory()+"/ES"+"/")
						+ " "
						+ shellQuote(newProp.getDirectory()+"/ES");

				// The old node is stopped before the copy so its files are not changing mid-copy.
				// Each failure path below restarts it through startServerFun.
				stopServerFun(oldProp);
				ProcessResponse response = null;
				
				try {
					response =	LinuxHandler.executeCommand(oldProp.gethostName(), oldProp.getUserName(), oldProp.getPassword(),
							command);
				} catch (Exception e) {
					e.printStackTrace();
					startServerFun(oldProp);
					return ESClusterUtil.responseBuilder("Failed", "ads.admin.serchenginemgmt.display.failed.connectionRefused");
				}
				if (response.getProcessStatus() != 0) {
					logger.log(Level.INFO,"destinationChanged Failed ");
					startServerFun(oldProp);
					return ESClusterUtil.responseBuilder("Failed",ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_CHANGING_DIR));
				}
				if (!ESClusterUtil.createESConfigFile(newProp)) {
					startServerFun(oldProp);
					return ESClusterUtil.responseBuilder("Failed",ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
				}
				if (!copyConfigFile(newProp)) {
					startServerFun(oldProp);
					return ESClusterUtil.responseBuilder("Failed",ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
				}
				
				// The crontab file is rebuilt because its @reboot line embeds the directory, and
				// it is copied over the one carried from the old location. A copy failure is only
				// printed.
				buildCrontabSettingFile(newProp);
				try {
					LinuxHandler.copyToRemoteHost(newProp.gethostName(), newProp.getUserName(), newProp.getPassword(), newProp.getLinuxCopySource()
							+ File.separator + "bin" + File.separator
							+ "LinuxCrontabconfig.txt", newProp.getDirectory() + "ES/bin/");
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Fall back to the old location if the node cannot be started from the new one
				if(!startServerFun(newProp).get("Status").toString().equalsIgnoreCase("Success")) {
					startServerFun(oldProp);
					deleteNodeLinux(newProp);
					logger.log(Level.INFO,"destinationChanged Failed. Couldn't start ES from new location");
					return ESClusterUtil.responseBuilder("Failed",ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_CHANGING_DIR));
				}

				// The old files are removed, and the new directory saved, only after the node has
				// started from the new location.
				deleteNodeLinux(oldProp);

				newProp.updateDB("DIRECTORY",newProp.getDirectory());

			}catch(Exception e) {
				e.printStackTrace();
				return ESClusterUtil.responseBuilder("Failed",ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_CHANGING_DIR));
			}
			finally {
				LogIndexer.init();
			}
		}
		// checkTCPport returns the port that will be used, which may differ from the one asked
		// for, so the returned Port is written back before updateStaticSettings rebuilds the
		// config and restarts the node. The database is updated only after a successful restart.
		if(changedprop.getBoolean("tcpPortChanged")){

			logger.log(Level.INFO,"tcpPortChanged for "+oldProp.gethostName());
			newProp.updateStatus("ads.admin.serchenginemgmt.display.loading_changingport");
			JSONObject resp = newProp.checkTCPport();
			if(!resp.get("Status").toString().equalsIgnoreCase("Success")) {
				return ESClusterUtil.responseBuilder("Failed",resp.get("Message").toString());
			}

			newProp.setTcpPort(resp.get("Port").toString());
			JSONObject status = updateStaticSettings(newProp);
			if(!status.get("Status").toString().equalsIgnoreCase("Success")){
				return status;
			}

			newProp.updateDB("TCP_PORT",newProp.getTcpPort());
		}


		return ESClusterUtil.responseBuilder("Success");
	}

}
