/*
 * Starts, stops, restarts and connects to a local Elasticsearch node, and keeps its YAML settings
 * in step with the node's properties. All methods share three pieces of static state: the active
 * ESConfiguration, one TransportClient, and the restartingES flag together with elasticserchLock.
 * start canonicalises the launcher paths, writes the YAML, runs the one-time init script when
 * needed, launches the wrapper process and then polls until the node answers. A restart flushes
 * translogs, drops the client, stops the node by PID or by deleting the anchor file, rewrites the
 * YAML and polls for up to 120 s before init rebuilds the client and LogIndexer; if that fails,
 * restartWrapper runs instead. getClient and connectTransportClient block while a restart holds
 * the flag, and the share helpers only build Windows command lists for a caller to run.
 */
package com.zoho.za.dae.elastic;

import com.floragunn.searchguard.SearchGuardPlugin;
import com.manageengine.ads.fw.agent.installation.CreateProcessHandler;
import com.manageengine.ads.fw.agent.installation.ProcessResponse;
import com.zoho.za.commons.utils.FileUtils;
import com.zoho.za.dae.elastic.security.ESSecurity;
import com.zoho.za.dae.escluster.nodehandler.NodeConfiguration;
import com.zoho.za.dae.escluster.notifications.NodeConnectionHandler;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;
import com.zoho.za.dae.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.IOUtils;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.admin.indices.close.CloseIndexRequest;
import org.elasticsearch.action.admin.indices.close.CloseIndexResponse;
import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.action.admin.indices.flush.FlushResponse;
import org.elasticsearch.action.admin.indices.open.OpenIndexRequest;
import org.elasticsearch.action.admin.indices.open.OpenIndexResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Elasticsearch class to handle the start, stop and manage of ES service
 */
public class Elasticsearch {
    private static Logger logger = Logger.getLogger(Elasticsearch.class.getName());
    /**
     * Set to true for the whole of restartES or restartWrapper. getClient and
     * connectTransportClient poll it every 2 s and hold their callers until it clears, so nothing
     * uses the client while it is closed and rebuilt.
     */
    public static AtomicBoolean restartingES = new AtomicBoolean(false);
    /**
     * Only read and written through setKillingES and isKillingES; no other method in this class
     * checks it.
     */
    public static AtomicBoolean killingES = new AtomicBoolean(false);

    /**
     * Monitor held by both restart methods while they tear down and rebuild the client. After
     * restartingES clears, waiting callers briefly enter it so they cannot return until the
     * restart's synchronized block has exited. notifyAll on it is only legal because each call
     * sits inside that block.
     */
    public static Object elasticserchLock = new Object();

    /**
     * Shared configuration read by nearly every method here. start, setConfiguration,
     * updateElasticConfig() and isESRunnig (when isUpdateConf is set) replace or mutate it, so
     * start or setConfiguration must run before stop, restart or init.
     */
    private static ESConfiguration configuration;

    /**
     * The one client handed out by getClient. init and connectTransportClient replace it, and it
     * is set to null during restarts, so it stays null until the first successful connection.
     */
    private static TransportClient client = null;

    /**
     * Plugin list given to clients only when security is enabled, so that the transport client
     * loads the Search Guard transport layer and can talk to a secured node.
     */
    private static final Collection<Class<? extends Plugin>> PLUGINS_TO_INSTALL = Collections.unmodifiableList(Arrays.<Class<? extends Plugin>>asList(SearchGuardPlugin.class));

    /**
     * Method to start Elasticsearch service
     *
     * @param esconfig : configuration for Elasticsearch
     * @return : true if start successfully else false
     * @throws Exception
     */
    public static boolean start(ESConfiguration esconfig) throws Exception {

        // Each launcher path is resolved to its canonical form and written back into esconfig, so
        // the start command and the later anchor-file stop use absolute paths. getCanonicalPath
        // may throw IOException here, before anything has been started.
        File esactionFile = new File(esconfig.getElasticsearchActionFile());
        esconfig.setElasticsearchActionFile(esactionFile.getCanonicalPath());

        File esWrapperFile = new File(esconfig.getElasticsearchWrapperFile());
        esconfig.setElasticsearchWrapperFile(esWrapperFile.getCanonicalPath());

        File esWrapperAnchorFile = new File(esconfig.getElasticsearchWrapperAnchorFile());
        esconfig.setElasticsearchWrapperAnchorFile(esWrapperAnchorFile.getCanonicalPath());

        // The check runs before configuration is assigned, so a missing action file aborts with
        // IOException and leaves the previously shared configuration in place.
        if (!esactionFile.exists()) {
            logger.info("File doesn't Exists File:" + esconfig.getElasticsearchActionFile());
            throw new IOException("Configuration File not found");
        }
        // Stored before getCommandsRunInitES runs, because that method reads the data path from
        // the shared field, not from esconfig.
        configuration = esconfig;

        // Only logs when the parent node is down; start goes on to launch the local node anyway.
        if (esconfig.isIntegrated() && !DAEUtils.isBundled) {
            if (!ESClusterUtil.isParentESRunning(esconfig)) {
                logger.severe("Elasticsearch is not Running on Parent Product");
            }
        }

        ArrayList<String> list = null;
        try {
            // The YAML is written before any process starts, so the node comes up with the current
            // cluster name, port, paths and security settings.
            updateElasticConfig(esconfig);

            // Windows skips initialisation. Elsewhere a root process runs initES.sh itself, while
            // a non-root process requires the "initialized" marker in the bin directory and
            // otherwise aborts the start.
            if (!DAEUtils.getIsWindows()) {
                if (esconfig.getIsRootUser()) {
                    setupES();
                } else {
                    String esBin = esconfig.getESPath() + File.separator + "bin";
                    Path initialized = Paths.get(esconfig.getESPath() + File.separator + "bin" + File.separator + "initialized");
                    if (!Files.exists(initialized)) {
                        String error = "INIT_ERROR:: EventLogAnalyzer was started as non-root user; ES is not initialized. " +
                                "Please manually initialize ES by running (./initES.sh) or (bash initES.sh) from " +
                                esBin + " directory. Alternatively you can also start EventLogAnalyzer as root user, " +
                                "which will automatically initialize ES. Troubleshoot: https://help.example/eventlog-tips.html";

                        // Sent through the logger command as well as thrown, so the message is
                        // visible outside this JVM's own log; -s also echoes it to the command's
                        // stderr, which executeLinuxCommand captures.
                        logToSysLog(error);

                        throw new IOException(error);
                    } else {
                        logger.info("Started as non-root user, expects ES to be initialized");
                    }
                }
            }

            // startWithWrapper is true, so the node is launched through the wrapper file with
            // wrapper.conf as its argument, not through the action file directly.
            list = getCommandsToStartES(esconfig, true);
            String cmd[] = new String[list.size()];
            list.toArray(cmd);
            logger.info("Starting ES with commands : " + list);
            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            // The process is started but never waited on and its output is not read. Whether the
            // start worked is decided only by the polling below.
            processBuilder.start();
        } catch (Exception e) {
            logger.severe("Elasticsearch did'nt start with the following paramaters\n" + list);
            throw e;
        }
        // checkESStatus() repeats isESRunnig every 5 s until the node answers or
        // DAEUtils.ELASTICSEARCH_SERVICE_WAITING ms have passed. A false result does not stop the
        // launched process.
        if (checkESStatus()) {
            logger.fine("Elasticsearch is up and running with the following paramaters\n" + list); //NO I18N
            return true;
        } else {
            logger.severe("Elasticsearch did'nt start with the following paramaters\n" + list);
            return false;
        }
    }

