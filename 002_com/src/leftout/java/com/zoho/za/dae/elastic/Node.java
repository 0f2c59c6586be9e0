/*
 * Starts or connects to Elasticsearch according to the "node.type" property. "esprocess" starts a
 * local node or reuses one already running, then connects a transport client and opens indices;
 * "transport" connects to a configured host and port. The static tcpPort is shared: the start
 * logic writes it, init then connects with it, and destroy resets it from properties. A shutdown
 * hook registered at class load deletes the startup lock file and stops Elasticsearch when the JVM
 * exits.
 */
package com.zoho.za.dae.elastic;

import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.elastic.security.ESSecurity;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;
import com.zoho.za.dae.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.elasticsearch.client.Client;
import org.json.JSONObject;

public class Node {
	private static Logger logger = Logger.getLogger(Node.class.getName());
	/**
	 * Loaded once at class initialisation; reloadDaeProperties replaces it, but only later reads
	 * see the new values.
	 */
	private static Properties daeProperties = PropertiesHandler.getProperties(DAEUtils.daePropertiesFilePath);
	/**
	 * In the "esprocess" path this is set during startElasticsearchProcess and then read when the
	 * transport client connects.
	 */
	private static int tcpPort;
	private static final String ESPROCESS = "esprocess";
	private static final String TRANSPORT = "transport";
	static {
		
		// Failures in the hook are only logged, so JVM shutdown still goes ahead.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					logger.info("Shutdown hook received. Going to delete startup lock file");
					Elasticsearch.getConfiguration().deleteStartupLockFile();
					Elasticsearch.setKillingES(true);
					Elasticsearch.stopES(false, true);
				} catch (Exception e) {
					logger.info("Exception while deleting the shutdownhook file");
				}
		}));
	}

	public static Client getClient() {
		return Elasticsearch.getClient();
	}
	
	public static Properties getDaeProperties() {
		return daeProperties;
	}
	
	public static synchronized void init() throws Exception {
		String nodeType = daeProperties.getProperty("node.type");
		String clusterName = daeProperties.getProperty("node.transport.clustername");
		String transportHost = ESClusterUtil.getlocalHostName();
		try {
			// A missing "node.type" makes this switch throw NullPointerException, which the catch
			// below handles like any other startup failure.
			switch (nodeType) {
			case ESPROCESS:
				logger.info("Starting Elasticsearch as a process."+" Build number "+CommonUtil.getBuildNumber());
				startElasticsearchProcess(clusterName, transportHost, ElasticUtils.getLocalhostIP());
				Elasticsearch.connectTransportClient(clusterName, tcpPort);
				Elasticsearch.openIndices();
				break;
			case TRANSPORT:
				logger.info("Starting Elasticsearch with a transport Client");
				tcpPort = Integer.valueOf(daeProperties.getProperty("node.transport.port"));
				transportHost = daeProperties.getProperty("node.transport.host");
				Elasticsearch.connectTransportClient(transportHost, clusterName, tcpPort);
				break;
			default:
				throw new Exception("Incorrect process type for starting elasticsearch");
			}
		} catch (Exception startupException) {
			logger.severe("Exception while starting ES " + startupException);
			// Any failure stops Elasticsearch before rethrowing, so a half-started process is not
			// left running.
			Elasticsearch.stopES(false, true);
			throw startupException;
		}
	}

	private static void startElasticsearchProcess(String clusterName, String transportHost, String hostIP) throws Exception {
		// Built with the tcpPort current at this point; each branch below sets the real port with
		// setTcpport before starting.
		ESConfiguration configuration = new ESConfiguration(transportHost, clusterName, tcpPort, null, null, DAEUtils.elasticsearchActionFile,DAEUtils.elasticsearchWrapperFile,DAEUtils.elasticsearchWrapperAnchorFile,DAEUtils.esPidFile,hostIP);

		try{
			JSONObject attributes = new JSONObject();
			attributes.put("location", DAEUtils.getESPath());
			attributes.put("hostname", transportHost.equalsIgnoreCase("") ? "localhost" : transportHost);
			String componentAttr = ESClusterUtil.getComponent();
			if (componentAttr != null && !componentAttr.isEmpty()) {
				// A comma-separated component list becomes one true-valued attribute per entry,
				// e.g. "a,b" gives {"a":true,"b":true}; entries are not trimmed.
				if (componentAttr.contains(",")) {
					String[] components = componentAttr.split(",");
					for (int i = 0; i < components.length; i++) {
	
						attributes.put(components[i], true);
					}
				} else {
					attributes.put(componentAttr, true);
				}
			}
			configuration.setAttributes(attributes);	
	        // Check for integrated
			createRequiredFolder();
			// Bundled mode uses the fixed "node.integrated.tcp.port", and reuses an instance
			// already running there before trying to start one.
			if (DAEUtils.isBundled) {
				tcpPort = Integer.valueOf(daeProperties.getProperty("node.integrated.tcp.port"));
				configuration.setTcpport(tcpPort);
				configuration.setStartSeparateProcess(true);
				configuration.setUnicastHosts(ElasticUtils.getUnicastHosts(true, configuration));
				
				// Check whether ES is running on specified port
				if (Elasticsearch.isESRunnig(configuration)) {
					logger.info("Connection Successful.Elasticsearch is running at " + tcpPort);
					ElasticUtils.savehostNameToFile(configuration.getHostIP());
					return;
				}
				boolean portAvailable = ESClusterUtil.isPortAvailable(transportHost, tcpPort);
				if (portAvailable) {
					// When lock-file creation returns false, the code first checks whether
					// Elasticsearch is already up and returns if so. Otherwise it waits up to
					// 120000 ms for the lock and fails if it cannot get it.
					if (!configuration.checkAndCreateStartupLockFile(false)) {
						Elasticsearch.setConfiguration(configuration);
						if (Elasticsearch.checkESStatus()) {
							logger.info("ES Started by other product. Running at port" + configuration.getTcpport());
							return;
						} else {
							logger.severe("ES was not Started by other product made at port " + configuration.getTcpport());
							logger.info("Trying to Start ES after creating lock file "+configuration.getTcpport());
							if (!configuration.getLockForStartupFile(120000L)) { // Wait up to 2 minutes for the startup lock
								logger.severe("Not able to get Lock on Startup File with extended timeout");
								throw new Exception("Not able to get Lock on Startup File with extended timeout");
							}
							logger.info("Got the lock on startupLock file");
						}

					}
					
					// The start order is preStart, start, then postStart; a failure at any step
					// throws.
					if (ESSecurity.preStartElasticsearch(configuration)) {
						if (!Elasticsearch.start(configuration)) {
							logger.severe("Couldn't Start Elasticsearch at port:" + tcpPort);
							throw new Exception("Couldn't Start Elasticsearch at port:" + tcpPort);
						}
					} else {
						logger.severe("Problem loading Certificates");
						throw new Exception("Problem loading Certificates");
					}
					if (!ESSecurity.postStartElasticsearch()) {
						logger.severe("Problem loading Certificates post Starting");
						throw new Exception("Problem loading Certificates post Starting");
					}
				} else {
					logger.severe("Couldn't Start Elasticsearch. Port:" + tcpPort + " Not available");
					throw new Exception("Couldn't Start Elasticsearch at port:" + tcpPort +" Not available");
				}
				
				// The bundled path returns here, so it never writes the port file at the end.
				ElasticUtils.savehostNameToFile(configuration.getHostIP());
				return;
			}

			// If not integrated - case where it is local ES
			String unicastHosts = ElasticUtils.getUnicastHosts(false, configuration);
			if(unicastHosts!=null && !unicastHosts.isEmpty()){
				configuration.setUnicastHosts(unicastHosts);
			}else{
				logger.info("Unicasthost not provided.");
			}
			configuration.setStartSeparateProcess(false);
			boolean flag = false;
			// Tries the previously used local port first; -1 skips straight to the port scan. A
			// missing property makes Integer.valueOf throw.
			tcpPort = Integer.valueOf(daeProperties.getProperty("node.transport.local.port"));
			if (tcpPort != -1) {
				configuration.setTcpport(tcpPort);
				if (Elasticsearch.isESRunnig(configuration)) {
					logger.info("Connection Successful.Elasticsearch is running at " + tcpPort);
					ElasticUtils.savehostNameToFile(configuration.getHostIP());
					return;
				} else if (!ESClusterUtil.isPortAvailable(transportHost, tcpPort)) {
					logger.severe("Previous port is not available");
				} else {
					if (ESSecurity.preStartElasticsearch(configuration)) {
						if(Elasticsearch.start(configuration)){
							if (!ESSecurity.postStartElasticsearch()) {
								logger.severe("Problem loading Certificates post Starting");
								throw new Exception("Problem loading Certificates post Starting");
							}
							ElasticUtils.savehostNameToFile(configuration.getHostIP());
							return;
						}else{
							logger.severe("Couldn't Start Elasticsearch at previous port:"+tcpPort);
						}
					} else {
						logger.severe("Problem loading Certificates");
						throw new Exception("Problem loading Certificates");
					}
				}
			}
			
			// A result of -1 leaves flag false, which leads to the exception below.
			tcpPort = Utils.getFreeTCPPortInRange(transportHost, 9300, 9400);
			if (tcpPort != -1) {
				configuration.setTcpport(tcpPort);
				if (ESSecurity.preStartElasticsearch(configuration)) {
					if (!Elasticsearch.start(configuration)) {
						logger.severe("Couldn't Start Elasticsearch at port:" + tcpPort);
						throw new Exception("Couldn't Start Elasticsearch at port:" + tcpPort);
					}
				} else {
					logger.severe("Problem loading Certificates");
					throw new Exception("Problem loading Certificates");
				}
				if (!ESSecurity.postStartElasticsearch()) {
					logger.severe("Problem loading Certificates post Starting");
					throw new Exception("Problem loading Certificates post Starting");
				}
				ElasticUtils.savehostNameToFile(configuration.getHostIP());
				flag = true;
			}
			if (!flag) {
				logger.severe("Couldn't Start Elasticsearch. No port available for ES");
				throw new Exception("No port available for ES");
			}
			// Only a start on a scanned port reaches this; the earlier returns skip saving the
			// port.
			ElasticUtils.saveTcpPortToFile(tcpPort);
		}catch (Exception e){
			logger.severe("Exception occurred while starting ES "+e.getMessage());
			throw e;
		} finally {
			// Runs on every exit, including early returns and exceptions, so the startup lock file
			// never outlives this call.
			configuration.deleteStartupLockFile();
		}
	}
	

	private static void createRequiredFolder() {
		List<String> foldersTobeCreated = new ArrayList<String>();
		foldersTobeCreated.add("temp");
		foldersTobeCreated.add("logs");
		for(String folderName : foldersTobeCreated){
			File folder = new File(DAEUtils.daEfolderPath+File.separator+folderName);
			if(!folder.exists()){
				// mkdir creates only the last folder and its result is ignored, so a missing
				// parent folder leaves the folder uncreated without error.
				folder.mkdir();
			}
		}
	}

	public static synchronized void destroy() {
		destroy(false);
	}
	
	public static synchronized void destroy(boolean overrideBundlecheck) {
		logger.info("Destroying ES client");
		// tcpPort is reset from the configured port for the current mode before stopping; parseInt
		// throws if that property is missing.
		tcpPort = Integer.parseInt(getDaeProperties()
				.getProperty(DAEUtils.isBundled ? "node.integrated.tcp.port" : "node.transport.local.port"));
		// Teardown runs only while a client exists. It sets the killing flag, closes the client,
		// clears the transport client, then stops Elasticsearch; exceptions are printed, not
		// rethrown.
		if (Elasticsearch.getClient() != null) {
			try {
				Elasticsearch.setKillingES(true);
				Elasticsearch.closeClient();	
				Elasticsearch.setTransportClient(null);
				Elasticsearch.stopES(overrideBundlecheck, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			logger.info("ES process destroyed");
		} else {
			logger.info("ES process Already destroyed");
		}
		
	}
	

	public static void reloadDaeProperties(){
		daeProperties = PropertiesHandler.getProperties(DAEUtils.daePropertiesFilePath);
	}

	public static int getTcpPort() {
		return tcpPort;
	}

	public static void setTcpPort(int tcpPort) {
		Node.tcpPort = tcpPort;
	}

}
