/*
 * Resolves where the bundled or standalone Elasticsearch home lives, and reads its settings from
 * elasticsearch.yml and dae.properties. Static fields are computed at class load in declaration
 * order: common-ES flag, then bundled flag, then the ES folder, then every path built from that
 * folder. reloadVariables recomputes them when the inputs change. On Windows it shares the
 * snapshot repository folder by running external share and permission commands and judging their
 * text output. It also holds index prefixes and timing constants, and hands out shared or new
 * scheduled executors.
 */
package com.zoho.za.dae.utils;

import com.adventnet.persistence.DataAccessException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.manageengine.ads.fw.agent.installation.CreateProcessHandler;
import com.manageengine.ads.fw.agent.installation.ProcessResponse;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.commons.utils.FileUtils;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.elastic.security.ESCertificatesUtil;
import com.zoho.za.dae.escluster.notifications.ESSharedStorageNotification;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.yaml.YamlXContentParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DAEUtils {
	
	private static Logger logger = Logger.getLogger(DAEUtils.class.getName());
	
	public static final String DEFAULT_LOCALHOST_TCP_PORT = "9322";
	/**
	 * Parent of the JVM working directory; for example, a working directory of /opt/P/bin gives
	 * /opt/P.
	 */
	public static final String PRODUCT_FOLDER_PATH = new File(Paths.get(".").normalize().toString()).getAbsoluteFile().getParent();

	/**
	 * Must stay above isBundled and daEfolderPath, because isBundled() reads this flag and the
	 * folder path depends on isBundled.
	 */
	private static boolean useCommonES = loadShouldUseCommonES();
	public static Boolean isBundled = isBundled();
	public static String daEfolderPath = getDAEfolderPath();
	private static String snapShotPath = "";
	private static boolean isIntegratedWithParent = false;
	
	/**
	 * These paths are fixed from daEfolderPath at class load; reloadVariables rebuilds most of
	 * them after the folder changes.
	 */
	public static String elasticsearchWrapperAnchorFile = daEfolderPath + File.separator + "temp"+ File.separator+"eswrapper.anchor";
	public static String setPreRequisitesStartES = daEfolderPath + File.separator + "bin" + File.separator + "prerequisite.sh";
	public static String daePropertiesFilePath = daEfolderPath + File.separator + "config" + File.separator + "dae.properties";
	public static String elasticsearchYMLFilePath = daEfolderPath + File.separator + "config" + File.separator + "elasticsearch.yml";
	
	/**
	 * Initial master node name is the local node name; reloadVariables resets it the same way.
	 */
	private static String masterNodeName = ESClusterUtil.getLocalhostNodeName();
	
	public static final String DEFAULT_OLD_INDICES_PATH = PRODUCT_FOLDER_PATH + File.separator + "server" + File.separator + "default" + File.separator + "indexes";

	
	public static String esPidFile = daEfolderPath + File.separator + "temp"+ File.separator+"espid.txt";
	public static String startupLockFile = daEfolderPath + File.separator + "temp" + File.separator + "startup.lock";
	
	private static String systemOS = System.getProperty("os.name").trim().toUpperCase(Locale.ENGLISH);

	/**
	 * Picks the .bat/.exe launchers below and skips the root-user check in isRootUser.
	 */
	private static boolean isWindows = systemOS != null ? systemOS.contains("WINDOWS") : false;

	public static String elasticsearchActionFile = DAEUtils.daEfolderPath +File.separator + "bin" + File.separator + (isWindows ? "elasticsearch.bat" : "elasticsearch");
	public static String elasticsearchWrapperFile = DAEUtils.daEfolderPath +File.separator + "bin" + File.separator + (isWindows ? "wrapper.exe" :"wrapper");
	
	

	public static boolean shouldUseCommonES() {
		return useCommonES;
	}

	/**
	 * Changing this does not move any path by itself; call reloadVariables afterwards so isBundled
	 * and the derived folders are recomputed.
	 */
	public static void setShouldUseCommonES(boolean useCommonES) {
		logger.info("Setting ShouldUseCommonES to"+useCommonES);
		DAEUtils.useCommonES = useCommonES;
	}

	/**
	 * Returns each entry of path.data as a canonical absolute path. Backslashes and slashes are
	 * first normalised to the platform separator, and the brackets that a list's string form
	 * carries are stripped. Example on Unix with daEfolderPath /opt/P/ES and value
	 * "[./../../ES/data, /mnt/es]": the first entry is resolved against the config folder,
	 * /opt/P/ES/config/./../../ES/data, which becomes /opt/P/ES/data; the second becomes /mnt/es.
	 */
	public static ArrayList<String> getESdataPaths() {
		ArrayList<String> dataPathresponse = new ArrayList<>();

			String dataPath;
			try {
				dataPath = getValueFromYML(daEfolderPath + File.separator + "config" + File.separator+"elasticsearch.yml", "path.data");
				dataPath=dataPath.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\\\", "\\"+File.separator).replaceAll("\\/", "\\"+File.separator);
				String[] dataPaths=dataPath.split(",");
				String esPath;
				for(int i=0;i<dataPaths.length;i++) {

					dataPath = dataPaths[i].trim();
					logger.info("dataPath "+i+":" + dataPath);

					try {
						// Only the exact relative default is resolved against the config folder;
						// any other entry is resolved against the working directory.
						if(dataPath.equals("."+File.separator+".."+File.separator+".."+File.separator+"ES"+File.separator+"data")) {
							esPath =new File(daEfolderPath + File.separator + "config" + File.separator + dataPath).getCanonicalPath();
						}
						else{
							esPath =new File(dataPath + File.separator).getCanonicalPath();
						}
						
					}
					catch(Exception e) {
						logger.info("Exception "+e.getMessage());
						esPath = dataPath;
					}
					logger.info("canonicalESPath "+i+" : " + esPath);
					dataPathresponse.add(esPath);
				}

			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e) ;
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		logger.info("dataPathresponse: " + dataPathresponse);
		return dataPathresponse;

	}
	/**
	 * Runs once per installation. The IS_BUNDLED_DETAILS_LOADED product parameter guards re-entry,
	 * and it is set only after the whole XML is processed. Any exception is logged without setting
	 * that flag, so the next call tries again.
	 */
	public static void loadBundledProductDetails() {
		logger.info("Loading bundled product details");
		
		String isDetailsLoaded = CommonUtil.getProductParamValue(CommonUtil.getProductId(), "IS_BUNDLED_DETAILS_LOADED");
		
		if(isDetailsLoaded!=null && Boolean.parseBoolean(isDetailsLoaded)) {
			logger.info("Bundled product details already Loaded");
			return;
		}
		Map<String, Object> columnValues = new HashMap<>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			String fileName = PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator +"Bundled.xml"; 
			File portFile = new File(fileName);
			Document document = factory.newDocumentBuilder().parse(portFile);
			Element root = document.getDocumentElement();
			// Each ADSProductParams element names a product by PRODUCT_NAME; elements whose tag
			// has no known product ID are skipped.
			NodeList list = root.getElementsByTagName("ADSProductParams");
			for(int i=0;i<list.getLength() ; i++) {
				Node node = list.item(i);
				Element el = (Element) node;
				String productTag = el.getAttribute("PRODUCT_NAME");
				Long productID = CommonUtil.getProductIdByTagName(productTag);
				if(productID!=null) {
					columnValues.clear();
					columnValues.put("PRODUCT_ID", productID);
					columnValues.put("PARAM_NAME", "IS_BUNDLED");
					columnValues.put("PARAM_VALUE", "true");
					logger.info("Bundled product details adding "+ columnValues.toString());
					// Writes the row to the database and also updates CommonUtil's parameter
					// store, so later reads of IS_BUNDLED see it.
					DBManager.executeINSERTQuery("ADSProductParams", columnValues);
					CommonUtil.setProductParamValue(productID.toString(), "IS_BUNDLED", "true");
				}
			}
			columnValues.clear();
			columnValues.put("PRODUCT_ID", CommonUtil.getProductId());
			columnValues.put("PARAM_NAME", "IS_BUNDLED_DETAILS_LOADED");
			columnValues.put("PARAM_VALUE", "true");
			logger.info("Bundled product details adding "+ columnValues.toString());
			DBManager.executeINSERTQuery("ADSProductParams", columnValues);
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_BUNDLED_DETAILS_LOADED", "true");
			
			
		} catch (SAXException e1) {
			logger.severe("SAXException while loadBundledProductDetails " + e1.getMessage());
		} catch (ParserConfigurationException e) {
			logger.severe("ParserConfigurationException while loadBundledProductDetails " + e.getMessage());
		} catch (IOException e) {
			logger.severe("IOException while loadBundledProductDetails " + e.getMessage());
		}
		catch (Exception e) {
			logger.severe("Exception while loadBundledProductDetails " + e.getMessage());
		}
		
	}
	
	/**
	 * A DataAccessException while reading the parent sequence number is treated as being a child
	 * product.
	 */
	public static boolean isChildProduct() {
		try {
			return (ESClusterUtil.getParentProductSeqNumber() != null);
		} catch (DataAccessException e) {
			e.printStackTrace();
			return true;
		}
	}
	
	public static void loadSnapShotPath() throws Exception {
		setSnapShotPath(getProductSpecificEsRepoPath(getDAEfolderPath()));
	}

	public static String getSnapShotPath() {
		// Only a bundled product that is not a child uses the shared location from dae.properties,
		// and only when checkSharedLocationAccess accepts it; otherwise the locally loaded
		// snapshot path is used.
		if (isBundled && !isChildProduct()) {
			String sharedLocation = com.zoho.za.dae.elastic.Node.getDaeProperties().getProperty("node.repo.sharedlocation");
			logger.info("sharedLocation response :" + sharedLocation);
			if(ESSharedStorageNotification.checkSharedLocationAccess(sharedLocation)) {
				return sharedLocation;
			}
			else {
				return snapShotPath;
			}
		}
		else {
			return snapShotPath;
		}
	}

	public static void setSnapShotPath(String snapShotPath) {
		DAEUtils.snapShotPath = snapShotPath;
	}
	
	public static String getMasterNodeName() {
		return masterNodeName;
	}
	public static void setMasterNodeName(String masterNodeName) {
		DAEUtils.masterNodeName = masterNodeName;
	}

	/**
	 * Shares the snapshot folder under the name snapshotShare, deciding each next step by matching
	 * phrases in the command output. If the share name already exists, it removes it and shares
	 * again. On a second failure it falls back to sharing with everyone; on success it grants
	 * folder permissions to the account.
	 */
	public static void shareRepoFolderWithAccount(String service_account) {
		String response = shareSnapshotFolder(snapShotPath,service_account);
		logger.info("Sharing repo folder with "+service_account);
		if(response.contains("The name has already been shared")) {
			response = removeSharePermissions("snapshotShare");
			logger.info("response of removeSharePermissions with account" + service_account+": "+response);
			response = shareSnapshotFolder(snapShotPath,service_account);
			logger.info("response of shareSnapshotFolder with account" + service_account+": "+response);
			if(!response.contains("was shared successfully")) {
				shareSnapshotFolder(snapShotPath,"everyone");
				logger.severe("Failed to share the folder with "+service_account);
			}
			else {
				response = grantPermissions(snapShotPath, service_account);
				logger.info("response of grantPermissions with account" + service_account + ": "+response);
			}
		}
		else if(response.contains("No mapping between account names and security IDs was done")) {
			logger.info("No able to share with" +service_account +": "+response);	
		}
	}

	public static boolean isIsIntegratedWithParent() {
		return isIntegratedWithParent;
	}
	public static void setIsIntegratedWithParent(boolean isIntegratedWithParent) {
		DAEUtils.isIntegratedWithParent = isIntegratedWithParent;
	}
	public static boolean getIsRootUser() {
		return isRootUser;
	}

	public static void setIsRootUser(boolean isRootUser) {
		DAEUtils.isRootUser = isRootUser;
	}

	public static boolean getIsWindows() {
		return isWindows;
	}

	public static void setIsWindows(boolean isWindows) {
		DAEUtils.isWindows = isWindows;
	}

	/**
	 * Reads a fixed path under PRODUCT_FOLDER_PATH/ES rather than daePropertiesFilePath, because
	 * this runs before daEfolderPath exists. A missing or empty value means true; any value other
	 * than "true" (case-insensitive) means false.
	 */
	public static boolean loadShouldUseCommonES() {
		String value = PropertiesHandler.getPropertyValue(PRODUCT_FOLDER_PATH + File.separator + "ES" + File.separator + "config" + File.separator + "dae.properties", "node.use.common_es");
		if(value == null || value.equalsIgnoreCase("")) {
			logger.info("UseCommonES as true");
			return true;
		}
		logger.info("UseCommonES as "+Boolean.parseBoolean(value));
		return Boolean.parseBoolean(value);
	}

	/**
	 * Each index kind carries its name prefix; the flag tells date-map code whether the extended
	 * prefix is used, which is true only for archive indices.
	 */
	public static enum IndexType {
		LOGINDEX(DAEUtils.DEFAULT_LOGINDEX_NAME_PREFIX, false),
		CORRINDEX(DAEUtils.DEFAULT_CORRINDEX_NAME_PREFIX, false),
		ARCHIVEINDEX(DAEUtils.DEFAULT_ARCHIVEINDEX_NAME_PREFIX, true),
		ALERTINDEX(DAEUtils.DEFAULT_ALERTINDEX_NAME_PREFIX, false),
		INCIDENTINDEX(DAEUtils.DEFAULT_INCIDENTINDEX_NAME_PREFIX, false);

		private final String prefix;
		private final boolean useExtendedPrefixInDateMap;

		private IndexType(String prefix, boolean useExtendedPrefixInDateMap) {
			this.prefix = prefix;
			this.useExtendedPrefixInDateMap = useExtendedPrefixInDateMap;
		}

		public String defaultPrefix() {
			return this.prefix;
		}

		public boolean useExtendedPrefixInDateMap() {
			return this.useExtendedPrefixInDateMap;
		}
	}

	public enum AnalyzerType {
		PER_FIELD_ANALYZER, CJK_ANALYZER;
	}

	/**
	 * Returns the first type, in declaration order, whose prefix occurs anywhere in the string, or
	 * null if none does. For example, "archive_logs_x" contains "logs_", so LOGINDEX is returned
	 * before ARCHIVEINDEX is checked.
	 */
	public static IndexType getIndexType(String extendedIndexPrefix) {
		for (IndexType it : IndexType.values()) {
			if (extendedIndexPrefix.indexOf(it.defaultPrefix()) != -1) {
				return it;
			}
		}
		return null;
	}

	/**
	 * Adds into a HashMap (key to val) or a HashSet (key only, val ignored) and returns the same
	 * object; any other type yields null. Subclasses such as LinkedHashMap also match.
	 */
	public static Object getObject(Object object, Object key, Object val) {
		if (object instanceof HashMap) {
			((HashMap) object).put(key, val);
			return object;
		} else if (object instanceof HashSet) {
			((HashSet) object).add(key);
			return object;
		} else {
			return null;
		}
	}
	/**
	 * One shared pool sized to the processor count, handed to every caller of the no-argument
	 * getter.
	 */
	private static ScheduledExecutorService  scheduledExecutorService = new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors());

	public static ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}
	/**
	 * Each call builds a new pool that the caller owns and must shut down. A count of 0 gives one
	 * thread; a negative count makes the pool constructor throw IllegalArgumentException, which is
	 * caught and also gives one thread.
	 */
	public static ScheduledExecutorService getScheduledExecutorService(int count) {
		try {

			if(count == 0) {
				return Executors.newScheduledThreadPool(1);
			}
			logger.info("##Creating scheduledExecutorService with count : "+count);
			return Executors.newScheduledThreadPool(count);
		}
		catch(Exception e) {
			logger.info("Exception while getting scheduledExecutorService with count:"+count+","+e.getMessage());
			return Executors.newScheduledThreadPool(1);
		}
	}

	/**
	 * Starts as the ES folder computed at class load; reloadVariables resets it through setESPath.
	 */
	private static String esPath = daEfolderPath;

	/**
	 * A relative argument is made absolute against the JVM working directory.
	 */
	public static void setESPath(String esPath) {
		logger.info("setESPath:"+esPath);
		DAEUtils.esPath = Paths.get(esPath).toFile().getAbsolutePath();
	}

	public static String getESPath() {
		return esPath;
	}

	private static String oldIndicesPath = DEFAULT_OLD_INDICES_PATH;

	/**
	 * Null or the bare word "indexes" restores the default under
	 * PRODUCT_FOLDER_PATH/server/default; any other value is made absolute.
	 */
	public static void setOldIndicesPath(String oldIndicesPath) {
		logger.info("setOldIndicePath:"+oldIndicesPath);
		if(oldIndicesPath != null && !oldIndicesPath.equals("indexes")) {
			DAEUtils.oldIndicesPath = Paths.get(oldIndicesPath).toFile().getAbsolutePath();
		}
		else {
			DAEUtils.oldIndicesPath = DEFAULT_OLD_INDICES_PATH;
		}
		logger.info("newOldIndicePath:"+DAEUtils.oldIndicesPath);
	}

	public static String getOldIndicesPath() {
		return oldIndicesPath;
	}
	
	public static final String DEFAULT_TIME_FIELD_FORMAT_FOR_CLIENT = "dd MMM yyyy, HH:mm:ss";
	public static final String DEFAULT_TIME_FORMAT_FOR_ES = "epoch_mills";
	public static final String DEFAULT_LOGINDEX_TYPE = "logs";
	public static final String DEFAULT_LOGINDEX_NAME_PREFIX = "logs_";
	public static final String DEFAULT_CORRINDEX_NAME_PREFIX = "corr_";
	public static final String DEFAULT_ALERTINDEX_NAME_PREFIX = "alerts_";
	public static final String DEFAULT_ARCHIVEINDEX_NAME_PREFIX = "archive_";
	public static final String DEFAULT_INCIDENTINDEX_NAME_PREFIX = "incident_";

	/**
	 * Each creation prefix is the base prefix plus the template's indexnamesuffix attribute,
	 * lowercased as a whole.
	 */
	public static final String DEFAULT_LOGINDEX_NAME_PREFIX_INDEX_CREATION = (DEFAULT_LOGINDEX_NAME_PREFIX + ElasticUtils.getAttributeFromTemplate("indexnamesuffix")).toLowerCase();
	public static final String DEFAULT_CORRINDEX_NAME_PREFIX_INDEX_CREATION = (DEFAULT_CORRINDEX_NAME_PREFIX + ElasticUtils.getAttributeFromTemplate("indexnamesuffix")).toLowerCase();
	public static final String DEFAULT_ALERTINDEX_NAME_PREFIX_INDEX_CREATION = (DEFAULT_ALERTINDEX_NAME_PREFIX + ElasticUtils.getAttributeFromTemplate("indexnamesuffix")).toLowerCase();
	public static final String DEFAULT_ARCHIVEINDEX_NAME_PREFIX_INDEX_CREATION = (DEFAULT_ARCHIVEINDEX_NAME_PREFIX + ElasticUtils.getAttributeFromTemplate("indexnamesuffix")).toLowerCase();


	public static final String DEFAULT_CORRINDEX_NAME_PREFIX_OLD = "corr_";
	public static final String DEFAULT_LOGINDEX_NAME_PREFIX_OLD = "logs_";
	public static final int BULKINDEXBUFFER = 20000; // use for indexing bulk logs
	public static final int DEFAULT_BULK_SEARCH_SIZE = 5000; // use for search bulk logs
	public static final long PERSISTEDQUEUE_POLLER_START_DELAY = 10000L; // 10 sec
	public static final long PERSISTEDQUEUE_POLLER_INTERVAL = 1000L; // 1 sec
	/**
	 * Read from dae.properties at class load, in milliseconds, with defaults of 180000 (3 min)
	 * here and 7200000 (2 h) for snapshots. Long.parseLong needs a plain integer in the file.
	 */
	public static final long ELASTICSEARCH_SERVICE_WAITING = Long.parseLong(DAEUtils.getDAEParamValue("node.elasticsearch.service_wait_time", String.valueOf(180000)));
	public static final long SNAPSHOT_TIMEOUT = Long.parseLong(DAEUtils.getDAEParamValue("node.elasticsearch.snapshot_wait_time", String.valueOf(7200000)));
	public static final long TRANSLOG_WAITING_TIME = 180000l; // 3 min
	public static final long INDEX_NAMES_REFRESH_TIME = 300000; // 5 minutes
	public static final long DEFAULT_SEARCH_CACHE_TTL = 300000l; // 5 minutes
	public static final long DEFAULT_GREENSTATUS_TIMEOUT = 30000l; // 30 sec
	public static final long FILE_LOCK_TIMEOUT = 60000l; // 60 sec
	public static final long RESTART_WRAPPER_WAIT_TIMEOUT = 120000l; //2 * 60 * 1000 ms
	
	public static final String TIME_FIELD_STRING = "TIME";
	public static final String SEVERITY_FIELD_STRING = "SEVERITY";
	public static final String HOSTID_FIELD_STRING = "HOSTID";
	public static final String APPID_FIELD_STRING = "APPID";
	public static final String INSTANCEID_FIELD_STRING = "INSTANCEID";
	public static final String HOSTTYPE_FIELD_STRING = "HOSTTYPE";
	
	public static final String LOG_RECEIVER_KEY_EXTENDED_INDEX_PREFIX = "$eip$";
	
	public static final String LOG_RECEIVER_KEY_INDEX_NAME = "$in$";
	public static final String LOG_RECEIVER_KEY_INDEX_TYPE = "$it$";
	public static final String LOG_RECEIVER_KEY_LOG_DATA_ID = "$id$";

	public static final String ES_DATA_UPDATED = "updated";
	public static final String ES_DATA_NOCHANGE = "noop";
	
	public static final String DATA_POLLER_DYNAMIC_THREAD_COUNT = "DataPoller_MaxThread";
	public static final String DATA_POLLER_DYNAMIC_THREAD_TIMING = "DataPoller_DynamicTiming";
	public static final String CACHED_RECORD_LIMIT = "DataPoller_CachedRecordCount";
	
	
	// Unarchive status values
	public static final Long UNARCHIVE_SUCCESS = 1L;
	public static final Long INDEX_UNAVAILABLE = 2L;
	public static final Long CANT_ACQUIRE_ARCHIVE_LOCK = 3L;
	public static final Long NOSPACE_AVAILABLE_FOR_UNARCHIVE = 4L;
	public static final Long UNNECESSARY_UNARCHIVE = 5L;
	
	
	public static final int INDEX_CREATION_DAILY = 1;
	public static final int INDEX_CREATION_MONTHLY = 2;
	
	/**
	 * Declared after isWindows, so the check is skipped on Windows and ElasticUtils.isRootUser is
	 * called only elsewhere.
	 */
	private static boolean isRootUser = isWindows ? false : ElasticUtils.isRootUser();

	/**
	 * Holds the prefixes of indices that can be archived; the archive prefix itself is not in the
	 * list.
	 */
	public static final ArrayList<String> ARCHIVEINDEX_PREFIX_LIST = new ArrayList<>(Arrays.asList(new String[] {DEFAULT_LOGINDEX_NAME_PREFIX, DEFAULT_CORRINDEX_NAME_PREFIX, DEFAULT_ALERTINDEX_NAME_PREFIX, DEFAULT_INCIDENTINDEX_NAME_PREFIX}));

	/**
	 * Bundled installs use PRODUCT/../elasticsearch/ES, shared with sibling products; otherwise
	 * the product's own PRODUCT/ES folder is used.
	 */
	private static String getDAEfolderPath() {
		String daepath = "";
		daepath = isBundled ? PRODUCT_FOLDER_PATH +File.separator + ".." + File.separator + "elasticsearch"+ File.separator+"ES" : PRODUCT_FOLDER_PATH +File.separator + "ES";
		logger.info("dae path:"+daepath);
		return daepath;
	}

	/**
	 * Returns false at once when common ES is disabled, without consulting the product parameters.
	 */
	private static Boolean isBundled() {
		if(!shouldUseCommonES()) {
			logger.info("DAEUtils.shouldUseCommonES is false. Returning false for isBundled");
			return false;
		}
		String productName = CommonUtil.getProductName();
		return isBundled(productName);
	}

	/**
	 * An Unbundle.xml under conf overrides everything and yields false. One product name always
	 * counts as bundled. Any other product uses its IS_BUNDLED parameter, and a missing value
	 * means false.
	 */
	public static Boolean isBundled(String productName) {

		Long productId = CommonUtil.getProductId(productName);
		File unbundleFile = new File(PRODUCT_FOLDER_PATH+ File.separator + "conf" + File.separator +"Unbundle.xml");
		
		if(unbundleFile.exists()) return false;
		
		if (productName.equals("ManageEngine Log360")) {
			return true;
		}
		String value = CommonUtil.getProductParamValue(productId, "IS_BUNDLED");
		logger.info("IS_BUNDLED for " + productName + " is " + value );
		if (value != null) {
			return Boolean.valueOf(value);
		} else {
			return false;
		}

	}

	/**
	 * Recomputes state in the same dependency order as class loading: bundled flag, folder, node
	 * name, then every path derived from the folder, including the certificate paths. Only after
	 * that does it set the ES path and snapshot path. A failure to load the snapshot path is
	 * logged, and the old value is kept.
	 */
	public static void reloadVariables() {
		isBundled = isBundled();
		daEfolderPath = getDAEfolderPath();
		masterNodeName = ESClusterUtil.getLocalhostNodeName();
		elasticsearchActionFile = daEfolderPath + File.separator + "bin" + File.separator + (isWindows ? "elasticsearch.bat" : "elasticsearch");
		daePropertiesFilePath = daEfolderPath + File.separator + "config" + File.separator + "dae.properties";
		esPidFile = daEfolderPath + File.separator + "temp"+ File.separator+"espid.txt";
		elasticsearchWrapperAnchorFile = daEfolderPath + File.separator + "temp"+ File.separator+"eswrapper.anchor";
		elasticsearchYMLFilePath = daEfolderPath + File.separator + "config" + File.separator + "elasticsearch.yml";
		startupLockFile = daEfolderPath + File.separator + "temp" + File.separator + "startup.lock";
		elasticsearchWrapperFile = daEfolderPath + File.separator + "bin" + File.separator + (isWindows ? "wrapper.exe" :"wrapper");
		ESCertificatesUtil.clientCertPath = daEfolderPath + File.separator + "config" + File.separator + "certificates" + File.separator + "client.pem";
		ESCertificatesUtil.clientKeyPath = daEfolderPath + File.separator + "config" + File.separator + "certificates" + File.separator + "client.key";
		ESCertificatesUtil.rootCACertPath = daEfolderPath + File.separator + "config" + File.separator + "certificates" + File.separator + "root_ca.pem";
		setESPath(daEfolderPath);
		try {
			loadSnapShotPath();
		}
		catch(Exception e) {
			logger.info("Exception while loading snapshotpath "+e.getMessage());
		}
	}
	
	/**
	 * When the parent runs on the same host, the local snapshot path is stored as the shared
	 * location and returned. Otherwise it reloads dae.properties and reuses a non-empty stored
	 * location. If none is stored, it creates a share for everyone and stores the resulting UNC
	 * path, so the share is created only once. A failed save is printed, and the path is still
	 * returned.
	 */
	public static String getSharedRepoPath(Boolean isParentLocalhost) {
		if(isParentLocalhost) {
			logger.info("Since Parent is localhost, sending the absolute patch "+getSnapShotPath());
			try {
				ElasticUtils.savePropertiesToFile(daePropertiesFilePath, "node.repo.sharedlocation", getSnapShotPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return getSnapShotPath();
		}
		com.zoho.za.dae.elastic.Node.reloadDaeProperties();
		String sharedLocation = com.zoho.za.dae.elastic.Node.getDaeProperties().getProperty("node.repo.sharedlocation");
		logger.info("sharedLocation response :" + sharedLocation);
		if (sharedLocation != null && !sharedLocation.equalsIgnoreCase("")) {
			logger.info("returning  :" + sharedLocation);
			return sharedLocation;
		} else {
			sharedLocation = getSharedFolder(getSnapShotPath(),"everyone");
			try {
				ElasticUtils.savePropertiesToFile(daePropertiesFilePath, "node.repo.sharedlocation", sharedLocation);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return sharedLocation;
		}
	}
	
	public static String getSharedRepoPath() {
		return DAEUtils.getSharedRepoPath(false);
	}

	/**
	 * Enables guest access, shares the folder, and grants permissions, retrying the share once
	 * after removing an existing snapshotShare. Failures are printed, and the UNC path
	 * \\host\snapshotShare is returned even when a step failed.
	 */
	private static String getSharedFolder(String snapShotPath, String accountTobeSharedWith) {
		try {

			String response = enableGuestAccess(snapShotPath);
			logger.info("enableGuestAccess response :" + response);
			response = shareSnapshotFolder(snapShotPath,accountTobeSharedWith);
			if(response.contains("The name has already been shared")) {
				response = removeSharePermissions("snapshotShare");
				logger.info("response of removeSharePermissions with account: "+response);

				response = shareSnapshotFolder(snapShotPath,accountTobeSharedWith);
			}
			logger.info("shareSnapshotFolder response :" + response);
			response = grantPermissions(snapShotPath,accountTobeSharedWith);
			logger.info("grantPermissions response :" + response);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "\\\\" + ESClusterUtil.getlocalHostName() + "\\" + "snapshotShare";
	}

	private static String grantPermissions(String snapShotPath, String user) {
		ArrayList<String> list=Elasticsearch.getCommandsToGrantPermissionForGuest(snapShotPath, user,"snapshotShare");
		return createAndRunProcess(list.toArray(new String[list.size()]));
	}


	/**
	 * Creates the folder first if it is missing, because the share command needs an existing
	 * directory.
	 */
	private static String shareSnapshotFolder(String snapShotPath, String account) {
		try {
			File folder = new File(snapShotPath);
			if(!folder.exists()) {
				folder.mkdirs();
				folder.mkdir();
			}
		}
		catch(Exception e) {
			logger.info("Exception while checking for repo folder location "+e.getMessage());
		}
		ArrayList<String> list=Elasticsearch.getCommandsToShareFolder(snapShotPath, "snapshotShare",account);
		return createAndRunProcess(list.toArray(new String[list.size()]));
	}

	public static String removeSharePermissions(String shareName) {
		ArrayList<String> list=Elasticsearch.getCommandsToRemoveShare(shareName);
		String response = createAndRunProcess(list.toArray(new String[list.size()]));
		logger.info("response for removing shared location "+response);
		return response;
	}

	/**
	 * Returns the command's response as text, or null if building or running the process throws.
	 */
	private static String createAndRunProcess(String[] cmd) {
		try {
			CreateProcessHandler process = new CreateProcessHandler(cmd);
			ProcessResponse response = process.execute();
			return response.toString();

		} catch (Exception e) {
			return null;
		}
	}

	private static String enableGuestAccess(String snapShotPath) {
		ArrayList<String> list=Elasticsearch.getCommandsToEnableGuestAccess(snapShotPath, "snapshotShare");
		return createAndRunProcess(list.toArray(new String[list.size()]));
	}


	public static String getProductSpecificEsRepoPath(String location) throws Exception {
		return getProductSpecificEsPath(location, "path.repo");
	}
	
	/**
	 * Reads the setting, normalises separators, and keeps only the first comma-separated entry.
	 * Paths containing the relative ./../../ES/repo or data form are resolved against the config
	 * folder; others are resolved against the working directory. A missing location throws "File
	 * not found", and an IOException becomes "Repo Path not set".
	 */
	public static String getProductSpecificEsPath(String location,String setting) throws Exception{
		try {
			String fileLocation =  location + File.separator + "config" + File.separator + "elasticsearch.yml";
			if(new File(location).exists()) {
				String repoPath = getValueFromYML(fileLocation, setting);
				repoPath=repoPath.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\\\", "\\"+File.separator).replaceAll("\\/", "\\"+File.separator);
				repoPath=repoPath.split(",")[0];
				
				try {
					if(repoPath.contains("."+File.separator+".."+File.separator+".."+File.separator+"ES"+File.separator+(setting.contains("repo") ? "repo" : "data"))) {
						repoPath = new File(location + File.separator + "config"+File.separator + repoPath).getCanonicalPath();
					}else {
						repoPath = new File(repoPath).getCanonicalPath();
					}
				}catch(Exception e) {
					repoPath = new File(repoPath).getCanonicalPath();
				}
				logger.info("canonicalrepoPath:"+repoPath);
				return repoPath;

			}else {
				throw new Exception("File not found");
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("Repo Path not set");
		}

	}

	/**
	 * The backup is the same file name with .backup appended; null is returned when no backup
	 * exists.
	 */
	private static Object getValueFromBackupYML(String location, String key) throws IOException{
		String prevYMLBackupFilePath = location + ".backup";
		File file = new File(prevYMLBackupFilePath);
		if(file.exists()) {
			return FileUtils.getMapFromYMLFile(file, false).get(key);
		}
		return null;
	}

	/**
	 * Looks the key up at the top level of the parsed map, so "path.data" matches only when the
	 * file writes it as one flat dotted key. When the key is absent, it reads the .backup copy; if
	 * the backup holds it, the main file is restored from the backup before the value is returned.
	 */
	public static String getValueFromYML(String location, String key) throws Exception{
		FileReader reader = null;
		YamlXContentParser parser2 = null ;
		try {
			File file = new File(location);
			// Opening a FileReader makes a missing or unreadable file fail here as an IOException,
			// which is rethrown as a plain Exception.
			reader = new FileReader(file);

			YAMLFactory factory = new YAMLFactory();
			JsonParser parser=factory.createParser(file);
			parser2= new YamlXContentParser(new NamedXContentRegistry(new ArrayList<NamedXContentRegistry.Entry>()), parser);		

			Map<String, Object> yamlMap=parser2.map();
			Object value = yamlMap.get(key);

			if(value==null) {
				try {
					reader.close();
					parser2.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Failed to close reader",e);
				}

				logger.info("Failed to get key: "+key+" from YML. Trying backup YML ");
				value = getValueFromBackupYML(location, key);
				if(value != null) {
					logger.info("Key: "+key+" read successful from Backup YML. Restoring...");
					FileUtils.restoreFileFromBackup(location); 
					logger.info("Successfully Restored YML file");
				}
			}
			return value.toString();

		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("Unable to get Value from YML. Reason: "+e.getLocalizedMessage());
		}finally {
			if(parser2!=null) {
				parser2.close();
			}
			if(reader!=null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.log(Level.INFO, "Failed to close the reader: ",e);
				}
			}


		}
	}

	/**
	 * Uses the JVM's user.name property, which is the account the process runs under.
	 */
	public static String getServiceAccountName() {
		try {
			String service_account = System.getProperty("user.name");
			logger.info("Sending service account as " + service_account);
			return service_account;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Reads the current daePropertiesFilePath each time, so after reloadVariables it follows the
	 * new folder. A missing key or any read error returns the default.
	 */
	public static String getDAEParamValue(String key,String defaultValue) {
		try {
			
			String paramValue = PropertiesHandler.getPropertyValue(DAEUtils.daePropertiesFilePath, key);
			if(paramValue == null) {
				return defaultValue;
			}
			logger.info("Value taken from dae.properties file for Key "+key+" : "+paramValue);
			return paramValue; 
		}catch(Exception e) {
			logger.info("Exception while parsing timeout from properties file. Returning default value "+defaultValue);
			return defaultValue;
		}
	}
	
}
