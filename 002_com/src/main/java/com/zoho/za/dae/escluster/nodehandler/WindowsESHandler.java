/*
 * Installs, moves, reconfigures, starts, stops and removes an Elasticsearch node on a remote
 * Windows host. Every remote step goes through executeRemoteCommand or WindowsHandler and gets
 * back a ProcessResponse. Success is mostly judged by looking for marker text in the output, and
 * rarely by exit status. The public operations (addNode, editConfiguration, deleteNode,
 * startServerFun, stopServerFun, revert, retryInstallation) chain private steps in a fixed order:
 * build the config locally, copy folders, install the service through a batch script, set its
 * start mode, then start it. Each step reports progress through prop.updateStatus, and results
 * come back as responseBuilder JSON with "Status" and "Message" keys.
 */
package com.zoho.za.dae.escluster.nodehandler;

import com.manageengine.ads.fw.agent.installation.ProcessResponse;
import com.manageengine.ads.fw.agent.installation.WindowsHandler;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles nodes for Windows hosts under BaseESOSHandler. It keeps no instance state, so every
 * method works only from the NodeConfiguration it is given and from the remote host's replies.
 */
public class WindowsESHandler implements BaseESOSHandler {

    /**
     * Shared by every instance and by the static helpers, so all remote command output is logged
     * under one name.
     */
    public static Logger logger = Logger.getLogger(WindowsESHandler.class.getName());

    public WindowsESHandler() {
    }

