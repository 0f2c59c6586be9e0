/*
 * Runs a local Elasticsearch node and hands out REST clients that point at it. Startup either
 * reuses a node already answering on the HTTP port in elasticsearch.yml, or picks free HTTP and
 * transport ports, writes them into the yml, launches the batch script with heap options, and
 * polls until the node answers with the expected cluster name. A single monitor object serializes
 * start and restart, and the startingElasticSearch flag makes client getters wait on that monitor
 * until startup calls notifyAll. A failure listener on the shared client restarts the node when a
 * request fails and no start is under way. Stopping closes the bulk processor and shared clients,
 * then destroys the process whose id is in the pid file.
 */
package com.zoho.za.ueba.common.es;

import com.manageengine.ads.fw.onpremise.util.FileUtil;
import com.sun.management.OperatingSystemMXBean;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.FileUtils;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.UebaPaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.elasticsearch.action.main.MainResponse;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.json.JSONObject;

import sun.management.ManagementFactoryHelper;

public class ESUtil
{
    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private ESUtil()
    {
    }

    private static final String HOST_NAME    = "localhost";
    private static final String NODE_NAME    = "UEBA-NODE1";
    private static final String CLUSTER_NAME = "UEBA-CLUSTER";

    /**
     * Defaults only: checkElasticsearchSetup and startES overwrite these, and every client builder
     * reads esHttpPort at the time it is called.
     */
    private static int    esHttpPort           = 9230;
    private static int    esTcpPort            = 9330;
    private static RestClientBuilder restClientBuilder     = null;
    private static RestHighLevelClient restHighLevelClient    = null;
    private static RestClient restClient                = null;
    /**
     * Starts as true, so any getter called before the first start finishes blocks in
     * checkForElasticsearchLock until startES sets it to false and calls notifyAll.
     */
    private static AtomicBoolean    startingElasticSearch     = new AtomicBoolean(true);
    /**
     * Monitor for start, restart, wait and notifyAll; notifyAll in startES needs this monitor
     * held, which startElasticsearch, restartES and the failure listener provide.
     */
    private static final Object lock                  = new Object();
    public static final int                   RETRY_COUNT               = 3;
    public static final int                   TIMEOUT_SECS              = 60;
    private static final int                  WAIT_TIME_MILLI_SECS      = 1000 * 6;
    
    private static final Logger LOGGER = LogWriter.ES;
    
    /**
     * Heap size in MB, parsed from the final ES_JAVA_OPTS string as a side effect of
     * getESJAVAOpts.
     */
    private static Long localESHeapSize = null;

    /**
     * @description: function used for execute process
     */
    private static Process execute(String workingDirectory, String fileName, ArrayList<String> arguments, boolean writeLog)
    {
        try
        {
            // The script path becomes argv[0], so the caller's list is changed in place.
            arguments.add(0, workingDirectory + File.separator + fileName);
            ProcessBuilder processBuilder = new ProcessBuilder(arguments);
            processBuilder.directory(new File(workingDirectory));
            // If JAVA_HOME is unset, getenv returns null and the File constructor throws; the
            // catch below then logs it and null is returned.
            processBuilder.environment().put("JAVA_HOME", new File(System.getenv("JAVA_HOME")).getAbsolutePath());
            processBuilder.environment().put("ES_PATH_CONF", UebaPaths.ES_CONF_PATH);
            // Computed on every launch, which also refreshes localESHeapSize.
            processBuilder.environment().put("ES_JAVA_OPTS", getESJAVAOpts());
            // startES passes false, so the node's output is then not captured here.
            if(writeLog)
            {
                File esDataDir = new File(UebaPaths.ES_LOGS_PATH);
                if (!esDataDir.exists())
                {
                    esDataDir.mkdir();
                }
                File esLogDir = new File(UebaPaths.ES_LOGS_PATH + File.separator + "log");
                if (!esLogDir.exists())
                {
                    esLogDir.mkdir();
                }
                // The log is named after the script, for example elasticsearch.bat.txt, and is
                // appended to across launches with stderr merged into it.
                File log = new File(UebaPaths.ES_LOGS_PATH + File.separator + "log" + File.separator + fileName + ".txt");
                log.createNewFile();
                processBuilder.redirectErrorStream(true);
                processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
            }
            // Returns at once without waiting; callers poll the HTTP port to learn when the node
            // is ready.
            Process process = processBuilder.start();
            return process;
        }
        catch (Exception e)
        {
            LOGGER.severe("Exception in ESUtil.executeWithRetry: " + LogWriter.getStackTrace(e));
        }
        return null;
    }
    