    private static void logToSysLog(String message) {
        // ProcessBuilder uses no shell, so the added quote characters reach logger as part of the
        // single message argument.
        String resp = executeLinuxCommand(new String[]{"logger", "-s", "\"" + message + "\""});
        logger.info("Response :: " + resp);
    }

    /**
     * Runs a command without a shell and merges stderr into stdout, reading every line and
     * appending the platform line separator before waiting for the process to exit. The exit code
     * is ignored. On IOException or interruption the stack trace is printed and whatever output
     * was read so far is returned, which is "" if the process never started.
     */
    private static String executeLinuxCommand(String[] command) {
        String outputStream = "";
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);
        Process process = null;
        try {
            process = pb.start();
            InputStream inputStream = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = reader.readLine()) != null) {
                outputStream += (line + System.lineSeparator());
            }
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return outputStream;
    }

    /**
     * Output of the init script is only logged. Exceptions are printed, not rethrown, so start
     * carries on and launches the node even if initialisation failed.
     */
    private static void setupES() {
        try {
            String response = executeLinuxCommand(getCommandsRunInitES());
            logger.info(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds "bash <ESPath>/bin/initES.sh <first data path> Y". The script path comes from
     * DAEUtils.getESPath() and the data path from the shared configuration, so start must have
     * stored the configuration first. toArray()[0] throws if the data path collection is empty.
     */
    private static String[] getCommandsRunInitES() {
        ArrayList<String> list = new ArrayList<>();
        list.add("bash");
        list.add(DAEUtils.getESPath() + File.separator + "bin" + File.separator + "initES.sh");
        list.add(configuration.getDataPath().toArray()[0].toString());
        list.add("Y");
        String cmd[] = new String[list.size()];
        list.toArray(cmd);
        return cmd;
    }

    /**
     * Method to stop elasticsearch
     *
     * @param configuration
     * @param overrideBundlecheck
     * @return : true if stop successful
     */
    public static Boolean stop(ESConfiguration configuration, boolean overrideBundlecheck) {

        // A node run as a separate process is left alone unless the caller overrides the check.
        // The method returns true without killing anything, so callers treat that case as a
        // successful stop.
        if (configuration.isStartSeparateProcess() && !overrideBundlecheck) {
            logger.info("ES process not destroyed as the product is bundled");
            return true;
        }

        // The PID comes from the pid file when it can be read; otherwise it comes from netstat on
        // Windows or "" on other systems.
        String pid = getElasticsearchPID(configuration);
        logger.info("PID for elasticsearch process :" + pid);
        // A null or empty PID kills nothing and returns false. On non-Windows systems without a
        // readable pid file this is always the outcome.
        if (pid != null && !pid.isEmpty()) {
            if (DAEUtils.getIsWindows()) {
                ArrayList<String> list = new ArrayList<>();
                list.add("TASKKILL");
                list.add("/PID " + pid);
                list.add("/F");
                String[] cmd = new String[list.size()];
                list.toArray(cmd);
                try {
                    logger.info("Killing Elasticsearch Process with pid:" + pid);
                    ProcessResponse resp = new CreateProcessHandler(cmd, true, true).execute();
                    // Success is judged by the word "SUCCESS" in the taskkill output; anything
                    // else triggers one TSKILL attempt. The method then returns true whatever
                    // TSKILL reported, and false only when an exception is thrown.
                    if (!resp.toString().contains("SUCCESS")) {
                        logger.info("Killing Elasticsearch Process with pid:" + pid + " with taskkill failed.Trying tskill");
                        list = new ArrayList<>();
                        list.add("TSKILL");
                        list.add(pid);
                        cmd = new String[list.size()];
                        list.toArray(cmd);
                        resp = new CreateProcessHandler(cmd, true, true).execute();
                    }
                    logger.info("response " + resp.toString());
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else {

                // Runtime.exec splits this string on whitespace, so the leading spaces do no harm
                // and the command runs as kill -9 <pid>. true means only that the command was
                // launched; the method does not wait for the node to exit.
                StringBuilder killCommand = new StringBuilder();
                killCommand.append(" kill");
                killCommand.append(" -9");
                killCommand.append(" " + pid);

                try {
                    Runtime.getRuntime().exec(killCommand.toString());
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Method to get the transport client.
     * Waits while elasticsearch is being restarted.
     *
     * @return Client
     */
    public static Client getClient() {

        // While a restart runs, the caller sleeps in 2 s steps until the flag clears, logging the
        // wait only once however many rounds it takes.
        if (restartingES.get()) {

            boolean isExceptionPrinted = false;
            do {
                if (!isExceptionPrinted) {
                    logger.info("Elasticserch actions are locked for restarting");
                    isExceptionPrinted = true;
                }
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (restartingES.get());
            // Entering the lock makes the caller also wait for the restart's synchronized block to
            // exit, so the client returned is the one that restart left behind.
            synchronized (elasticserchLock) {
                logger.info("Returning Client");
                return client;
            }
        }

        // On the normal path each call checks whether the host IP changed, then sends the
        // notification or resets the notified flag before returning the current client.
        if (ESClusterUtil.checkForIpchange()) {
            NodeConnectionHandler.sendNotification(false);
        } else {
            NodeConnectionHandler.setNotifiedForIPChange(false);
        }
        return client;
    }

    public static void setKillingES(boolean status) {
        killingES.set(status);
    }

    public static boolean isKillingES() {
        return killingES.get();
    }

    /**
     * Method to restart Elasticsearch
     *
     * @return
     * @throws Exception
     */
    public static synchronized JSONObject restartES() throws Exception {
        // Restarts without testing the connection first, so it always does a full restart and
        // deletes the Search Guard index.
        return restartES(false);
    }

    public static synchronized JSONObject restartES(boolean testConnectionBeforeRestart) throws Exception {

        // A cluster-state request that succeeds means the node is already up, and no restart
        // happens. Any exception from it leads to a full restart with overrideBundleCheck false
        // that deletes the Search Guard index.
        if (testConnectionBeforeRestart) {
            try {
                logger.info("Checking connection before restarting");
                testTransportClientConnection();
            } catch (Exception e) {
                logger.info("connection Failed before restarting");
                return restartES(false, true);
            }
            logger.info("ES is already running. Returning without restarting");
            return ESClusterUtil.responseBuilder("Success");
        }

        return restartES(false, true);
    }

    public static synchronized JSONObject restartES(boolean overrideBundleCheck, boolean deleteSearchguardIndex) throws Exception {
        // The node's status is shown as restarting only on a bundled install that is not a child
        // product.
        if (DAEUtils.isBundled && !DAEUtils.isChildProduct()) {
            NodeConfiguration.updateStatusByNodename(ESClusterUtil.getLocalhostNodeName(), "ads.admin.serchenginemgmt.display.loading.restarting");
        }
        // Raised before anything is closed, so getClient callers begin to wait before the client
        // goes away.
        restartingES.compareAndSet(false, true);
        // Stops LogIndexer from taking new documents while the node is down.
        LogIndexer.setIsReadyToIndex(false);

        logger.info("Setting lock on elasticsearch related actions");
        synchronized (elasticserchLock) {
            // Translogs are flushed while the old client still works, which is why this comes
            // before the index delete and closeClient. flushShards returns quietly if the client
            // is not connected.
            flushShards();
            try {

                try {
                    // Uses the old client. A failed delete is only printed and the restart
                    // continues.
                    if (deleteSearchguardIndex) {
                        ESSecurity.deleteSearchGuardIndex(client);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                LogIndexer.destroy();
                closeClient();
                setTransportClient(null);
                // Integration with a parent product is only considered on Windows; on other
                // systems it is always false.
                configuration.setIsIntegrated(DAEUtils.getIsWindows() ? ESClusterUtil.isIntegratedWithParentProduct() : false);
                ESSecurity.preStartElasticsearch(configuration);

                if (configuration.isIntegrated() && !DAEUtils.isBundled) {
                    configuration.setUnicastHosts(ElasticUtils.getUnicastHosts(DAEUtils.isBundled, configuration));
                    if (!ESClusterUtil.isParentESRunning(configuration)) {
                        logger.severe("Elasticsearch is not Running on Parent Product");
                    }
                }

                // stopWrapper is false, so the node is stopped by PID through stop() and the
                // anchor file is kept, which leaves the wrapper able to start the node again.
                Elasticsearch.stopES(overrideBundleCheck, false);
                if (overrideBundleCheck) {
                    // Only when the bundle check is overridden does this wait, through
                    // checkESStatus(false), for the node to stop answering; the result is only
                    // logged.
                    if (!Elasticsearch.checkESStatus(false)) {
                        logger.info("ES process Was not destroyed");
                    }
                }
                // Rewrites the shared configuration and the YAML, possibly picking a new TCP port
                // if the old one is taken.
                Elasticsearch.updateElasticConfig();

                // Polls every 2 s for up to 120 s, but only while the anchor file exists; if the
                // file is missing the body runs once. compareAndSet latches true on the first
                // answer, so a node that answers on the third poll ends the loop after about 6 s.
                long startTime = System.currentTimeMillis();
                AtomicBoolean isESRunnig = new AtomicBoolean(false);
                do {
                    try {
                        isESRunnig.compareAndSet(false, Elasticsearch.isESRunnig());
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        logger.fine("Checking if ES started " + e.getMessage());
                    }
                } while (getConfiguration().anchorFileExists() && ((System.currentTimeMillis() - startTime) < 120 * 1000) && !isESRunnig.get());

                if (!isESRunnig.get()) {
                    // The calling thread still holds the lock here; notifyAll only wakes threads
                    // blocked in wait() on it. restartWrapper is synchronized on the same class
                    // and re-enters the monitor that this thread already owns.
                    elasticserchLock.notifyAll();
                    return restartWrapper(overrideBundleCheck, true);
                } else {
                    logger.info("ES Started. Connecting transport client");
                    // init() builds a fresh transport client, starts LogIndexer on it and runs the
                    // post-start security step.
                    Elasticsearch.init();
                }
                logger.info("Removing lock from actions");
                restartingES.set(false);
            } catch (Exception e) {
                e.printStackTrace();
                elasticserchLock.notifyAll();
                // Any failure in the restart sequence, including a failed init, falls back to the
                // wrapper-based restart and returns its response.
                return restartWrapper(overrideBundleCheck, true);

            } finally {
                // Runs on every exit path, including the early returns through restartWrapper, so
                // the flag is always cleared when this method leaves its lock.
                try {
                    logger.info("Removing lock from elasticsearch actions");
                    restartingES.set(false);
                    elasticserchLock.notifyAll();
                } catch (Exception e) {
                }
            }
        }

        return ESClusterUtil.responseBuilder("Success");
    }

    public static synchronized JSONObject restartWrapper(boolean overrideBundleCheck, boolean deleteSearchguardIndex) throws Exception {

        if (DAEUtils.isBundled && !DAEUtils.isChildProduct()) {
            NodeConfiguration.updateStatusByNodename(ESClusterUtil.getLocalhostNodeName(), "ads.admin.serchenginemgmt.display.loading.restarting");
        }
        // Same ordering as restartES: the flag is raised before the client is closed so that
        // getClient callers start waiting first.
        restartingES.compareAndSet(false, true);

        logger.info("Setting lock on elasticsearch related actions. Restart wrapper called");
        synchronized (elasticserchLock) {
            // Flush happens while the client may still be connected; it does nothing if the client
            // is already gone.
            flushShards();
            try {
                try {
                    if (deleteSearchguardIndex) {
                        ESSecurity.deleteSearchGuardIndex(client);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogIndexer.destroy();

                try {
                    // Unlike restartES, this calls stopES with stopWrapper true. If the anchor
                    // file exists it is deleted; if not, the node is stopped by PID.
                    closeClient();
                    setTransportClient(null);
                    stopES(overrideBundleCheck, true);
                    try {
                        // Polls every 3 s for up to 10 min for the wrapper status file to go. A
                        // timeout or interruption is only logged and the restart continues.
                        waitForStatusFileToDisappear(3000, 10 * 60 * 1000);
                    } catch (InterruptedException ex) {
                        logger.severe("Interrupted while waiting for status file to disappear");
                    } catch (Exception ex) {
                        logger.severe("Failed waiting for wrapper status file to disappear:: " + ex.getMessage());
                    }
                    // The stop is only confirmed when the bundle check is not overridden, which is
                    // the opposite of restartES; the result is only logged.
                    if (!overrideBundleCheck) {
                        if (!Elasticsearch.checkESStatus(false)) {
                            logger.info("ES process Was not destroyed");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Node.init();
                // Node.init comes first, then init(false), which skips building a transport client
                // and only initialises LogIndexer with the currently stored client and runs the
                // post-start security step.
                init(false);
            } catch (Exception e) {
                e.printStackTrace();
                // As a fallback, a full init() with a client connection is tried. If that fails
                // too, the node status becomes Failed and the caller gets a failure response
                // carrying the original exception's message.
                try {
                    init();
                    restartingES.set(false);
                    elasticserchLock.notifyAll();
                } catch (Exception ex) {
                    NodeConfiguration.updateStatusByNodename(ESClusterUtil.getLocalhostNodeName(), "Failed");
                    return ESClusterUtil.responseBuilder("Failed", e.getMessage());
                }
            } finally {
                try {
                    logger.info("Removing lock from elasticsearch actions");
                    restartingES.set(false);
                    elasticserchLock.notifyAll();
                } catch (Exception e) {
                }
            }
        }
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * Polls for ESPath/temp/wrapper.status and returns at once if it is absent. timeLeft drops by
     * the poll interval after each sleep, and the method throws only once it goes below zero: with
     * 3000 and 600000 the 200th sleep leaves exactly 0 and the 201st leaves -3000, so the wait can
     * last about 603 s. Interruption propagates as InterruptedException.
     */
    public static void waitForStatusFileToDisappear(long filePollInterval, long maxWaitDelay) throws Exception {
        logger.info("waitForStatusFileToDisappear() :: Waiting for status to disappear");

        long timeLeft = maxWaitDelay;
        Path wrapperStatusFile = Paths.get(DAEUtils.getESPath() + File.separator + "temp" + File.separator + "wrapper.status");
        while (Files.exists(wrapperStatusFile)) {
            Thread.sleep(filePollInterval);
            timeLeft -= filePollInterval;
            if (timeLeft < 0) {
                throw new FileExistsException(wrapperStatusFile.toString() + " still exists after waiting for " + TimeValue.timeValueMillis(maxWaitDelay));
            }
        }

        logger.info("waitForStatusFileToDisappear() :: Status file gone. Wrapper is down now");
    }

    /**
     * Builds the launch command. On Linux with a wrapper at /opt/es/bin/wrapper it gives [sh,
     * <DAEUtils.setPreRequisitesStartES>, /opt/es/bin/wrapper, ../config/wrapper.conf]. On Windows
     * a path containing a space is quoted and prefixed with cmd /C CALL; a path without spaces is
     * used as is. The wrapper.conf argument stays relative and is added only when startWithWrapper
     * is true.
     */
    public static ArrayList<String> getCommandsToStartES(ESConfiguration esconfig, boolean startWithWrapper) throws JSONException {

        ArrayList<String> list = new ArrayList<String>();

        if (!DAEUtils.getIsWindows()) {
            list.add("sh");
            list.add(DAEUtils.setPreRequisitesStartES);
        }

        String filePath = startWithWrapper ? esconfig.getElasticsearchWrapperFile() : esconfig.getElasticsearchActionFile();
        String quotes = "\"";
        if (filePath.contains(" ")) {
            if (DAEUtils.getIsWindows()) {
                filePath = quotes + filePath + quotes;
                list.add("cmd");
                list.add("/C");
                list.add("CALL");
            }
        }

        list.add(filePath);

        if (startWithWrapper) {
            list.add(".." + File.separator + "config" + File.separator + "wrapper.conf");
        }

        return (list);
    }

    /**
     * Method to check if Elasticsearch is running
     *
     * @return true if running else false
     */
    public static boolean isESRunnig() {
        // Checks against the shared configuration, so configuration must already be set.
        return isESRunnig(configuration);
    }

    /**
     * Builds a short-lived transport client to the loopback address on the configured TCP port,
     * adding the Search Guard plugin when security is enabled, and blocks on a cluster-state
     * request. Any exception, such as no reachable node or a TLS failure, yields false. On
     * success, a configuration flagged isUpdateConf replaces the shared one. The client is closed
     * on success and again in finally, so it is also released when the request fails.
     */
    public static boolean isESRunnig(ESConfiguration configuration) {
        Client testClient = null;
        logger.info("Security Enabled :" + ESSecurity.isSecurityEnabled());
        try {
            if (ESSecurity.isSecurityEnabled()) {
                Settings transportSettings = ESSecurity.getSettingsWithCertConfiguration();
                testClient = new PreBuiltTransportClient(transportSettings, SearchGuardPlugin.class).addTransportAddress(new InetSocketTransportAddress(InetAddress.getLoopbackAddress(), configuration.getTcpport()));
            } else {
                Settings transportSettings = ESSecurity.getSettingsWithOutCertConfiguration();
                testClient = new PreBuiltTransportClient(transportSettings).addTransportAddress(new InetSocketTransportAddress(InetAddress.getLoopbackAddress(), configuration.getTcpport()));
            }
            testClient.admin().cluster().prepareState().execute().get();
            testClient.close();
            if (configuration.isUpdateConf()) {
                Elasticsearch.configuration = configuration;
            }
            return true;

        } catch (Exception e) {
            return false;

        } finally {
            if (testClient != null) {
                testClient.close();
            }
        }
    }

    /**
     * Method to get pid for Elasticsearch
     *
     * @return pid of Elasticsearch
     */
    public static String getElasticsearchPID(ESConfiguration esConfig) {
        // Tries the pid file first, then falls back to the port lookup.
        return getElasticsearchPID(esConfig, true);
    }

    /**
     * Returns the pid file text exactly as read when the file can be read. Otherwise, on Windows,
     * it runs netstat through CreateProcessHandler and takes the text that starts 16 characters
     * after the first "LISTENING" and ends at the next newline, which relies on netstat's fixed
     * column layout. Other systems get "". A non-zero exit status or no LISTENING line gives "",
     * and an exception gives null; stop treats both as nothing to kill.
     */
    public static String getElasticsearchPID(ESConfiguration esConfig, boolean checkPidFile) {
        if (checkPidFile) {
            try {
                String pid = getPidFromFile(esConfig);
                if (pid != null) {
                    return pid;
                }
            } catch (Exception e) {
                logger.info("es Pid file not present");
            }
        }
        try {
            if (System.getProperty("os.name").contains("Windows")) {
                // Find the process listening on the ES transport port
                ArrayList<String> list = new ArrayList<>();
                list.add("NETSTAT");
                list.add("-noa");
                list.add("|");
                list.add("findstr " + "\"\\<:" + esConfig.getTcpport() + "\\>\"");    //NO I18N

                String cmd[] = new String[list.size()];
                list.toArray(cmd);
                CreateProcessHandler remobj = new CreateProcessHandler(cmd, true);
                ProcessResponse response = remobj.execute();
                String pid = "";
                if (response.getProcessStatus() == 0) {
                    String outputStream = response.toString();
                    if (outputStream.indexOf("LISTENING") != -1) {
                        pid = outputStream.substring((outputStream.indexOf("LISTENING") + 16),
                                outputStream.indexOf("\n", (outputStream.indexOf("LISTENING") + 16)));  //NO I18N
                    }
                }
                return pid;
            } else {
                return "";
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the whole pid file, including any trailing newline, with the platform default charset.
     * A missing file throws, and getElasticsearchPID logs that and moves on to the port lookup.
     */
    private static String getPidFromFile(ESConfiguration esConfig) throws IOException {
        FileInputStream inputStream = null;
        String response;
        try {
            inputStream = new FileInputStream(esConfig.getPidFileLocation());
            response = IOUtils.toString(inputStream);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
        }
        return response;
    }

    /**
     * Flushes LogIndexer's buffered data first, then checks the client with a cluster-state
     * request and returns quietly if that fails. It then flushes all logs_* indices again and
     * again until no shard reports a failure or 3 min have passed since the start. Any exception,
     * including from LogIndexer.flush, is only logged.
     */
    public static void flushShards() {
        try {
            LogIndexer.flush();
            int failedShards = 0;
            long startTime = System.currentTimeMillis();
            try {
                testTransportClientConnection();
            } catch (Exception e) {
                logger.severe("Flushing Translogs cannot be complete as Client is not connected");
                return;
            }
            do {
                logger.info("Flushing Translogs");
                ActionFuture<FlushResponse> response = client.admin().indices().flush(new FlushRequest(new String[]{"logs_*"}));
                // actionGet blocks until the flush completes, so each retry starts only after the
                // previous flush has returned.
                failedShards = response.actionGet().getFailedShards();
            } while (failedShards > 0 && (System.currentTimeMillis() - startTime) < (3 * 60 * 1000));

        } catch (Exception e) {
            logger.info("Exception while flushing" + e.getMessage());
        }
    }

    /**
     * Flushes, then closes every index whose name starts with logs_ or corr_ in one request, and
     * returns the acknowledged flag. Any exception, for example when no client is connected,
     * returns false.
     */
    public static boolean closeIndices() {
        try {
            LogIndexer.flush();
            flushShards();
            HashSet<String> indices = ElasticUtils.getIndicesSet(client, "logs_");
            HashSet<String> corrIndices = ElasticUtils.getIndicesSet(client, "corr_");
            ArrayList<String> list = new ArrayList();
            for (String index : indices) list.add(index);
            for (String index : corrIndices) list.add(index);
            ActionFuture<CloseIndexResponse> response = client.admin().indices().close(new CloseIndexRequest(list.toArray(new String[list.size()])) {
            });
            return response.actionGet().isAcknowledged();
        } catch (Exception e) {
            logger.info("Exception while closeIndices" + e.getMessage());
            return false;
        }
    }

    public static boolean openIndices() {
        try {
            // Closed indices are read from the cluster metadata and then cut down to the logs_ and
            // corr_ prefixes.
            HashSet<String> indices = new HashSet<>(Arrays.asList(client.admin().cluster().prepareState().get().getState().getMetaData().getConcreteAllClosedIndices())); // closed indices are not in the cluster health
            indices.removeIf(index -> !index.startsWith("logs_") && !index.startsWith("corr_"));
            HashSet<String> corrIndices = new HashSet<>();
            ArrayList<String> list = new ArrayList();
            for (String index : indices) list.add(index);
            for (String index : corrIndices) list.add(index);
            // corrIndices is always empty here, so the list is just the filtered set; with nothing
            // closed the method returns true without sending a request.
            if (list.size() <= 0) return true;
            ActionFuture<OpenIndexResponse> response = client.admin().indices().open(new OpenIndexRequest(list.toArray(new String[list.size()])) {
            });
            return response.actionGet().isAcknowledged();
        } catch (Exception e) {
            logger.info("Exception in openIndices" + e.getMessage());
            return false;
        }
    }

    /**
     * During a restart this only waits for the flag and the lock to clear and then returns without
     * building a client, since the restart builds its own. Otherwise it connects to loopback on
     * the configured port, or to node.transport.host and node.transport.port when node.type is
     * "transport".
     */
    public static synchronized void connectTransportClient() throws Exception {
        if (restartingES.get()) {
            do {
                logger.info("Elasticserch actions are locked for restarting");
                Thread.sleep(2 * 1000);
            } while (restartingES.get());
            synchronized (elasticserchLock) {
                logger.info("Unlocked");
            }
            logger.info("Restart complete");
        } else {
            closeClient();
            InetAddress host = InetAddress.getLoopbackAddress();
            int tcpPort = configuration.getTcpport();
            String nodeType = Node.getDaeProperties().getProperty("node.type");
            if (nodeType.equalsIgnoreCase("transport")) {
                tcpPort = Integer.valueOf(Node.getDaeProperties().getProperty("node.transport.port"));
                host = InetAddress.getByName(Node.getDaeProperties().getProperty("node.transport.host"));
            }

            // With security enabled the Search Guard plugin is loaded. Otherwise the anonymous
            // collection below is passed as the plugin list; it reports size 0 and returns an
            // empty array from toArray(), and its other methods return false or null.
            if (ESSecurity.isSecurityEnabled()) {
                Settings transportSettings = ESSecurity.getSettingsWithCertConfiguration();
                client = new PreBuiltTransportClient(transportSettings, PLUGINS_TO_INSTALL).addTransportAddress(new InetSocketTransportAddress(host, tcpPort));
            } else {
                Settings transportSettings = ESSecurity.getSettingsWithOutCertConfiguration();
                client = new PreBuiltTransportClient(transportSettings, new Collection<Class<? extends Plugin>>() {
                    @Override
                    public int size() {
                        return 0;
                    }

                    @Override
                    public boolean isEmpty() {
                        return false;
                    }

                    @Override
                    public boolean contains(Object o) {
                        return false;
                    }

                    @Override
                    public Iterator<Class<? extends Plugin>> iterator() {
                        return null;
                    }

                    @Override
                    public Object[] toArray() {
                        return new Object[0];
                    }

                    @Override
                    public <T> T[] toArray(T[] a) {
                        return null;
                    }

                    @Override
                    public boolean add(Class<? extends Plugin> aClass) {
                        return false;
                    }

                    @Override
                    public boolean remove(Object o) {
                        return false;
                    }

                    @Override
                    public boolean containsAll(Collection<?> c) {
                        return false;
                    }

                    @Override
                    public boolean addAll(Collection<? extends Class<? extends Plugin>> c) {
                        return false;
                    }

                    @Override
                    public boolean removeAll(Collection<?> c) {
                        return false;
                    }

                    @Override
                    public boolean retainAll(Collection<?> c) {
                        return false;
                    }

                    @Override
                    public void clear() {
                        // not implemented
                    }
                }).addTransportAddress(new InetSocketTransportAddress(host, tcpPort));
            }
            // This client only serves as a reachability check. The call below closes it and builds
            // the client that is actually stored, this time with the connection listener attached.
            testTransportClientConnection(client);

            // Passes the host name, not the address, so the three-argument method resolves it
            // again.
            Elasticsearch.connectTransportClient(host.getHostName(), configuration.getClusterName(), tcpPort);
            NodeConnectionHandler.setNotifiedForStatus(false);
        }
    }

    /**
     * Method to connect TransportClient
     *
     * @throws Exception
     */
    public static void connectTransportClient(String clusterName, int tcpport) throws Exception {
        // Connects to the loopback address, passed as its text form.
        Elasticsearch.connectTransportClient(InetAddress.getLoopbackAddress().getHostAddress(), clusterName, tcpport);
    }

    /**
     * Closes any current client and builds a new one to the given host and port. It passes a
     * NodeConnectionHandler to PreBuiltTransportClient as the host failure listener, adding the
     * Search Guard plugin when security is enabled. The new client is stored before it is tested,
     * and a failed test prints the trace and rethrows.
     */
    public static void connectTransportClient(String hostName, String clusterName, int tcpport) throws Exception {
        try {
            closeClient();

            logger.info("Building new ES Node with transport client settings host " + hostName + "\tclusterName:" + clusterName + " Port=" + tcpport);

            if (ESSecurity.isSecurityEnabled()) {
                Settings transportSettings = ESSecurity.getSettingsWithCertConfiguration();
                client = new PreBuiltTransportClient(transportSettings, PLUGINS_TO_INSTALL, new NodeConnectionHandler()).addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(hostName), tcpport));
            } else {
                Settings transportSettings = ESSecurity.getSettingsWithOutCertConfiguration();
                client = new PreBuiltTransportClient(transportSettings, new Collection<Class<? extends Plugin>>() {
                    @Override
                    public int size() {
                        return 0;
                    }

                    @Override
                    public boolean isEmpty() {
                        return false;
                    }

                    @Override
                    public boolean contains(Object o) {
                        return false;
                    }

                    @Override
                    public Iterator<Class<? extends Plugin>> iterator() {
                        return null;
                    }

                    @Override
                    public Object[] toArray() {
                        return new Object[0];
                    }

                    @Override
                    public <T> T[] toArray(T[] a) {
                        return null;
                    }

                    @Override
                    public boolean add(Class<? extends Plugin> aClass) {
                        return false;
                    }

                    @Override
                    public boolean remove(Object o) {
                        return false;
                    }

                    @Override
                    public boolean containsAll(Collection<?> c) {
                        return false;
                    }

                    @Override
                    public boolean addAll(Collection<? extends Class<? extends Plugin>> c) {
                        return false;
                    }

                    @Override
                    public boolean removeAll(Collection<?> c) {
                        return false;
                    }

                    @Override
                    public boolean retainAll(Collection<?> c) {
                        return false;
                    }

                    @Override
                    public void clear() {
                        // not implemented
                    }
                }, new NodeConnectionHandler()).addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(hostName), tcpport));
            }


            testTransportClientConnection(client);
            logger.info("Transport client created");
            // The status notification flag is reset only once the connection test has passed.
            NodeConnectionHandler.setNotifiedForStatus(false);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Closes the client but leaves the field pointing at it; the reconnect and restart paths
     * overwrite or null it right after.
     */
    public static void closeClient() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Method to test TransportClient conn
     *
     * @return
     * @throws Exception
     */
    public static boolean testTransportClientConnection() throws Exception {
        return testTransportClientConnection(client);
    }

    /**
     * Either returns true or throws: it throws when the cluster-state request fails and also when
     * client is null, so callers use the exception as the "not connected" signal.
     */
    public static boolean testTransportClientConnection(Client client) throws Exception {
        client.admin().cluster().prepareState().execute().get();
        return true;
    }

    /**
     * Method to return the Transport client object
     *
     * @return Transport client
     */
    public static TransportClient getTransportClient() {
        return client;
    }

    /**
     * Closes the current client before replacing it; passing null leaves no client for getClient
     * to return.
     */
    public static void setTransportClient(TransportClient tranportClient) {
        if (client != null) {
            try {
                client.close();
            } catch (Exception e) {
                logger.info("Failed to close the client");
            }
        }
        Elasticsearch.client = tranportClient;
    }

    public static ESConfiguration getConfiguration() {
        return configuration;
    }

    public static void setConfiguration(ESConfiguration config) {
        Elasticsearch.configuration = config;
    }

    // Share Folder
    public static ArrayList<String> getCommandsToShareFolder(String folderlocation, String shareName, String account) {

        // On Windows this builds net share <name>="<path>" /GRANT:<account>,FULL; on any other
        // system the list is empty. The caller runs the command.
        ArrayList<String> list = new ArrayList<>();

        String quotes = "\"";
        if (DAEUtils.getIsWindows()) {
            list.add("net");
            list.add("share");
            list.add(shareName + "=" + quotes + folderlocation + quotes);
            list.add("/GRANT:" + account + ",FULL");
        }

        return (list);
    }

    public static ArrayList<String> getCommandsToEnableGuestAccess(String folderlocation, String shareName) {

        // Builds net user guest /active:yes on Windows and an empty list elsewhere; the folder and
        // share name are not used in the command.
        ArrayList<String> list = new ArrayList<>();

        if (DAEUtils.getIsWindows()) {
            list.add("net");
            list.add("user");
            list.add("guest");
            list.add("/active:yes");
        }

        return (list);
    }

    public static ArrayList<String> getCommandsToGrantPermissionForGuest(String folderlocation, String user, String shareName) {

        // Builds an icacls command that grants full control ((OI)(CI)F, inherited by files and
        // subfolders) to the given user, enables inheritance and applies recursively with /T. The
        // list is empty off Windows.
        ArrayList<String> list = new ArrayList<>();

        String quotes = "\"";
        if (DAEUtils.getIsWindows()) {
            list.add("Icacls");
            list.add(quotes + folderlocation + quotes);
            list.add("/grant");
            list.add(user + ":(OI)(CI)F");
            list.add("/inheritance:e");
            list.add("/T");
        }
        return (list);
    }

    public static ArrayList<String> getCommandsToRemoveShare(String shareName) {

        // net share <name> /Y /DELETE removes the share without a prompt; the list is empty off
        // Windows.
        ArrayList<String> list = new ArrayList<>();

        if (DAEUtils.getIsWindows()) {
            list.add("net");
            list.add("share");
            list.add(shareName);
            list.add("/Y");
            list.add("/DELETE");
        }

        return (list);
    }

    /**
     * Reloads the properties on each call, so the value reflects the file on disk. A missing or
     * empty node.child.tcpPort gives 9300, and a non-numeric value throws NumberFormatException.
     */
    public static int getChildProductTCPPort() {
        Node.reloadDaeProperties();
        String tcpPort = Node.getDaeProperties().getProperty("node.child.tcpPort");
        logger.info("tcpPort response :" + tcpPort);
        if (tcpPort == null || tcpPort.equalsIgnoreCase("")) {
            return 9300;
        }
        logger.info("returning  :" + tcpPort);
        return Integer.parseInt(tcpPort);
    }

    public static boolean setChildProductTCPPort(String tcpPort) {
        try {
            if (tcpPort != null && tcpPort != "") {
                // Persists the port under node.child.tcpPort in the properties file. The method
                // returns false only on IOException.
                ElasticUtils.savePropertiesToFile(DAEUtils.daePropertiesFilePath, "node.child.tcpPort", tcpPort);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean stopES(boolean overrideBundleCheck, boolean stopWrapper) {
        // Uses the shared configuration.
        return stopES(Elasticsearch.configuration, overrideBundleCheck, stopWrapper);
    }

    /**
     * Only a node whose node.type is esprocess stops anything; other node types return true. A
     * separately run node without the override also returns true. With stopWrapper set and the
     * anchor file present, the result is whether deleting the file worked; otherwise the result
     * comes from the PID-based stop. An exception returns false, and a null node.type lands there
     * as well.
     */
    public static boolean stopES(ESConfiguration configuration, boolean overrideBundleCheck, boolean stopWrapper) {

        try {
            String nodeType = Node.getDaeProperties().getProperty("node.type");
            if (!nodeType.equalsIgnoreCase("esprocess")) {
                logger.info("ES process not destroyed as the process type is not esprocess");
                return true;
            }
            String anchorFilePath = configuration.getElasticsearchWrapperAnchorFile();
            File anchorFile = new File(anchorFilePath);
            boolean success = false;
            if (configuration.isStartSeparateProcess() && !overrideBundleCheck) {
                logger.info("ES process not destroyed as the product is bundled");
                success = true;
                return success;
            }
            if (stopWrapper && anchorFile.exists()) {
                logger.info("Stopping ES by deleting the anchor file, File: " + configuration.getElasticsearchWrapperAnchorFile());
                success = anchorFile.delete();

            } else {
                success = Elasticsearch.stop(configuration, overrideBundleCheck);
            }
            if (!success) {
                logger.severe("Failed to stop ES");
            }
            return success;
        } catch (Exception e) {
            logger.severe("Exception occurred while stopping ES " + e.getMessage());
            return false;
        }
    }

    public static boolean checkESStatus() {
        // Waits for the node to come up.
        return checkESStatus(true);
    }

    /**
     * With checkStart true it polls every 5 s and returns true as soon as the node answers, or
     * false once the limit runs out. With checkStart false it returns true on the first poll that
     * finds the node down and sleeps 5 s while it is still up, so it returns false if the node
     * keeps answering for the whole limit. An interrupted sleep just continues the loop.
     */
    public static boolean checkESStatus(boolean checkStart) {
        long startTime = System.currentTimeMillis();
        boolean flag = false;
        boolean isESRunning = false;
        while (((System.currentTimeMillis()) - startTime) < DAEUtils.ELASTICSEARCH_SERVICE_WAITING) {
            logger.info("Checking if elasticearch status with checkStart as" + checkStart + " " + ((System.currentTimeMillis()) - startTime));
            isESRunning = Elasticsearch.isESRunnig();
            if (isESRunning && checkStart) {
                flag = true;
                break;
            }
            if (isESRunning || checkStart) {
                try {
                    Thread.sleep(5000);
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
            }
            flag = true;
            break;

        }
        return flag;
    }


    /**
     * Mutates the shared configuration in place, since esConfiguration is the same object. A
     * bundled node takes node.integrated.tcp.port. Otherwise node.transport.local.port is kept if
     * free or replaced by a free port from 9300 to 9400, and -1 from that search aborts with an
     * exception. The method then sets the host IP, paths, integration, unicast hosts and
     * separate-process mode, saves the host and port to files and writes the YAML.
     */
    public static boolean updateElasticConfig() throws Exception {

        ESConfiguration esConfiguration = configuration;

        esConfiguration.setIsBundled(DAEUtils.isBundled);
        esConfiguration.setNodeName(ESClusterUtil.getLocalhostNodeName());

        // Reloads so that port and path properties changed on disk since the last read are used.
        Node.reloadDaeProperties();

        if (DAEUtils.isBundled) {
            esConfiguration.setTcpport(Integer.parseInt(Node.getDaeProperties().getProperty("node.integrated.tcp.port")));
        } else {
            int tcpPort = Integer.valueOf(Node.getDaeProperties().getProperty("node.transport.local.port"));
            if (!ESClusterUtil.isPortAvailable(esConfiguration.getHostName(), tcpPort)) {
                logger.severe("Previous port is not available");
                tcpPort = Utils.getFreeTCPPortInRange(esConfiguration.getHostName(), 9300, 9400);
                if (tcpPort == -1) {
                    logger.severe("Couldn't Start Elasticsearch. No port available for ES");
                    throw new Exception("No port available for ES");
                } else {
                    esConfiguration.setTcpport(tcpPort);
                }
            } else {
                esConfiguration.setTcpport(tcpPort);
            }
        }

        esConfiguration.setHostIP(ElasticUtils.getLocalhostIP());

        esConfiguration.setDataPath(DAEUtils.getESdataPaths());

        esConfiguration.setESPath(DAEUtils.getESPath());

        esConfiguration.setSnapshotPath(Node.getDaeProperties().getProperty("node.repo.sharedlocation"));

        esConfiguration.setIsIntegrated(DAEUtils.getIsWindows() ? ESClusterUtil.isIntegratedWithParentProduct() : false);
        // configuration and esConfiguration are the same object, so the unicast lookup already
        // sees the port and host IP set above.
        esConfiguration.setUnicastHosts(ElasticUtils.getUnicastHosts(DAEUtils.isBundled, configuration));
        esConfiguration.setStartSeparateProcess(DAEUtils.isBundled);

        try {
            // A failure to canonicalise is only printed, which leaves the earlier paths in place
            // for the remaining files.
            esConfiguration.setElasticsearchWrapperAnchorFile(new File(DAEUtils.elasticsearchWrapperAnchorFile).getCanonicalPath());
            esConfiguration.setElasticsearchWrapperFile(new File(DAEUtils.elasticsearchWrapperFile).getCanonicalPath());
            esConfiguration.setElasticsearchActionFile(new File(DAEUtils.elasticsearchActionFile).getCanonicalPath());
            esConfiguration.setPidFileLocation(new File(DAEUtils.esPidFile).getCanonicalPath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        Elasticsearch.setConfiguration(esConfiguration);
        ElasticUtils.savehostNameToFile(esConfiguration.getHostIP());
        ElasticUtils.saveTcpPortToFile(esConfiguration.getTcpport());
        return updateElasticConfig(esConfiguration, DAEUtils.elasticsearchYMLFilePath);
    }


    public static boolean updateElasticConfig(ESConfiguration esconfig) throws JSONException {
        // Writes to the default YAML location from DAEUtils.
        return updateElasticConfig(esconfig, DAEUtils.elasticsearchYMLFilePath);
    }

    /**
     * Collects the settings to write and the keys to delete, and leaves the YAML edit to
     * FileUtils.updateYMLFile. It binds to all interfaces and publishes the host IP. With security
     * on it writes Search Guard transport TLS with certificate paths relative to the node's
     * config, with HTTP TLS disabled. With security off it sets searchguard.disabled and removes
     * those keys so old TLS entries do not remain. Attributes such as {"rack":"r1"} become
     * node.attr.rack: r1, and an empty unicast host list removes discovery.zen.ping.unicast.hosts.
     */
    public static boolean updateElasticConfig(ESConfiguration esconfig, String ymlFileLocation) throws JSONException {
        Map<String, Object> paramsMap = new HashMap<>();
        Set<String> keysToRemove = new HashSet<>();
        paramsMap.put("cluster.name", esconfig.getClusterName());
        paramsMap.put("node.name", esconfig.getNodeName());
        paramsMap.put("transport.tcp.port", esconfig.getTcpport());
        paramsMap.put("network.bind_host", "0.0.0.0");
        paramsMap.put("network.publish_host", esconfig.getHostIP());
        paramsMap.put("path.logs", esconfig.getESPath() + File.separator + "logs");
        paramsMap.put("path.data", esconfig.getDataPath());
        paramsMap.put("path.repo", esconfig.getSnapshotPath());
        if (ESSecurity.isSecurityEnabled()) {
            paramsMap.put("searchguard.disabled", false);
            paramsMap.put("searchguard.nodes_dn", new String[]{esconfig.getNodeDN()});
            paramsMap.put("searchguard.authcz.admin_dn", new String[]{esconfig.getHostDN()});
            paramsMap.put("searchguard.ssl.http.pemtrustedcas_filepath", "certificates/root_ca.pem");
            paramsMap.put("searchguard.ssl.transport.pemcert_filepath", "certificates/localnode.pem");
            paramsMap.put("searchguard.ssl.transport.pemkey_filepath", "certificates/localnode.key");
            paramsMap.put("searchguard.ssl.transport.pemtrustedcas_filepath", "certificates/root_ca.pem");
            paramsMap.put("searchguard.ssl.transport.enforce_hostname_verification", "false");
            paramsMap.put("searchguard.ssl.transport.resolve_hostname", "false");
            paramsMap.put("searchguard.ssl.http.enabled", false);
            paramsMap.put("searchguard.ssl.http.pemcert_filepath", "certificates/localnode.pem");
            paramsMap.put("searchguard.ssl.http.pemkey_filepath", "certificates/localnode.key");
        } else {
            paramsMap.put("searchguard.disabled", true);
            keysToRemove.add("searchguard.nodes_dn");
            keysToRemove.add("searchguard.authcz.admin_dn");
            keysToRemove.add("searchguard.ssl.http.pemtrustedcas_filepath");
            keysToRemove.add("searchguard.ssl.transport.pemcert_filepath");
            keysToRemove.add("searchguard.ssl.transport.pemkey_filepath");
            keysToRemove.add("searchguard.ssl.transport.pemtrustedcas_filepath");
            keysToRemove.add("searchguard.ssl.transport.enforce_hostname_verification");
            keysToRemove.add("searchguard.ssl.transport.resolve_hostname");
            keysToRemove.add("searchguard.ssl.http.enabled");
            keysToRemove.add("searchguard.ssl.http.pemcert_filepath");
            keysToRemove.add("searchguard.ssl.http.pemkey_filepath");
        }
        if (esconfig.getAttributes().length() > 0) {
            JSONObject attributes = esconfig.getAttributes();
            Iterator itr = attributes.keys();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                paramsMap.put("node.attr." + key, attributes.get(key));
            }
        }

        if (esconfig.getUnicastHosts() != null && !esconfig.getUnicastHosts().isEmpty()) {
            paramsMap.put("discovery.zen.ping.unicast.hosts", esconfig.getUnicastHosts());
        } else {
            keysToRemove.add("discovery.zen.ping.unicast.hosts");
        }
        return FileUtils.updateYMLFile(ymlFileLocation, paramsMap, keysToRemove);
    }

    /**
     * Connects a transport client before starting the indexer.
     */
    public static void init() throws Exception {
        init(true);
    }

    /**
     * With connectTransportClient true it builds and tests a client exactly as
     * connectTransportClient does, and the three-argument call then replaces it with the
     * listener-enabled client. LogIndexer.init and the post-start security step run in both modes
     * with whatever client is stored. Any failure closes the client and rethrows, which
     * restartWrapper relies on to report a failed restart.
     */
    public static void init(boolean connectTransportClient) throws Exception {
        try {
            logger.info("Init Elasticsearch with connectTransportClient " + connectTransportClient);
            if (connectTransportClient) {
                closeClient();
                InetAddress host = InetAddress.getLoopbackAddress();
                int tcpPort = Elasticsearch.configuration.getTcpport();
                String nodeType = Node.getDaeProperties().getProperty("node.type");
                if (nodeType.equalsIgnoreCase("transport")) {
                    tcpPort = Integer.valueOf(Node.getDaeProperties().getProperty("node.transport.port"));
                    host = InetAddress.getByName(Node.getDaeProperties().getProperty("node.transport.host"));
                }

                if (ESSecurity.isSecurityEnabled()) {
                    Settings transportSettings = ESSecurity.getSettingsWithCertConfiguration();
                    client = new PreBuiltTransportClient(transportSettings, PLUGINS_TO_INSTALL).addTransportAddress(new InetSocketTransportAddress(host, tcpPort));
                } else {
                    Settings transportSettings = ESSecurity.getSettingsWithOutCertConfiguration();
                    client = new PreBuiltTransportClient(transportSettings, new Collection<Class<? extends Plugin>>() {
                        @Override
                        public int size() {
                            return 0;
                        }

                        @Override
                        public boolean isEmpty() {
                            return false;
                        }

                        @Override
                        public boolean contains(Object o) {
                            return false;
                        }

                        @Override
                        public Iterator<Class<? extends Plugin>> iterator() {
                            return null;
                        }

                        @Override
                        public Object[] toArray() {
                            return new Object[0];
                        }

                        @Override
                        public <T> T[] toArray(T[] a) {
                            return null;
                        }

                        @Override
                        public boolean add(Class<? extends Plugin> aClass) {
                            return false;
                        }

                        @Override
                        public boolean remove(Object o) {
                            return false;
                        }

                        @Override
                        public boolean containsAll(Collection<?> c) {
                            return false;
                        }

                        @Override
                        public boolean addAll(Collection<? extends Class<? extends Plugin>> c) {
                            return false;
                        }

                        @Override
                        public boolean removeAll(Collection<?> c) {
                            return false;
                        }

                        @Override
                        public boolean retainAll(Collection<?> c) {
                            return false;
                        }

                        @Override
                        public void clear() {
                        }
                    }).addTransportAddress(new InetSocketTransportAddress(host, tcpPort));
                }

                // Only a reachability check: the next call closes this client and stores a new one
                // with the connection listener.
                Elasticsearch.testTransportClientConnection(client);

                Elasticsearch.connectTransportClient(host.getHostName(), configuration.getClusterName(), tcpPort);

                logger.info("Transport client connected ");
            }
            // LogIndexer is started on the stored client; with connectTransportClient false no new
            // client is made before this point.
            LogIndexer.init(client);
            ESSecurity.postStartElasticsearch();
            logger.info("Log indexer init done");
        } catch (Exception e) {
            closeClient();
            logger.severe("Exception while init Elasticsearch" + e.getMessage());
            throw e;
        }
    }

}