    /**
     * Full install sequence: build the config, copy the ES folder, copy the config, copy the JRE
     * if needed, install the service, set autostart, then start. Each failing step stops the
     * sequence with a "Failed" response, except autostart, which is only logged. Any exception
     * along the way is caught and returned as "Failed" with its message, so callers never see it
     * thrown.
     */
    @Override
    public JSONObject addNode(NodeConfiguration prop) throws Exception {
        try {
            // The config is built locally first, so nothing is copied to the remote host if it
            // cannot be produced.
            boolean configFileBuilt = ESClusterUtil.createESConfigFile(prop);
            if (!configFileBuilt) {
                prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
            }

            // The raw response is kept so its error text can pick a more specific status. That
            // text is the error stream of the copy command.
            ProcessResponse copyResponse = copyESFolder(prop);
            if (copyResponse.getProcessStatus() != 0) {
                logger.severe("Copying Files Failed " + copyResponse.toString());
                // The status shows the specific cause: an unreachable or invalid directory, low
                // disk space, or a general copy error. The returned response always carries the
                // general copy error.
                if (copyResponse.getErrorstream().contains("System error 53 has occurred")) {
                    prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYINGFILES_INVALID_DIR));
                } else if (copyResponse.getErrorstream().contains("Insufficient disk space")) {
                    prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.INSUFFICIENTSPACE));
                } else {
                    prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYINGFILES));
                }
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYINGFILES));
            }

            boolean configFileCopied = copyConfigFile(prop);
            if (!configFileCopied) {
                prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
            }

            // requireJre is set to true by checkProductJRECompatibility when the architectures
            // fit. The JRE is then copied into the node's ES\jre folder.
            if (prop.getRequireJre()) {
                boolean jreFolderCopied = copyJreFolder(prop);
                if (!jreFolderCopied) {
                    prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JREFILES));
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JREFILES));
                }
            }

            // installSevice already records its own failure status. On failure, the service is
            // queried. If it already exists as STOPPED or RUNNING, it is removed and installed
            // once more. Any other state, such as START_PENDING or not installed, fails at once.
            boolean serviceInstalled = installSevice(prop);
            if (!serviceInstalled) {
                JSONObject serviceStatus = checkServiceStatus(prop);
                if (serviceStatus.getString("Status").equalsIgnoreCase("Success")) {
                    if (serviceStatus.getString("Message").equals("STOPPED") || serviceStatus.getString("Message").equals("RUNNING")) {
                        uninstallService(prop);
                        serviceInstalled = installSevice(prop);
                        if (!serviceInstalled) {
                            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                        }
                    } else {
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                    }
                } else {
                    // Reached when the service query itself fails, so the install error status is
                    // set here explicitly.
                    prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                }
            }

            // A service that is not set to start automatically can still be started now, so this
            // does not abort the install.
            boolean serviceAutoStarted = autoStartService(prop);
            if (!serviceAutoStarted) {
                logger.log(Level.INFO, "AutoStart elasticsearch service setting failed to set.");
            }

            // When a start fails, the service state decides the outcome. START_PENDING counts as
            // success, because the node is still coming up. A failed query fails with the restart
            // error. In any other state, handleException runs Elasticsearch directly to capture a
            // clearer cause.
            boolean serviceStarted = startServer(prop);
            if (!serviceStarted) {
                JSONObject serviceStatus = checkServiceStatus(prop);
                if (serviceStatus.getString("Status").equalsIgnoreCase("Success")) {
                    if (serviceStatus.getString("Message").equals("START_PENDING")) {
                        prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
                        return ESClusterUtil.responseBuilder("Success", "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
                    }
                } else {
                    prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
                }

                // handleException returns "Failed" on every path. Its message, such as the
                // insufficient-heap code, becomes both the status and the response message.
                JSONObject resp = handleException(prop);
                if (!resp.getString("Status").equalsIgnoreCase("Success")) {
                    prop.updateStatus(resp.getString("Message"));
                    return ESClusterUtil.responseBuilder("Failed", resp.getString("Message"));
                } else {
                    prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
                }
            }

            // Data sharing is switched on only after the service reports a successful start.
            prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
            UpdateDynamicSettings.updateDataSharing(true);
            return ESClusterUtil.responseBuilder("Success", "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
        } catch (Exception e) {
            e.printStackTrace();
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }
    }

    /**
     * Compares the local JVM's architecture with the remote OS. The local label is the last two
     * characters of os.arch plus "bit", so "amd64" becomes "64bit". The check passes only when the
     * local OS is Windows and the labels are equal, or when local is "32bit" and remote is
     * "64bit". On pass, requireJre is set so addNode copies the bundled JRE. Any exception from
     * the remote query gives false with no status update.
     */
    @Override
    public boolean checkProductJRECompatibility(NodeConfiguration prop) {
        String architecture = System.getProperty("os.arch");
        architecture = architecture.substring(architecture.length() - 2, architecture.length()) + "bit";
        try {
            String remoteMachineArch = getArchitecture(prop);
            if (DAEUtils.getIsWindows() && (architecture.equalsIgnoreCase(getArchitecture(prop)) || (architecture.equalsIgnoreCase("32bit") && remoteMachineArch.equalsIgnoreCase("64bit")))) {
                prop.setRequireJre(true);
                return true;
            } else {
                prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.JRE_NOTCOMPATIBLE));
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Probes the target directory with three remote commands. First it runs "cd" into <dir>ES: a
     * "path not found" reply means there is no earlier install, while return code 0 means one is
     * present, which fails. Next it runs "mkdir <dir>test" to test write access; deleteNodeWin
     * removes that folder later. Finally it runs "cd" into <dir> itself, and the reply decides the
     * result: access denied, success, or an invalid directory. A path with spaces gets escaped
     * quotes in the first two commands and plain quotes in the third.
     */
    @Override
    public JSONObject checkFolderPermission(NodeConfiguration prop) {
        ProcessResponse response = null;
        try {
            response = executeRemoteCommand(prop.gethostName(),
                    prop.getUserName(), prop.getPassword(), "cd " + ((prop.getDirectory().contains(" ")) ? ("\\\"" + prop.getDirectory() + "ES" + "\\\"") : prop.getDirectory() + "ES"));
            if (response.getOutputstream().contains("The system cannot find the path specified")
                    || response.getErrorstream().contains("The system cannot find the path specified")) {
                logger.info("ES folder was not present");
            } else if (response.getOutputstream().contains("Remote command returned 0(0x0)")
                    || response.getErrorstream().contains("Remote command returned 0(0x0)")) {
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FILES_PRESENT_ALREADY));
            }
            response = executeRemoteCommand(prop.gethostName(),
                    prop.getUserName(), prop.getPassword(), "mkdir " + ((prop.getDirectory().contains(" ")) ? ("\\\"" + prop.getDirectory() + "test" + "\\\"") : prop.getDirectory() + "test"));
            if (response.getOutputstream().contains("Access is denied")
                    || response.getErrorstream().contains("Access is denied")) {
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ACCESSDENIEDFORDIR));
            }
            response = executeRemoteCommand(prop.gethostName(),
                    prop.getUserName(), prop.getPassword(), "cd " + ((prop.getDirectory().contains(" ")) ? ("\"" + prop.getDirectory() + "\"") : prop.getDirectory()));
        } catch (Exception e) {
            e.printStackTrace();
            return ESClusterUtil.responseBuilder("Failed", "ads.admin.serchenginemgmt.display.failed.connectionRefused");
        }

        if (response.getOutputstream().contains("Access is denied")
                || response.getErrorstream().contains("Access is denied")) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ACCESSDENIEDFORDIR));
        } else if (response.getOutputstream().contains("Remote command returned 0(0x0)")
                || response.getErrorstream().contains("Remote command returned 0(0x0)")) {
            return ESClusterUtil.responseBuilder("Success");
        } else {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DISPLAY_INVALID_DIR));
        }
    }

    /**
     * Reads the remote OS architecture through "wmic os get osarchitecture". Output such as
     * "OSArchitecture 64-bit" has "-bit" at index i. substring(i-2, i+4) gives "64-bit", and
     * removing "-" gives "64bit". If "-bit" is absent, indexOf returns -1, substring throws, and
     * the exception goes to the caller.
     */
    public static String getArchitecture(NodeConfiguration prop) throws Exception {
        ProcessResponse response = null;
        response = executeRemoteCommand(prop.gethostName(),
                prop.getUserName(), prop.getPassword(), "wmic" + " " + "os" + " " + "get" + " " + "osarchitecture");
        logger.log(Level.INFO, response.toString());

        response.getProcessStatus();
        String result = "";
        result = response.getOutputstream();
        String architecture = result.substring(result.indexOf("-bit") - 2, result.indexOf("-bit") + 4).replace("-", "");
        return architecture;
    }

    /**
     * Runs an empty "cmd /c" only to test the login. It passes only when the exit status is 0 and
     * the output contains the "Initiating Connection to Remote Service . . .  Ok" banner. A thrown
     * exception means a refused connection. Any other result means authentication failed.
     */
    @Override
    public JSONObject verifyCredentials(NodeConfiguration prop) {
        ProcessResponse response = null;
        try {
            response = executeRemoteCommand(prop.gethostName(),
                    prop.getUserName(), prop.getPassword(), " cmd /c ");
        } catch (Exception e) {
            return ESClusterUtil.responseBuilder("Failed", "ads.admin.serchenginemgmt.display.failed.connectionRefused");
        }
        logger.log(Level.INFO, response.toString());

        int status = response.getProcessStatus();
        String result = "";
        //Check Verify successfully Status           
        if (status == 0) {
            result = response.getOutputstream();
            if (!result.contains("Initiating Connection to Remote Service . . .  Ok")) {
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.AUTHENTICATION_FAILED));
            }
            return ESClusterUtil.responseBuilder("Success");
        }
        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.AUTHENTICATION_FAILED));
    }

    /**
     * Applies a changed config file, as editConfiguration does after a port change. Order: rebuild
     * locally, stop the service, copy the config, set autostart, start. The stop result is
     * ignored, so the copy goes ahead even if the service was not running.
     */
    @Override
    public JSONObject updateStaticSettings(NodeConfiguration prop) throws Exception {

        boolean configFileBuilt = ESClusterUtil.createESConfigFile(prop);
        if (!configFileBuilt) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
        }

        stopServer(prop);

        boolean configFileCopied = copyConfigFile(prop);
        if (!configFileCopied) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
        }

        boolean serviceAutoStarted = autoStartService(prop);
        if (!serviceAutoStarted) {
            logger.log(Level.SEVERE, "AutoStart elasticsearch service setting failed to set.");
        }

        boolean serviceStarted = startServer(prop);
        if (!serviceStarted) {
            // handleException's message goes only into the status. The response returned here
            // always carries the generic start error.
            JSONObject resp = handleException(prop);
            if (!resp.getString("Status").equalsIgnoreCase("Success")) {
                prop.updateStatus(resp.getString("Message"));
            }

            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE));
        }

        prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Starts an existing service, with one retry. After a failed start: START_PENDING is treated
     * as success; RUNNING leads to a stop before the retry; STOPPED or not installed retry
     * directly; a failed query returns the restart error. A second failure calls handleException
     * for diagnosis.
     */
    @Override
    public JSONObject startServerFun(NodeConfiguration prop) throws Exception {

        boolean serviceAutoStarted = autoStartService(prop);
        if (!serviceAutoStarted) {
            logger.log(Level.SEVERE, "AutoStart elasticsearch service setting failed to set.");
        }

        boolean serviceStarted = startServer(prop);

        if (!serviceStarted) {
            JSONObject serviceStatus = checkServiceStatus(prop);
            if (serviceStatus.getString("Status").equalsIgnoreCase("Success")) {
                if (serviceStatus.getString("Message").equals("START_PENDING")) {
                    prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
                    return ESClusterUtil.responseBuilder("Success", "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
                } else if (serviceStatus.getString("Message").equals("RUNNING")) {
                    stopServer(prop);
                }
            } else {
                prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
            }

            serviceStarted = startServer(prop);
            if (!serviceStarted) {
                JSONObject resp = handleException(prop);
                if (!resp.getString("Status").equalsIgnoreCase("Success")) {
                    prop.updateStatus(resp.getString("Message"));
                }

                // Set after handleException, so the restart error is the status left in place.
                prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
            }
        }

        prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Runs the "start" action of WindowsActionHandler.bat on the remote host. Success means only
     * that stdout contains "Success"; the exit status is read but not used. Exceptions are logged
     * and reported as false. The waiting-for-node status is set here too, so callers that only
     * check the boolean already show progress.
     */
    public Boolean startServer(NodeConfiguration prop) {
        try {
            prop.updateStatus("ads.admin.serchenginemgmt.display.loading_startingesservice");

            String commandToExec = getCommandtoExec(prop, "start");

            ProcessResponse response = executeRemoteCommand(prop.gethostName(),
                    prop.getUserName(), prop.getPassword(), commandToExec);
            logger.log(Level.INFO, response.toString());

            int status = response.getProcessStatus();
            String result = "";
            result = response.getOutputstream();
            if (!result.contains("Success")) {
                logger.log(Level.SEVERE, "starting Failed ");
                return false;
            } else {
                prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
                return true;
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while  starting server: ", ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Builds the batch-script command for one action word (start, stop, install or remove). The
     * directory is used as given with "ES" appended, so it is expected to end with a backslash.
     * For example, "C:\Program Files\" with "start" gives ""C:\Program
     * Files\ES\bin\WindowsActionHandler.bat"" start. The doubled quotes are added only when the
     * path contains a space.
     */
    private String getCommandtoExec(NodeConfiguration prop, String action) {
        String commandToExec = prop.getDirectory() + "ES\\bin\\WindowsActionHandler.bat";
        if (commandToExec.contains(" ")) {
            commandToExec = "\"\"" + commandToExec + "\"\"";
        }

        commandToExec += " " + action;
        return commandToExec;
    }

    /**
     * Stops the node and then sets the service's start mode to disabled, so it does not come back
     * after a reboot. Only the stop decides the result; a failure to disable is logged.
     */
    @Override
    public JSONObject stopServerFun(NodeConfiguration prop) throws Exception {
        boolean serviceStopped = stopServer(prop);
        if (!serviceStopped) {
            prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE));
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STOPING_SERVICE));
        }
        boolean removeAutoStartService = removeAutoStartService(prop);
        if (!removeAutoStartService) {
            logger.log(Level.SEVERE, "removing AutoStart elasticsearch service setting failed to set.");
        }
        prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetostop");
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Same pattern as startServer, with the "stop" action and a "Success" check on stdout.
     */
    public Boolean stopServer(NodeConfiguration prop) {
        try {
            prop.updateStatus("ads.admin.serchenginemgmt.display.loading_stopingesservice");

            String commandtoExec = getCommandtoExec(prop, "stop");

            ProcessResponse response = executeRemoteCommand(prop.gethostName(), prop.getUserName(), prop.getPassword(), commandtoExec);
            logger.log(Level.INFO, response.toString());

            int status = response.getProcessStatus();
            String result = "";
            result = response.getOutputstream();
            if (!result.contains("Success")) {
                logger.log(Level.SEVERE, "Stoping Failed ");
                return false;
            } else {
                return true;
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while  Stopping server: ", ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Stop and uninstall results are ignored, so deletion goes ahead even when the service was
     * never installed or was already stopped. Only removing the folders and the database row gate
     * success. The node name is then dropped from the exclusion list, and the routing allocation
     * exclude setting is applied again.
     */
    @Override
    public JSONObject deleteNode(NodeConfiguration prop) throws JSONException {
        boolean serviceStopped = stopServer(prop);
        boolean isNodeUninstaled = uninstallService(prop);
        boolean isNodeDeleted = deleteNodeWin(prop);
        if (!isNodeDeleted) {
            prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DELETING_NODE));
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DELETING_NODE));
        }

        boolean isNodeDeletedFromDB = prop.deleteFromDatabase();
        if (!isNodeDeletedFromDB) {
            prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DELETE_DATABASE));
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_DELETE_DATABASE));
        }
        UpdateDynamicSettings.removeNodeTobeExcluded(prop.getNodeName());
        UpdateDynamicSettings.applyRoutingAllocationExcludeSetting();
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Runs the "remove" action. Like the other script actions, success is only the "Success" text
     * in stdout; the exit status is just logged.
     */
    private Boolean uninstallService(NodeConfiguration prop) {
        try {
            String commandToExec = getCommandtoExec(prop, "remove");

            ProcessResponse response = executeRemoteCommand(prop.gethostName(),
                    prop.getUserName(), prop.getPassword(), commandToExec);
            logger.log(Level.INFO, response.toString());

            int status = response.getProcessStatus();
            String result = "";

            result = response.getOutputstream();
            logger.log(Level.SEVERE, "UnInstallService service   Status " + status);
            if (!result.contains("Success")) {
                logger.log(Level.SEVERE, "UnInstallService failed " + status);
                return false;
            } else {
                return true;
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while Uninstalling service: ", ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Removes the remote ES folder and the "test" folder that checkFolderPermission made. The last
     * character of the directory is dropped before "\ES" is added. Each backslash is then doubled
     * and a trailing pair appended. For example, "D:\data\" becomes "D:\data\ES" and then
     * "D:\\data\\ES\\". Paths with spaces get escaped quotes. Only the second call's result
     * counts: true only when it returns null.
     */
    private Boolean deleteNodeWin(NodeConfiguration prop) {
        try {

            String directory = prop.getDirectory().substring(0, prop.getDirectory().length() - 1) + "\\ES";

            directory = directory.toString().replace("\\", "\\\\") + "\\\\";
            if (directory.contains(" ")) {
                directory = "\\\"" + directory + "\\\"";
            }

            WindowsHandler.executeRemoteCommand(prop.gethostName(),
                    prop.getUserName(), prop.getPassword(), "rd /s /q " + directory, false, true);

            directory = prop.getDirectory().substring(0, prop.getDirectory().length() - 1) + "\\test";

            directory = directory.toString().replace("\\", "\\\\") + "\\\\";
            if (directory.contains(" ")) {
                directory = "\\\"" + directory + "\\\"";
            }

            ProcessResponse response1 = WindowsHandler.executeRemoteCommand(prop.gethostName(),
                    prop.getUserName(), prop.getPassword(), "rd /s /q " + directory, false, true);

            if (response1 != null) {
                logger.log(Level.SEVERE, "deleting failed ");
                return false;
            } else {
                return true;
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception deleting failed " + ex.getMessage());
            return false;
        }
    }

    /**
     * Returns the raw response rather than a boolean, so addNode can read its error text. The last
     * argument is a relative path to an exclusion list for the copy.
     */
    private ProcessResponse copyESFolder(NodeConfiguration prop) throws Exception {

        prop.updateStatus("ads.admin.serchenginemgmt.display.loading_copyingesfolder");
        ProcessResponse response = WindowsHandler.copyDirectoryToRemoteHost(prop.gethostName(),
                prop.getUserName(), prop.getPassword(), prop.getWinCopySource(), prop.getDirectory() + "ES\\", "..\\..\\elasticsearch\\ES\\Exclude_copy_remote.txt");

        return response;
    }

    /**
     * Copies the bundled JRE into <dir>ES\jre. The result is judged by exit status only, unlike
     * the script actions.
     */
    private Boolean copyJreFolder(NodeConfiguration prop) throws Exception {
        prop.updateStatus("ads.admin.serchenginemgmt.display.loading_copyingjavafolder");
        ProcessResponse response = WindowsHandler.copyDirectoryToRemoteHost(prop.gethostName(),
                prop.getUserName(), prop.getPassword(), ESConstants.JRESOURCE, prop.getDirectory() + "ES\\jre", "");
        String result = "";
        if (response.getProcessStatus() != 0) {
            logger.log(Level.SEVERE, "Copying Jre files  with command Failed");
            return false;
        }
        return true;
    }

    /**
     * Copies the locally built config, at prop.getConfigFilePath(), into <dir>ES\config\ and
     * judges the result by exit status.
     */
    private Boolean copyConfigFile(NodeConfiguration prop) throws Exception {
        prop.updateStatus("ads.admin.serchenginemgmt.display.loading_copyingconfigfile");
        ProcessResponse response = WindowsHandler.copyDirectoryToRemoteHost(prop.gethostName(),
                prop.getUserName(), prop.getPassword(), prop.getConfigFilePath(), prop.getDirectory() + "ES" + "\\config\\", "");

        if (response.getProcessStatus() != 0) {
            logger.log(Level.SEVERE, "Copying Config with command Failed");
            return false;
        }
        return true;
    }

    /**
     * Runs the "install" action and turns known failure texts into specific statuses. The
     * missing-Java message and the marked-for-deletion message are checked before the generic
     * "Success" test, so the status shows the specific cause instead of the general install error.
     * Every false return has already set a status.
     */
    private Boolean installSevice(NodeConfiguration prop) throws Exception {
        prop.updateStatus("ads.admin.serchenginemgmt.display.loading_installingESservice");
        String commandToExec = getCommandtoExec(prop, "install");

        ProcessResponse response = executeRemoteCommand(prop.gethostName(),
                prop.getUserName(), prop.getPassword(), commandToExec);
        logger.log(Level.INFO, response.toString());

        int status = response.getProcessStatus();
        String result = "";
        result = response.getOutputstream();

        if (result.contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME")) {
            prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INVALID_JAVAHOME));
            return false;
        }

        if (result.contains("The specified service has been marked for deletion")) {
            logger.log(Level.SEVERE, "Previous service is marked for deletion.Try after restarting machine ");
            prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.SERVICE_MARKED_FOR_DELETION));
            return false;
        }

        if (!result.contains("Success")) {
            logger.log(Level.SEVERE, "InstallService Failed ");
            prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
            return false;
        }
        return true;
    }

    /**
     * Checks the remote Java by running "java -XshowSettings:properties -version". It takes the
     * three characters 15 positions after "java.version", which skips "java.version = ", and
     * removes the dots. For example, "java.version = 1.8.0_202" gives "1.8", then "18", which
     * passes the >= 18 test. It also requires "Server VM" in the output. If the substring or
     * parseInt throws, the exception is caught and the method returns false.
     */
    @Override
    public boolean javaCompatibilityCheck(NodeConfiguration prop) {
        try {
            prop.updateStatus("ads.admin.serchenginemgmt.display.loading_checkingjava");
            ProcessResponse response = executeRemoteCommand(prop.gethostName(),
                    prop.getUserName(), prop.getPassword(), " java -XshowSettings:properties -version ");
            logger.log(Level.INFO, response.toString());

            int status = response.getProcessStatus();
            String javaResult = "";
            javaResult = response.getOutputstream();

            String version = javaResult.substring(javaResult.indexOf("java.version") + 15, javaResult.indexOf("java.version") + 18);
            version = version.replace(".", "");

            // The indexOf check comes first in the &&, so parseInt never runs when "java.version"
            // is missing.
            if (javaResult.indexOf("java.version") != -1 && Integer.parseInt(version.trim()) >= 18 && javaResult.contains("Server VM")) {
                logger.log(Level.SEVERE, "Java version =" + version + " Compatible");
                // set the remote machine's java home in the elasticsearch script
                String javaHome = ESClusterUtil.getRemoteMachineJavaHome(javaResult);
                // On a match, the remote Java home is read from the same output and written into
                // the Elasticsearch script. On a mismatch, an empty value is written instead.
                ESClusterUtil.editElasticsearchScriptFile(javaHome, "Windows");
                return true;
            } else {
                logger.log(Level.SEVERE, "Java version  Incompatible");
                ESClusterUtil.editElasticsearchScriptFile("", "Windows");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clears any earlier attempt and reinstalls from the start. Stop and uninstall run between
     * setUpdateStatus(false) and setUpdateStatus(true), and their results are ignored, so a
     * half-installed or absent service does not block the retry. Validation runs with this handler
     * before addNode does the full sequence again.
     */
    @Override
    public JSONObject retryInstallation(NodeConfiguration prop) throws Exception {
        prop.updateStatus("ads.admin.serchenginemgmt.display.loading_retrying_installation");

        prop.setUpdateStatus(false);
        stopServer(prop);
        uninstallService(prop);
        prop.setUpdateStatus(true);

        JSONObject validateProperties = ElasticUtils.validateProperties(prop, this);
        if (validateProperties.getString("Status").equalsIgnoreCase("Success")) {
            JSONObject addNodeSuccess = addNode(prop);
            return addNodeSuccess;
        } else {
            prop.updateStatus(validateProperties.getString("Message"));
            return validateProperties;
        }
    }

    /**
     * Sets the fixed service name elasticsearch-service-x64 to start automatically, through "sc
     * \\host config ... start= auto". sc needs the space after "start=". Success is an uppercase
     * "SUCCESS" in stdout; contains is case sensitive.
     */
    private boolean autoStartService(NodeConfiguration prop) throws Exception {
        ProcessResponse response = executeRemoteCommand(prop.gethostName(),
                prop.getUserName(), prop.getPassword(), "SC \\\\" + prop.gethostName() + " CONFIG elasticsearch-service-x64 start= auto");
        logger.log(Level.INFO, response.toString());

        int status = response.getProcessStatus();
        String result = "";

        result = response.getOutputstream();
        if (!result.contains("SUCCESS")) {
            logger.log(Level.SEVERE, "auto start Service Setting Failed ");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sets the same service to disabled. It looks for "Success" with this exact casing, which
     * differs from the "SUCCESS" that autoStartService looks for.
     */
    private boolean removeAutoStartService(NodeConfiguration prop) throws Exception {
        ProcessResponse response = executeRemoteCommand(prop.gethostName(),
                prop.getUserName(), prop.getPassword(), "SC \\\\" + prop.gethostName() + " CONFIG elasticsearch-service-x64 start= disabled");
        logger.log(Level.FINE, " removing autostart service" + response.toString());

        int status = response.getProcessStatus();
        String result = "";

        result = response.getOutputstream();
        if (!result.contains("Success")) {
            logger.log(Level.SEVERE, "Remove AutoStart Service Failed ");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Compares the new settings with those stored for the same host name and applies up to three
     * independent changes in order: credentials, destination directory, TCP port. Each section can
     * return early with its own failure. A later section runs only when the earlier ones succeed
     * or did not apply. flag records whether anything was applied. No change at all returns
     * "Failed" with the nothing-to-change key.
     */
    @Override
    public JSONObject editConfiguration(NodeConfiguration newProp) throws Exception {
        NodeConfiguration oldProp = NodeConfiguration.getNodeProperties(newProp.gethostName());
        JSONObject changedprop = newProp.getChangedProperties(oldProp);
        boolean flag = false;
        if (changedprop.getBoolean("credentialsChanged")) {
            logger.log(Level.INFO, "Credentials changed.");
            JSONObject status = verifyCredentials(newProp);
            // An authentication failure is recognised by comparing the message, not the status, so
            // other verification failures still let the credentials be saved.
            if (status.get("Message").toString().equalsIgnoreCase(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.AUTHENTICATION_FAILED))) {
                return status;
            }
            status = newProp.updateCredentialsInDB();
            if (!status.get("Status").toString().equalsIgnoreCase("Success")) {
                return status;
            }
            flag = true;
        }

        // Shards are flushed and LogIndexer is stopped before the node moves. The finally block
        // restarts LogIndexer on every outcome, including early returns and exceptions.
        if (changedprop.getBoolean("destinationChanged")) {
            try {
                logger.log(Level.INFO, "destinationChanged changed.");
                Elasticsearch.flushShards();
                LogIndexer.destroy();

                // temp is the same object as oldProp, not a copy. From here on, oldProp holds the
                // new user name and password, including in the fallback calls below.
                if (changedprop.getBoolean("credentialsChanged")) {
                    NodeConfiguration temp = oldProp;
                    temp.setUserName(newProp.getUserName());
                    temp.setPassword(newProp.getPassword());
                    stopServer(temp);
                    uninstallService(temp);
                } else {

                    stopServer(oldProp);
                    uninstallService(oldProp);
                }

                // The old path loses its trailing character before "\ES" is added, so "D:\old\"
                // becomes "D:\old\ES". xcopy copies all subfolders (/e /s), treats the target as a
                // folder (/i), overwrites without asking (/Y), continues on errors (/C) and lists
                // quietly (/q).
                String oldDir = oldProp.getDirectory().contains(" ") ? ("\\\"" + oldProp.getDirectory().substring(0, oldProp.getDirectory().length() - 1) + "\\ES" + "\\\"") : oldProp.getDirectory().substring(0, oldProp.getDirectory().length() - 1) + "\\ES";
                String newDir = newProp.getDirectory().contains(" ") ? ("\\\"" + newProp.getDirectory().substring(0, newProp.getDirectory().length() - 1) + "\\ES" + "\\\"") : newProp.getDirectory() + "\\ES";
                ProcessResponse response = executeRemoteCommand(newProp.gethostName(),
                        newProp.getUserName(), newProp.getPassword(), " xcopy " + oldDir + " " + newDir + " /e /i /Y /C /s /q");

                logger.log(Level.INFO, response.toString());

                int status = response.getProcessStatus();
                String result = "";

                // Only the exit status of xcopy is checked; its output is just logged.
                if (status != 0) {
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_CHANGING_DIR));
                }

                boolean configFileBuilt = ESClusterUtil.createESConfigFile(newProp);
                if (!configFileBuilt) {
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_CONGIGFILE));
                }

                boolean configFileCopied = copyConfigFile(newProp);
                if (!configFileCopied) {
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_CONFIGFILES));
                }

                // If the service cannot be installed at the new location, the service there is
                // removed and the old location is reinstalled, set to autostart and started. If
                // even that reinstall fails, the new copy is deleted. This branch always ends with
                // a failed response.
                boolean serviceInstalled = installSevice(newProp);
                if (!serviceInstalled) {
                    uninstallService(newProp);

                    boolean serviceInstalledInPrevious = installSevice(oldProp);
                    if (serviceInstalledInPrevious) {
                        boolean serviceAutoStarted = autoStartService(oldProp);
                        boolean serviceStarted = startServer(oldProp);

                        if (!serviceStarted) {
                            oldProp.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
                        }
                    } else {
                        logger.log(Level.SEVERE, "Failed to install the service in ther previous location too. Try after restarting");
                        deleteNodeWin(newProp);
                    }

                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_INSTALLING_NEWLOCATION));
                }

                boolean serviceAutoStarted = autoStartService(newProp);
                if (!serviceAutoStarted) {
                    logger.log(Level.SEVERE, "AutoStart elasticsearch service setting failed to set.");
                }

                // Same rollback when the service installs but will not start at the new location.
                // Here the new copy is deleted only after the old location has been reinstalled.
                boolean serviceStarted = startServer(newProp);
                if (!serviceStarted) {
                    uninstallService(newProp);
                    //installing in previous dir
                    boolean serviceInstalledInPrevious = installSevice(oldProp);
                    if (serviceInstalledInPrevious) {
                        boolean serviceAutoStartedInPrevious = autoStartService(oldProp);
                        boolean serviceStartedInPrevious = startServer(oldProp);
                        if (!serviceStartedInPrevious) {
                            oldProp.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
                        }
                        deleteNodeWin(newProp);
                    }
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_STARTING_NEWLOCATION));
                }

                // The old folder is removed only after the new location has started. A failed
                // removal is logged and does not undo the move before the new directory is saved
                // to the database.
                boolean isNodeDeleted = deleteNodeWin(oldProp);
                if (!isNodeDeleted) {
                    logger.log(Level.SEVERE, "failed to remove old location");
                }
                newProp.updateDB("DIRECTORY", newProp.getDirectory());
                flag = true;
            } catch (Exception e) {
                e.printStackTrace();
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_CHANGING_DIR));
            } finally {
                LogIndexer.init();
            }
        }

        // checkTCPport returns the port to use in its "Port" field. The port is set on newProp
        // before updateStaticSettings rebuilds the config with it and restarts the node. The
        // database is updated only after that succeeds.
        if (changedprop.getBoolean("tcpPortChanged")) {
            logger.log(Level.INFO, "TCP  POrt  changed.");

            JSONObject resp = newProp.checkTCPport();

            newProp.updateStatus("ads.admin.serchenginemgmt.display.loading_changingport");
            if (!resp.get("Status").toString().equalsIgnoreCase("Success")) {
                return ESClusterUtil.responseBuilder("Failed", resp.get("Message").toString());
            }
            newProp.setTcpPort(resp.get("Port").toString());

            JSONObject status = updateStaticSettings(newProp);
            if (!status.get("Status").toString().equalsIgnoreCase("Success")) {
                return status;
            }
            newProp.updateDB("TCP_PORT", newProp.getTcpPort());
            flag = true;
        }

        if (flag) {
            logger.log(Level.INFO, "Configuration Edited.");
            return ESClusterUtil.responseBuilder("Success");
        } else {
            logger.log(Level.INFO, "No change in Configuration .");
            return ESClusterUtil.responseBuilder("Failed", "ads.admin.serchenginemgmt.display.nothingtochange");
        }
    }

    /**
     * Copies the locally generated JVM options file into the node's ES/config folder. This path
     * uses forward slashes, unlike the other copy targets.
     */
    public Boolean copyJVMConfigFile(NodeConfiguration prop) throws Exception {
        prop.updateStatus("ads.admin.serchenginemgmt.display.loading_copyingjvmconfigfile");
        ProcessResponse response = WindowsHandler.copyDirectoryToRemoteHost(prop.gethostName(),
                prop.getUserName(), prop.getPassword(), ESConstants.TEMPJVMOPTIONFILE, prop.getDirectory() + "/ES/config", "");

        if (response.getProcessStatus() != 0) {
            logger.log(Level.SEVERE, "Copying jvm.option files failed");
            return false;
        }
        return true;
    }

    /**
     * Heap size defaults to "700m" when options has no HEAPSIZE. The options file is generated
     * locally, copied, and the service is started; no stop is issued first here.
     */
    @Override
    public JSONObject updateJVMOptions(NodeConfiguration prop, JSONObject options) throws Exception {
        String heapsize = options.optString("HEAPSIZE", "700m");

        boolean configFileBuilt = ESClusterUtil.createJVMOptionFile(heapsize);
        if (!configFileBuilt) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_BUILDING_JVMCONGIGFILE));
        }
        boolean configFileCopied = copyJVMConfigFile(prop);
        if (!configFileCopied) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_COPYING_JVMCONFIGFILES));
        }

        boolean serviceStarted = startServer(prop);
        if (!serviceStarted) {
            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE));
        }

        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Runs the Elasticsearch launcher directly rather than through the service, so startup errors
     * appear in the output. Known texts are mapped to codes: the heap-reservation error gives the
     * insufficient-heap response, and the missing-Java text sets the JAVA_HOME status. Every path,
     * including exceptions, returns a "Failed" response, by default the generic start error.
     */
    private JSONObject handleException(NodeConfiguration prop) {
        try {
            prop.updateStatus("ads.admin.serchenginemgmt.display.loading_startingesservice");
            String commandToExec = prop.getDirectory() + "ES\\bin\\elasticsearch";

            if (commandToExec.contains(" ")) {
                commandToExec = "\"\"" + commandToExec + "\"\"";
            }
            ProcessResponse response = executeRemoteCommand(prop.gethostName(),
                    prop.getUserName(), prop.getPassword(), commandToExec);
            logger.log(Level.INFO, response.toString());

            int status = response.getProcessStatus();
            String result = "";

            result = response.getOutputstream();

            if (result.contains("Could not reserve enough space for object heap")) {
                logger.log(Level.SEVERE, "Could not reserve enough space for object heap");
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_INSUFFICIENTHEAP));
            }

            if (result.contains("Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME")) {
                prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INVALID_JAVAHOME));
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while  starting server: ", ex.getLocalizedMessage());
        }
        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE));
    }

    /**
     * static synchronized locks on the class, so only one remote command runs at a time across all
     * instances and threads. Every command in this class except the direct WindowsHandler calls
     * goes through here.
     */
    synchronized private static ProcessResponse executeRemoteCommand(String hostname, String userName, String password, String commandToExec) throws Exception {
        return (WindowsHandler.executeRemoteCommand(hostname, userName,
                password, commandToExec, true, true));
    }

    /**
     * Queries the fixed service name with "sc query". The checks run in order: not-installed text,
     * RUNNING, STOPPED, START_PENDING. Each searches both streams. A known state returns "Success"
     * with that word as the message. Any other output returns "Failed", which callers treat as an
     * unusable service.
     */
    private static JSONObject checkServiceStatus(NodeConfiguration prop) {
        ProcessResponse response = null;
        try {
            response = executeRemoteCommand(prop.gethostName(),
                    prop.getUserName(), prop.getPassword(), "SC query elasticsearch-service-x64");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response.getOutputstream().contains("The specified service does not exists as an installed service")
                || response.getErrorstream().contains("The specified service does not exists as an installed service")) {
            return ESClusterUtil.responseBuilder("Success", "The specified service does not exists as an installed service");
        } else if (response.getOutputstream().contains("RUNNING")
                || response.getErrorstream().contains("RUNNING")) {
            return ESClusterUtil.responseBuilder("Success", "RUNNING");
        } else if (response.getOutputstream().contains("STOPPED")
                || response.getErrorstream().contains("STOPPED")) {
            return ESClusterUtil.responseBuilder("Success", "STOPPED");
        } else if (response.getOutputstream().contains("START_PENDING")
                || response.getErrorstream().contains("START_PENDING")) {
            return ESClusterUtil.responseBuilder("Success", "START_PENDING");
        } else {
            return ESClusterUtil.responseBuilder("Failed", "The specified service does not exists as an installed service");
        }
    }

    /**
     * Checks that the remote host resolves this server's host name to the IP in the
     * "node.local.ip" property, by pinging that name from the remote side. It passes only when the
     * ping lost no packets and its output contains that IP, unless both streams report
     * "Destination host unreachable". Every other case returns the same retry message.
     */
    @Override
    public JSONObject checkIPconfig(NodeConfiguration prop) throws Exception {
        ProcessResponse response = null;
        String ipUsedforElasticsearch = PropertiesHandler.getPropertyValue(DAEUtils.daePropertiesFilePath, "node.local.ip");
        try {
            response = executeRemoteCommand(prop.gethostName(),
                    prop.getUserName(), prop.getPassword(), "ping " + ESClusterUtil.getlocalHostName());
            logger.fine(response.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response.getOutputstream().contains(" Lost = 0")
                || response.getErrorstream().contains(" Lost = 0")) {
            if ((response.getOutputstream().contains(ipUsedforElasticsearch)
                    || response.getErrorstream().contains(ipUsedforElasticsearch))
                    && !(response.getOutputstream().contains("Destination host unreachable")
                    && response.getErrorstream().contains("Destination host unreachable"))) {
                return ESClusterUtil.responseBuilder("Success");
            } else {
                return ESClusterUtil.responseBuilder("Failed", "ads.admin.serchenginemgmt.display.failed.destination_not_looking_for_correct_ip_retry");
            }
        } else {
            return ESClusterUtil.responseBuilder("Failed", "ads.admin.serchenginemgmt.display.failed.destination_not_looking_for_correct_ip_retry");
        }
    }

    /**
     * Reinstalls and starts the service at prop's location, with the same tail as addNode. If the
     * first install fails, a reinstall is tried only when the service is STOPPED; a RUNNING
     * service fails here, unlike in addNode. Start failures follow the same START_PENDING rule and
     * handleException path as addNode.
     */
    @Override
    public JSONObject revert(NodeConfiguration prop) {
        try {
            boolean serviceInstalled = installSevice(prop);
            if (!serviceInstalled) {
                JSONObject serviceStatus = checkServiceStatus(prop);
                if (serviceStatus.getString("Status").equalsIgnoreCase("Success")) {
                    if (serviceStatus.getString("Message").equals("STOPPED")) {
                        uninstallService(prop);
                        serviceInstalled = installSevice(prop);
                        if (!serviceInstalled) {
                            return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                        }
                    } else {
                        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                    }
                } else {
                    prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_INSTALLING_SERVICE));
                }
            }

            boolean serviceAutoStarted = autoStartService(prop);
            if (!serviceAutoStarted) {
                logger.log(Level.INFO, "AutoStart elasticsearch service setting failed to set.");
            }

            boolean serviceStarted = startServer(prop);
            if (!serviceStarted) {
                JSONObject serviceStatus = checkServiceStatus(prop);
                if (serviceStatus.getString("Status").equalsIgnoreCase("Success")) {
                    if (serviceStatus.getString("Message").equals("START_PENDING")) {
                        prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
                        return ESClusterUtil.responseBuilder("Success", "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
                    }
                } else {
                    prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
                }

                JSONObject resp = handleException(prop);
                if (!resp.getString("Status").equalsIgnoreCase("Success")) {
                    prop.updateStatus(resp.getString("Message"));
                    return ESClusterUtil.responseBuilder("Failed", resp.getString("Message"));
                } else {
                    prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
                    return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_STARTING_SERVICE_RESTART));
                }
            }

            prop.updateStatus("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
            // As in addNode, data sharing is switched on only after a successful start.
            UpdateDynamicSettings.updateDataSharing(true);
            return ESClusterUtil.responseBuilder("Success", "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");
        } catch (Exception e) {
            e.printStackTrace();
            return ESClusterUtil.responseBuilder("Failed", e.getMessage());
        }
    }

}