    /**
     * Uses one third of physical RAM in MB, capped at max and raised to at least 1024. A 32-bit
     * process always gets 1024. With 16 GB (16384 MB) of RAM: 5461, or 2048 when max is 2048. With
     * 2 GB of RAM: 682, raised to 1024.
     */
    private static int getHeapSize(int max)
    {
        if(GeneralUtil.is32BitProcess())
        {
            return 1024;
        }
        double systemRAMInMB = ((OperatingSystemMXBean)ManagementFactoryHelper.getOperatingSystemMXBean()).getTotalPhysicalMemorySize()/1024.0/1024.0;
        int heapSize = (int)(systemRAMInMB/3);
        if (heapSize > max)
        {
            heapSize = max;
        }
        if(heapSize < 1024) 
        {
            LOGGER.info("ESUtil.getHeapSize(): heapSize less than 1GB. Hence setting default size 1GB.");
            heapSize = 1024;
        }
        return heapSize;
    }
    
    /**
     * Takes the first line starting with -Xms and joins it to the line after it, which is expected
     * to hold -Xmx. Falls back to 1024m for both when the file has no such line or cannot be read.
     */
    private static String getESJAVAOptsFromFile()
    {
        String esJavaOpts = "-Xms1024m -Xmx1024m";
        
        FileReader reader = null;
        BufferedReader textReader = null;
        
        try
        {
            reader = new FileReader( UebaPaths.ES_JVM_OPTIONS_PATH );
            textReader = new BufferedReader( reader );
            String line;
            while( (line = textReader.readLine()) != null )
            {
                if( !line.startsWith("-Xms") )
                {
                    continue;
                }
                // If the -Xms line is the last line, readLine returns null and the result ends in
                // " null".
                esJavaOpts = line + " " + textReader.readLine(); 
                break;
            }
            LOGGER.info("ESUtil.getESJAVAOptsFromFile(): Using " + esJavaOpts);
        }
        catch (Exception ex)
        {
            LOGGER.severe("Exception in ESUtil.getESJAVAOptsFromFile: " + LogWriter.getStackTrace(ex));
        }
        finally
        {
            try
            {
                if (textReader != null)
                {
                    textReader.close();
                }
                
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (Exception ex)
            {
                LOGGER.severe("Exception in ESUtil.getESJAVAOptsFromFile: " + LogWriter.getStackTrace(ex));
            }
        }
        
        return esJavaOpts;
    }
    
    /**
     * The result is stored in the system params. It is recomputed whenever the stored value is
     * absent or differs from the string read from the file.
     */
    private static String getESJAVAOpts()
    {
        String esJavaOpts = getESJAVAOptsFromFile();
        try
        {
            String valueFromSystemParams = GeneralUtil.getSysParams("ES_JAVA_OPTS");
            if( valueFromSystemParams == null || !valueFromSystemParams.equalsIgnoreCase(esJavaOpts) )
            {
                int heapSizeFromFile = 1024;
                // contains("g") tests the whole string. "-Xms2g -Xmx2g" splits on "g -Xmx" into
                // "-Xms2" and "2g"; dropping the last character gives 2, which becomes 2048 MB.
                // "-Xms1024m -Xmx1024m" yields "1024m", which gives 1024.
                if( esJavaOpts.contains("g") )
                {
                    heapSizeFromFile = Integer.parseInt(esJavaOpts.split("g -Xmx")[1].substring(0, esJavaOpts.split("g -Xmx")[1].length() - 1));
                    heapSizeFromFile = heapSizeFromFile * 1024;
                }
                else
                {
                    heapSizeFromFile = Integer.parseInt(esJavaOpts.split("m -Xmx")[1].substring(0, esJavaOpts.split("m -Xmx")[1].length() - 1));
                }
                LOGGER.info("ESUtil.getESJAVAOpts(): heapSizeFromFile " + heapSizeFromFile);
                // The size from the file acts only as the upper cap for the RAM-based size. The
                // rewritten string is always in MB, so the "m -Xmx" parse below fits it.
                int heapSize = getHeapSize(heapSizeFromFile);
                esJavaOpts = "-Xms" + heapSize + "m -Xmx" + heapSize + "m";
                GeneralUtil.updateSystemParams("ES_JAVA_OPTS", esJavaOpts);
            }
            else 
            {
                esJavaOpts = valueFromSystemParams;
            }
        }
        catch (Exception e)
        {
            LOGGER.severe("Exception in ESUtil.getESJAVAOpts: " + LogWriter.getStackTrace(e));
        }
        LOGGER.info("ESUtil.getESJAVAOpts(): Using " + esJavaOpts);
        // For example, "-Xms5461m -Xmx5461m" gives 5461.
        localESHeapSize = Long.parseLong(esJavaOpts.split("m -Xmx")[1].substring(0, esJavaOpts.split("m -Xmx")[1].length() - 1));
        return esJavaOpts;
    }
    
    /**
     * Returns the port from the first line containing "http.port: ", taking the second
     * space-separated token, so "http.port: 9231" gives 9231. Returns null when no line matches or
     * the file or number cannot be read.
     */
    private static Integer findPortFromConfFile()
    {
        String line = null;
        BufferedReader bufferedReader = null;
        try
        {
            String fileName = UebaPaths.ES_CONF_PATH + File.separator + "elasticsearch" + ".yml";
            bufferedReader = new BufferedReader(new FileReader(fileName));
            while ((line = bufferedReader.readLine()) != null)
            {
                if (line.contains("http.port: "))
                {
                    return Integer.parseInt(line.split(" ")[1]);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.severe("Exception in ESUtil.findPortFromConfFile: " + LogWriter.getStackTrace(e));
        }
        finally
        {
            try
            {
                if ( bufferedReader != null )
                {
                    bufferedReader.close();
                }
            }
            catch (Exception e)
            {
                LOGGER.severe("Exception in ESUtil.findPortFromConfFile: " + LogWriter.getStackTrace(e));
            }
        }
        return null;
    }

    /**
     * GeneralUtil.getPort returning 0 is treated as no free port. Each static port is updated only
     * after its yml edit succeeds. A failure on the transport port therefore leaves the new HTTP
     * port already written. Any exception yields false.
     */
    private static boolean checkElasticsearchSetup()
    {
        try
        {
            int port = GeneralUtil.getPort(9230, 9290, 0);
            if( port == 0 )
            {
                throw new Exception("No port available in the range 9230 - 9290");
            }
            if( !FileUtils.editFile(UebaPaths.ES_CONF_PATH + File.separator + "elasticsearch" + ".yml", "http.port: ", "http.port: " + port) )
            {
                throw new Exception("Unable to edit elasticsearch.yml file");
            }
            esHttpPort = port;
            port = GeneralUtil.getPort(9330, 9400, 0);
            if( port == 0 )
            {
                throw new Exception("No transport tcp port available in the range 9300 - 9400");
            }
            if( !FileUtils.editFile(UebaPaths.ES_CONF_PATH + File.separator + "elasticsearch" + ".yml", "transport.tcp.port: ", "transport.tcp.port: " + port) )
            {
                throw new Exception("Unable to edit elasticsearch.yml file while editing transport.tcp.port: " + port);
            }
            esTcpPort = port;
            return true;
        }
        catch (Exception e)
        {
            LOGGER.severe("Exception in ESUtil.checkElasticsearchSetup: " + e);
        }
        return false;
    }

    public static void startElasticsearch()
    {
        // Holding the monitor here is required because startES calls notifyAll.
        synchronized (lock)
        {
            startES();
        }
    }
    
    public static boolean restartES()
    {
        synchronized (lock)
        {
            LOGGER.severe("Inside ESUtil.restartES()");
            // Returns true without launching if a start is under way or the node already answers.
            if( isElasticsearchStartedOrBeingStarted() ) 
            {
                return true;
            }
            LOGGER.info("ESUtil.restartES() :: Restarting Elasticsearch...");
            return startES();
        }
    }
    
    /**
     * Returns true on each path that gets past launching, even if waiting timed out. Only
     * exceptions yield false.
     */
    private static boolean startES()
    {
        try
        {
            Integer prevPort = findPortFromConfFile();
            // Reuses a node that already answers with the expected cluster name at the configured
            // port, so no second instance is launched.
            if ( prevPort != null && isElasticsearchStarted(prevPort) )
            {
                //if elasticsearch is already started
                esHttpPort = prevPort;
                LOGGER.info("Elasticsearch already running at http port: " + esHttpPort);
                initializeRestClients();
                startingElasticSearch.set(false);
                lock.notifyAll();
                return true;
            }
            // If new ports cannot be set and the yml has no http.port either, clients are built on
            // the current esHttpPort and no process is launched.
            if ( !checkElasticsearchSetup() )
            {
                if ( (prevPort = findPortFromConfFile()) == null )
                {
                    initializeRestClients();
                    startingElasticSearch.set(false);
                    lock.notifyAll();
                    return true;
                }
            }
            // Re-reads the yml so that esHttpPort matches what the node will bind, even after a
            // partial setup.
            if ( (prevPort = findPortFromConfFile() ) != null )
            {
                esHttpPort = prevPort;
            }
            // Set before launching so that getters called from now on block until the clients
            // exist.
            startingElasticSearch.set(true);
            File pluginsDir = new File(UebaPaths.ES_PATH + File.separator + "plugins");
            if ( !pluginsDir.exists() )
            {
                pluginsDir.mkdir();
            }
            LOGGER.info("Starting Elasticsearch...");
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add("-Enode.name=" + NODE_NAME);
            arguments.add("-p" + "elasticsearch-pid.txt");
            // The process handle is not kept. The -p option makes the node write the pid file that
            // stopElasticsearch reads later.
            execute(UebaPaths.ES_BIN, "elasticsearch.bat", arguments, false);
            // Timeouts there are logged, not thrown, so the clients are built and waiters released
            // either way.
            waitForElasticsearchToGetStarted();
            initializeRestClients();
            startingElasticSearch.set(false);
            lock.notifyAll();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Sends a stop request and returns without waiting for the process to exit. Every failure is
     * logged, never thrown.
     */
    public static void stopElasticsearch()
    {
        try
        {
            // Done before the clients are closed and nulled.
            ESIndexer.closeBulkProcessor();
            closeRestClients();
            File pidFile = new File(UebaPaths.ES_PATH + File.separator + "elasticsearch-pid.txt");
            if ( !pidFile.exists() )
            {
                LOGGER.severe("ESUtil.stopElasticsearch: pid unavailable");
                return;
            }
            String fileContent = FileUtil.getFileContent(UebaPaths.ES_PATH + File.separator + "elasticsearch-pid.txt", "");
            if ( fileContent == null)
            {
                LOGGER.severe("ESUtil.stopElasticsearch: pid unavailable");
                return;
            }
            // The file content must be a bare number, or parseLong throws and the error is logged.
            long processId = Long.parseLong(fileContent);
            // Does nothing when no process has that id.
            ProcessHandle.of(processId).ifPresent(ProcessHandle::destroy);
            LOGGER.info("ESUtil.stopElasticsearch: Stop signal sent to Elasticsearch. pid: " + processId);
        }
        catch (Exception e)
        {
            LOGGER.severe("Exception in ESUtil.stopElasticsearch: " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Uses a throwaway client for each probe. It returns true only when ping succeeds and the
     * cluster name equals UEBA-CLUSTER, so a node with another cluster name on the port counts as
     * not started.
     */
    private static boolean isElasticsearchStarted(int esHttpPort)
    {
        RestHighLevelClient client = null;
        try
        {
            client = new RestHighLevelClient(RestClient.builder(new HttpHost(HOST_NAME, esHttpPort)));
            if( client.ping(new Header[0]) )
            {
                MainResponse response = client.info(new Header[0]);
                return response.getClusterName().value().equals(CLUSTER_NAME);
            }
        }
        catch (Exception e)
        {
            // unreachable or failing node counts as not started
        }
        finally
        {
            try
            {
                client.close();
            }
            catch (Exception e)
            {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
        return false;
    }
    
    public static boolean isElasticsearchStarted()
    {
        return isElasticsearchStarted(esHttpPort);
    }

    /**
     * Polls once a second. After 600000 ms it throws into its own catch, so it returns normally
     * either way and callers cannot tell a timeout from success.
     */
    public static void waitForElasticsearchToGetStarted()
    {
        try
        {
            long startTime = System.currentTimeMillis();
            LOGGER.info("Waiting for Elasticsearch to start...");
            while( !isElasticsearchStarted() )
            {
                Thread.sleep(1000);
                if( System.currentTimeMillis() - startTime > 600000 ) 
                {
                    throw new Exception("Waited for more than 10 minutes for Elasticsearch to start...");
                }
            }
            LOGGER.info("Elasticsearch started at http port: " + esHttpPort);
        }
        catch (Exception e)
        {
            LOGGER.severe("Exception in ESUtil.waitForElasticsearchToGetStarted: " + e);
        }
    }

    /**
     * Waits once, and only while a start is marked in progress. It returns after notifyAll from
     * startES, or after an interrupt, which is logged.
     */
    private static void checkForElasticsearchLock()
    {
        synchronized (lock)
        {
            if( startingElasticSearch.get() ) 
            {
                LOGGER.info("Elasticsearch operations locked...");
                try 
                {
                    lock.wait();
                }
                catch (Exception e)
                {
                    LOGGER.severe("Exception in ESUtil.checkForElasticsearchLock: " + LogWriter.getStackTrace(e));
                }
                LOGGER.info("Elasticsearch operations lock released...");
            }
        }
    }

    /**
     * Installed only on the shared clients built in initializeRestClients; per-call clients from
     * the ForRetry methods have no listener and never trigger a restart.
     */
    private static class ElasticsearchFailureListener extends RestClient.FailureListener
    {
        @Override
        public void onFailure(HttpHost host)
        {
            synchronized (lock)
            {
                LOGGER.severe("API called: ElasticsearchFailureListener.onFailure");
                // The check runs under the monitor, so concurrent failures lead to at most one
                // restart while startES holds the flag.
                if ( startingElasticSearch.get() || isElasticsearchStarted() )
                {
                    //elasticsearch instance already started
                    return;
                }
                LOGGER.info("Restarting Elasticsearch...");
                startES();
            }
        }
    }

    /**
     * Both shared clients come from one builder but are separate low-level clients, each with
     * 60000 ms connect, socket and retry timeouts. Earlier clients are not closed here.
     */
    private static void initializeRestClients()
    {
        LOGGER.info("Initializing RestClients...");
        restClientBuilder       = RestClient.builder(new HttpHost(HOST_NAME, esHttpPort))
                                            .setRequestConfigCallback(builder -> builder.setConnectTimeout(TIMEOUT_SECS * 1000).setSocketTimeout(TIMEOUT_SECS * 1000))
                                            .setMaxRetryTimeoutMillis(TIMEOUT_SECS * 1000)
                                            .setFailureListener(new ElasticsearchFailureListener());
        restClient              = restClientBuilder.build();
        restHighLevelClient     = new RestHighLevelClient(restClientBuilder);
    }

    /**
     * Each client is closed on its own. Both fields are nulled in finally even if close throws, so
     * the getters return null until the next initializeRestClients.
     */
    private static void closeRestClients()
    {
        try
        {
            if (restClient != null)
            {
                restClient.close();
            }
        }
        catch (Exception e)
        {
            LOGGER.severe("Exception in ESUtil.closeRestClients 1: " + LogWriter.getStackTrace(e));
        }
        finally
        {
            restClient = null;
        }
        try
        {
            if ( restHighLevelClient != null )
            {
                restHighLevelClient.close();
            }
        }
        catch (Exception e)
        {
            LOGGER.severe("Exception in ESUtil.closeRestClients 2: " + LogWriter.getStackTrace(e));
        }
        finally
        {
            restHighLevelClient = null;
        }
    }

    /**
     * Can return null after stopElasticsearch.
     */
    public static RestClient getRestClient()
    {
        checkForElasticsearchLock();
        return restClient;
    }
    
    public static RestClient getRestClientForRetry(int retryCount, boolean wait)
    {
        return getRestClientForRetry(retryCount, wait, WAIT_TIME_MILLI_SECS, 0);
    }

    /**
     * Builds a new client on each call; the caller releases it through closeClient. The timeout
     * grows with retryCount as (60 + 60 × retryCount) × 1000, so retryCount 2 gives 180000 ms. On
     * exception it retries up to RETRY_COUNT more times, 6 s apart, then sleeps waitTime and falls
     * back to the shared client.
     */
    public static RestClient getRestClientForRetry(int retryCount, boolean wait, int waitTime, int retriedCount)
    {
        try
        {
            if (wait)
            {
                try
                {
                    Thread.sleep(waitTime);
                }
                catch (Exception ex)
                {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
                }
            }
            int timeoutInMilliSec = (TIMEOUT_SECS + (TIMEOUT_SECS * retryCount)) * 1000;
            checkForElasticsearchLock();
            RestClientBuilder restClientBuilder = RestClient.builder(new HttpHost(HOST_NAME, esHttpPort))
                                                            .setRequestConfigCallback(builder -> builder.setConnectTimeout(timeoutInMilliSec).setSocketTimeout(timeoutInMilliSec))
                                                            .setMaxRetryTimeoutMillis(timeoutInMilliSec);
            return restClientBuilder.build();
        }
        catch (Exception e)
        {
            if (retriedCount < RETRY_COUNT)
            {
                LOGGER.severe("Retrying to get RestClientForRetry");
                return getRestClientForRetry(retryCount, true, WAIT_TIME_MILLI_SECS, retriedCount + 1);
            }
            try
            {
                Thread.sleep(waitTime);
            }
            catch (Exception ex)
            {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
            LOGGER.severe("Unable to get RestClientForRetry. Returning restClient.");
            return getRestClient();
        }
    }
    
    /**
     * The identity check keeps the shared client open, so callers can pass back whatever
     * getRestClientForRetry returned, including the fallback.
     */
    public static void closeClient(RestClient restClient)
    {
        if ( restClient == ESUtil.restClient )
        {
            return;
        }
        try
        {
            restClient.close();
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Can return null after stopElasticsearch.
     */
    public static RestHighLevelClient getRestHighLevelClient()
    {
        checkForElasticsearchLock();
        return restHighLevelClient;
    }
    
    public static RestHighLevelClient getRestHighLevelClientForRetry(int retryCount, boolean wait)
    {
        return getRestHighLevelClientForRetry(retryCount, wait, WAIT_TIME_MILLI_SECS, 0);
    }
  
    /**
     * Same timeout formula, retry count and fallback as getRestClientForRetry, but it wraps the
     * builder in a new high-level client.
     */
    private static RestHighLevelClient getRestHighLevelClientForRetry(int retryCount, boolean wait, int waitTime, int retriedCount)
    {
        try
        {
            if (wait)
            {
                try
                {
                    Thread.sleep(waitTime);
                }
                catch (Exception ex)
                {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
                }
            }
            int timeoutInMilliSec = (TIMEOUT_SECS + (TIMEOUT_SECS * retryCount)) * 1000;
            checkForElasticsearchLock();
            RestClientBuilder restClientBuilder = RestClient.builder(new HttpHost(HOST_NAME, esHttpPort))
                                                            .setRequestConfigCallback(builder -> builder.setConnectTimeout(timeoutInMilliSec).setSocketTimeout(timeoutInMilliSec))
                                                            .setMaxRetryTimeoutMillis(timeoutInMilliSec);
            return new RestHighLevelClient(restClientBuilder);
        }
        catch (Exception e)
        {
            if ( retriedCount < RETRY_COUNT )
            {
                LOGGER.severe("Retrying to get RestHighLevelClientForRetry");
                return getRestHighLevelClientForRetry(retryCount, true, WAIT_TIME_MILLI_SECS, retriedCount+1);
            }
            try
            {
                Thread.sleep(waitTime);
            }
            catch (Exception ex)
            {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
            LOGGER.severe("Unable to get RestHighLevelClientForRetry. Returning restHighLevelClient.");
            return getRestHighLevelClient();
        }
    }

    /**
     * Skips the shared instance for the same reason as the RestClient overload.
     */
    public static void closeClient(RestHighLevelClient restHighLevelClient)
    {
        if ( restHighLevelClient == ESUtil.restHighLevelClient )
        {
            return;
        }
        try
        {
            restHighLevelClient.close();
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Any exception during the walk, such as a null message making contains throw, gives false.
     */
    public static boolean isRetryableException(Throwable exception)
    {
        try
        {
            return isRetryableException(exception, 0);
        }
        catch (Exception e)
        {
            return  false;
        }
    }
    
    /**
     * Checks the given throwable and up to three causes (levels 0 to 3). Only the exact substrings
     * "timeout" and "Timeout" match, so "TIMEOUT" does not.
     */
    public static boolean isRetryableException(Throwable exception, int level)
    {
        if ( level > 3 )
        {
            return  false;
        }
        if ( exception.getMessage().contains("timeout") || exception.getMessage().contains("Timeout") )
        {
            return true;
        }
        if ( exception.getCause() != null )
        {
            return isRetryableException(exception.getCause(), level+1);
        }
        return  false;
    }
    
    /**
     * Returns true only when the health call returns 0.
     */
    public static boolean checkHealthAndStopRetrying(boolean retryHealthCheck, String... indices)
    {
        int healthResponse = retryHealthCheck ? ESIndexer.checkIndicesHealthWithRetry(indices) : ESIndexer.checkIndicesHealth(indices);
        if( healthResponse == 0 )
        {
            return true;
        }
        return false;
    }
        
    /**
     * The limit is 2 GiB (2147483648 bytes) of free space on the file system of the working
     * directory. When space is above it and any index exists, the read_only_allow_delete block is
     * cleared on all indices. Elasticsearch sets that block when the disk fills, so clearing it
     * lets writes resume.
     */
    public static boolean spaceCheck()
    {
        //Return true means free disk space is below the limit
        boolean spaceCheckExecute = false;
        try
        {
            long disklimit = 2l*1024*1024*1024;
            if ( new File("./").getFreeSpace() < disklimit ) 
            {
                return true;
            }
            Set indices = ESIndexer.getIndicesSet("");
            if(indices != null && !indices.isEmpty()) 
            {
                ESIndexer.updateSettingsWithRetry("*", new JSONObject().put("index.blocks.read_only_allow_delete", "false"));
            }   
        }
        catch(Exception e) 
        {
            LOGGER.severe("Exception in ESUtil.spaceCheck: "+LogWriter.getStackTrace(e));
        }
        return spaceCheckExecute;
    }
    
    /**
     * True while startup is in progress, even before the node is reachable.
     */
    public static boolean isElasticsearchStartedOrBeingStarted()
    {
        return startingElasticSearch.get() || isElasticsearchStarted();
    }

}
