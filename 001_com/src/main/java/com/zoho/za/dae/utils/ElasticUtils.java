/*
 * Static helpers that a node process uses to work with an Elasticsearch cluster through a
 * transport Client and the shared Node client. They read conf/DAE/template.xml, with optional
 * overrides from customer-template.xml, to build the index templates for the logs_, archive_,
 * alerts_, incident_ and corr_ index families and the bulk processor settings. A background poll
 * thread marks shard recovery as done and releases a latch, and updateIndicesTemplate blocks on
 * that latch, so polling must be started before templates can be pushed. Other helpers query
 * health and node or index stats, write keys into dae.properties, and pick a local IPv4 address.
 */
package com.zoho.za.dae.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.elastic.ESConfiguration;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.nodehandler.BaseESOSHandler;
import com.zoho.za.dae.escluster.nodehandler.NodeConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.node.stats.NodeStats;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsResponse;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsResponse;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateRequest;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateResponse;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateAction;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequest;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.health.ClusterIndexHealth;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.monitor.jvm.JvmStats;
import org.elasticsearch.monitor.os.OsStats;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ElasticUtils {

	/**
	 * Shared by every static helper below; a few error paths log through a freshly looked-up
	 * logger of the same name instead.
	 */
	private static Logger logger = Logger.getLogger(ElasticUtils.class.getName());

	/**
	 * Read only by isClusterReady, which returns true at once when this holds GREEN and otherwise
	 * asks the cluster; the method's own local variable of the same name hides this field.
	 */
	private static ClusterHealthStatus status = null;

	/**
	 * Builds the set from the per-index entries of a cluster health response, so each call makes
	 * one blocking round trip to the cluster.
	 */
	public static HashSet<String> getIndicesSet(Client client, String indexPrefix) {
		ClusterHealthResponse healths = client.admin().cluster().prepareHealth().get();

		HashSet<String> resultSet = new HashSet<>();

		for (ClusterIndexHealth health : healths.getIndices().values()) {
			String index = health.getIndex();

			ClusterHealthStatus status = health.getStatus();

			// RED indices are left out; for prefix "logs_", a green "logs_a" is kept and a red
			// "logs_b" is dropped. The prefix test is case-sensitive.
			if (!status.toString().equalsIgnoreCase("RED")) {
				if (index.startsWith(indexPrefix)) {
					resultSet.add(index);
				}
			}
		}
		logger.info("indices for prefix '" + indexPrefix + "' are " + resultSet); ////NO I18N
		return resultSet;
	}

	/**
	 * Returns "host:9322" for an integrated, non-bundled setup whose parent product row has a
	 * host, "" when that row has no host, and null in every other case.
	 */
	public static String getUnicastHosts(boolean isBundled, ESConfiguration esconfig) {
		Object parentProductSeqNumber = null;
		try {
			parentProductSeqNumber = ESClusterUtil.getParentProductSeqNumber();
			// With no parent sequence number there is nothing to look up, so the caller gets null.
			// If the lookup throws instead, the trace is printed and the method goes on with a
			// null number.
			if (parentProductSeqNumber == null) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (esconfig.isIntegrated()){
			if (!isBundled){
			try {
				Criteria crit = new Criteria(Column.getColumn("ADSProductDetails", "SEQUENCE_ID"), parentProductSeqNumber, //NO I18N
						QueryConstants.EQUAL);
				Persistence persistenceLite = CommonUtil.getPersistence(true);
				DataObject dobj = persistenceLite.get("ADSProductDetails", crit); //NO I18N
				// The parent's PRODUCT_ID from the matching ADSProductDetails row is the key for
				// the host lookup below. Any failure in these steps is caught and falls through to
				// null.
				Long parentProductId = (Long) dobj.getFirstValue("ADSProductDetails", "PRODUCT_ID"); //NO I18N
				String hostName = getHostNameFromADSProductDetails(parentProductId);
				// The empty-string check keeps a missing host as "" rather than producing ":9322".
				return hostName.equals("") ? "" : hostName + ":" + "9322"; ////NO I18N
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
		}
		return null;
	}

	/**
	 * Finds the row that matches both the fixed integrated product name and the given product id,
	 * and returns its HOST column as text. A query failure, a row-read failure or no matching row
	 * all yield "".
	 */
	private static String getHostNameFromADSProductDetails(long productId) {
		final String productName = "ManageEngine Log360";//NO I18N
		Criteria cri = new Criteria(Column.getColumn("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"), productName, QueryConstants.EQUAL);//NO I18N
		cri = cri.and(new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));//NO I18N
		DataObject dO = null;
		try {
			dO = CommonUtil.getPersistence().get(QueryConstructor.get("ADSProductDetails", cri)); //NO I18N
		} catch (DataAccessException e) {
			e.printStackTrace();
			return "";
		}
		if (!dO.isEmpty()) {
			try {
				Row row = dO.getRow("ADSProductDetails"); //NO I18N
				return row.get("HOST").toString(); //NO I18N
			} catch (DataAccessException e) {
				e.printStackTrace();
				return "";
			}
		}
		return "";
	}

	/**
	 * Bundled nodes always use the fixed "int_" prefix and never read the template. Otherwise the
	 * value comes from template.xml and is null if that file cannot be read.
	 */
	public static String getNodeNamePrefix() {
		if (DAEUtils.isBundled) {
			return "int_"; //NO I18N
		}
		return getAttributeFromTemplate("nodenameprefix"); //NO I18N
	}

	/* Factory for parsing the template files with external entities disabled */
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// If the parser rejects either feature, the failure is logged at FINE and the factory is
		// returned with its default settings.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //NO I18N
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //NO I18N
		} catch (ParserConfigurationException e) {
			logger.log(Level.FINE, "XML parser does not support disabling external entities", e);
		}
		return factory;
	}

	/**
	 * Parses template.xml again on every call and reads the attribute from the first nodeDetails
	 * element. Under DOM rules an absent attribute gives "". A missing file, a missing element or
	 * a parse error is printed, and the method returns null.
	 */
	public static String getAttributeFromTemplate(String attributeName) {
		try {
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			String fileName = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "DAE" + File.separator + "template.xml";
			File portFile = new File(fileName);
			Document document = factory.newDocumentBuilder().parse(portFile);
			Element root = document.getDocumentElement();
			String attribute = ((Element) root.getElementsByTagName("nodeDetails").item(0)).getAttribute(attributeName);
			return attribute;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The health response's string form is parsed into JSON. Any failure, including one from the
	 * blocking get, yields null.
	 */
	public static JSONObject getHealthStatus(Client client) {
		try {
			JSONObject response = new JSONObject(client.admin().cluster().health(new ClusterHealthRequest()).get().toString());
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Formats the zone's offset at the current instant, so daylight saving is taken into account,
	 * as a signed "hh:mm" string. For example, -19,800,000 ms is negated with sign "-", giving 5
	 * hours and 1,800,000 ms left over, which is 30 minutes, so the result is "-05:30".
	 */
	public static String getTimeZoneForRangeQuery(TimeZone timeZone) {
		long offset = timeZone.getOffset(System.currentTimeMillis());
		String signString = "+"; ////NO I18N

		if (offset == 0) {
			return "+00:00"; ////NO I18N
		}
		if (offset < 0) {
			offset = -offset;
			signString = "-"; ////NO I18N
		}
		long hourOffset = TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS);
		// The minutes come from what is left after whole hours are taken off, so they always fall
		// between 0 and 59.
		long minsOffset = TimeUnit.MINUTES.convert(offset - TimeUnit.MILLISECONDS.convert(hourOffset, TimeUnit.HOURS), TimeUnit.MILLISECONDS);

		String hrsMins = signString + String.format("%02d:%02d", hourOffset, minsOffset); ////NO I18N
		return hrsMins;
	}

	public static boolean isIndexExists(Client client, String... indexNames) {
		// Blocks until the exists request completes. Errors from the request reach the caller.
		return client.admin().indices().prepareExists(indexNames).execute().actionGet().isExists();
	}

	/**
	 * Uses the shared Node client, and logs failures, because false is passed as
	 * isExceptionPrinted.
	 */
	public static boolean updateIndicesTemplate() {
		logger.info("updateIndicesTemplate called!"); ////NO I18N
		Client client = Node.getClient();
		return updateIndicesTemplate(client, false);

	}

	/**
	 * Waits for shard recovery, then creates five templates in a fixed order and stops with false
	 * at the first one not acknowledged. The isExceptionPrinted flag only turns off the severe log
	 * line when an exception is caught.
	 */
	public static boolean updateIndicesTemplate(Client client, boolean isExceptionPrinted) {

		try {
			logger.info("Updating index template"); ////NO I18N
			// Blocks until the recovery poll thread releases the latch. If that thread never runs,
			// this call never returns.
			waitForESRecovery();
			// The template name joins prefix, suffix and "indices_template": with suffix "x" it is
			// "logs_xindices_template", and it matches every index named "logs_*". Each call to
			// getAttributeFromTemplate parses template.xml again.
			boolean logIndicesTemplateCreated = createTemplate(client,
					"logs_" + getAttributeFromTemplate("indexnamesuffix") + "indices_template", //No I18N
					"logs_" + //No I18N
							"*",
					LogIndexer.getAnalyzerType());
			if (!logIndicesTemplateCreated) {
				return false;
			}
			boolean archiveIndicesTemplateCreated = createTemplate(client,
					"archive_" + getAttributeFromTemplate("indexnamesuffix") + "indices_template", //NO I18N
					"archive_" + //NO I18N
							"*",
					LogIndexer.getAnalyzerType());
			if (!archiveIndicesTemplateCreated) {
				return false;
			}
			boolean alertIndicesTemplateCreated = createTemplate(client,
					"alerts_" + getAttributeFromTemplate("indexnamesuffix") + "indices_template", //NO I18N
					"alerts_" + //NO I18N
							"*",
					LogIndexer.getAnalyzerType());
			if (!alertIndicesTemplateCreated) {
				return false;
			}
                                boolean incidentIndicesTemplateCreated = createTemplate(client,
                                                "incident_" + getAttributeFromTemplate("indexnamesuffix") + "indices_template", //NO I18N
                                                "incident_" + //NO I18N
                                                                "*",
                                                LogIndexer.getAnalyzerType());
                                if (!incidentIndicesTemplateCreated) {
                                        return false;
                                }
			boolean corrIndicesTemplateCreated = createTemplate(client,
					"corr_" + getAttributeFromTemplate("indexnamesuffix") + "indices_template", //NO I18N
					"corr_" + //NO I18N
							"*",
					LogIndexer.getAnalyzerType());
			// Only the corr_ result decides the outcome once the first four templates succeed.
			return corrIndicesTemplateCreated;
		} catch (Exception e) {
			if (!isExceptionPrinted) {
				logger.severe("Exception while updating Index template. " + e.getMessage()); ////NO I18N
			}
			return false;
		}
	}

	/**
	 * Static synchronized, so it shares the class lock with createTemplate and
	 * savePropertiesToFile. Any exception is logged and reported as false.
	 */
	public static synchronized boolean deleteTemplate(Client client, String templateName) {
		try {
			DeleteIndexTemplateRequest request = new DeleteIndexTemplateRequest(templateName);
			DeleteIndexTemplateResponse response = client.admin().indices().deleteTemplate(request).get();
			return response.isAcknowledged();
		} catch (Exception e) {
			Logger.getLogger(ElasticUtils.class.getName()).log(Level.SEVERE, null, e);
			return false;
		}
	}

	/**
	 * Public constant. createTemplate copies it into a local and never reads that local again.
	 */
	public static final String[] DEFAULT_MESSAGE_FIELDS = new String[] { "MESSAGE", "MSGFIELD", "RAWLOG", "FIELD" }; //No I18N

	/**
	 * Parses template.xml and builds two JSON documents, mappings and settings, then puts them as
	 * one order-0 template for indices that match templateRegex. It returns the cluster's
	 * acknowledgement, or false after the checked I/O, XML or request exceptions. Runtime
	 * exceptions such as NumberFormatException are not caught here and reach the caller.
	 */
	private static synchronized boolean createTemplate(Client client, String templateName, String templateRegex, DAEUtils.AnalyzerType analyzerType) {
		logger.info("creating new template:" + templateName + ",templateRegex:" + templateRegex); ////NO I18N
		String[] messageFields = DEFAULT_MESSAGE_FIELDS;
		String selectedAnalyzer = "custom_analyzer"; //NO I18N
		// The chosen analyzer name is kept only in this local, and the builders below never read
		// it.
		if ((analyzerType != null) && (analyzerType == DAEUtils.AnalyzerType.CJK_ANALYZER)) {
			selectedAnalyzer = "cjk"; //NO I18N
		}
		try {
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			String fileName = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "DAE" + File.separator + "template.xml";
			File portFile = new File(fileName);
			// The same parsed document feeds both the mappings and the settings, so one
			// template.xml read serves one template.
			Document document = factory.newDocumentBuilder().parse(portFile);
			Element root = document.getDocumentElement();
			XContentBuilder settingsBuilder = null;
			XContentBuilder mappingsBuilder = null;

			/* Creating mappings for each type(column name) */
			mappingsBuilder = XContentFactory.jsonBuilder().startObject()
					.startObject("_default_")
					.field("dynamic", true)
					.field("date_detection", false)
					.field("numeric_detection", false).startObject("_all")
					.field("enabled", "false").endObject().startArray("dynamic_templates").startObject()
					.startObject("str_template").field("match_mapping_type", "*").startObject("mapping")
					.field("type", "keyword")
					.field("normalizer", "keyword_lowercase").endObject().endObject().endObject().endArray()
					.startObject("properties")
					.startObject("TIME")
					.field("format", "epoch_millis") // default date format
					.field("type", "date")
					.endObject();

			// Each field element becomes one mapped property that takes its type from the type
			// attribute. Its analyzer is written only when the type is "text", and fielddata is
			// written only when enableFieldData is exactly "true".
			NodeList list = root.getElementsByTagName("field");
			for (int i = 0; i < list.getLength(); i++) {
				org.w3c.dom.Node node = list.item(i);
				Element el = (Element) node;

				/* additional setting */
				String analyzer = "default";//NO I18N
				mappingsBuilder.startObject(el.getAttribute("name"))
						.field("type", el.getAttribute("type"));
				if ((el.getAttribute("analyzer")) != null && !el.getAttribute("analyzer").isEmpty()) {
					analyzer = el.getAttribute("analyzer");
					if (el.getAttribute("type").equalsIgnoreCase("text")) {
						mappingsBuilder.field("analyzer", analyzer);
					}
				}
				if ((el.getAttribute("enableFieldData") != null) && !el.getAttribute("enableFieldData").isEmpty() && el.getAttribute("enableFieldData").equals("true")) { //NO I18N
					mappingsBuilder.field("fielddata", "true");//NO I18N
				}
				mappingsBuilder.endObject();
			}
			// Closes properties, _default_ and the root object. The nesting must stay balanced
			// against the start calls above, or the builder throws.
			mappingsBuilder.endObject().endObject().endObject();

			/* Creating settings */
			Integer replicas = Integer
					.parseInt(((Element) root.getElementsByTagName("indexSettings").item(0)).getAttribute("replicas"));
			Integer shards = Integer
					.parseInt(((Element) root.getElementsByTagName("indexSettings").item(0)).getAttribute("shards"));
			// The shard count is also stored in ESConstants as a side effect of building each
			// template.
			ESConstants.setNumberOfshards(shards);
			Integer max_result_window = Integer
					.parseInt(((Element) root.getElementsByTagName("indexSettings").item(0)).getAttribute("max_result_window"));
			String component = ((Element) root.getElementsByTagName("nodeDetails").item(0)).getAttribute("component");
			settingsBuilder = XContentFactory.jsonBuilder().startObject().startObject("analysis").startObject("filter")
					.startObject("custom_stop").field("type", "stop")
					.field("stopwords_path", "custom_stopwords.txt").endObject();

			// Each filter-config element adds one named token filter beside custom_stop, and every
			// filter-field child becomes one key-value pair in it.
			list = root.getElementsByTagName("filter-config");
			if ((list != null) && (list.getLength() > 0)) {
				for (int i = 0; i < list.getLength(); i++) {
					Element el = (Element) list.item(i);
					settingsBuilder.startObject(el.getAttribute("name"));
					NodeList nodes = el.getElementsByTagName("filter-field");
					for (int j = 0; j < nodes.getLength(); j++) {
						Element inner_el = (Element) nodes.item(j);
						settingsBuilder.field(inner_el.getAttribute("name"), inner_el.getAttribute("value"));
					}
					settingsBuilder.endObject();
				}
			}

			// Closes the filter object and defines the keyword_lowercase normalizer that the
			// dynamic string template above refers to, then opens the analyzer object.
			settingsBuilder.endObject().startObject("normalizer").startObject("keyword_lowercase")
					.field("type", "custom").startArray("filter").value("lowercase")
					.endArray().endObject().endObject().startObject("analyzer");
			// Each analyzer element becomes a custom analyzer with its tokenizer and the ordered
			// list of its filter children's names.
			list = root.getElementsByTagName("analyzer");
			for (int i = 0; i < list.getLength(); i++) {
				Element el = (Element) list.item(i);
				settingsBuilder.startObject(el.getAttribute("name")).field("type", "custom").field("tokenizer", el.getAttribute("tokenizer"));
						settingsBuilder.startArray("filter");
						NodeList nodes = el.getElementsByTagName("filter");
						for (int j = 0; j < nodes.getLength(); j++) {
							Element inner_el = (Element) nodes.item(j);
							settingsBuilder.value(inner_el.getAttribute("name"));
						}
				settingsBuilder.endArray();
				settingsBuilder.endObject();
			}
			// Closes the analyzer and analysis objects, so the index settings below are written as
			// a sibling of analysis.
			settingsBuilder.endObject().endObject();
					settingsBuilder.startObject("index")
					.field("number_of_shards", shards)
					.field("number_of_replicas", replicas)
					.field("max_result_window", max_result_window)
					.field("codec", "best_compression")
					.field("routing.allocation.require." + component, "true");

			// The map lets customer-template.xml override template.xml key by key: a later put for
			// the same attribute name replaces the earlier value.
			Map<String, String> dynamicIndexSettingsMap = new HashMap<>();

			try {
				logger.info("Reading dynamic index settings from template.xml");
				NodeList dynamicIndexLevelSettings = root.getElementsByTagName("DynamicIndexLevelSettings"); //NO I18N
				// Only the first DynamicIndexLevelSettings element is read. Each of its attributes
				// becomes one index setting of the same name. A failure here is logged, and the
				// template is still built without these settings.
				if (dynamicIndexLevelSettings.getLength() != 0) {
					NamedNodeMap settings = dynamicIndexLevelSettings.item(0).getAttributes();
					for (int i = 0; i < settings.getLength(); i++) {
						logger.info("Adding the setting to the template " + settings.item(i).getNodeName() + " " + settings.item(i).getNodeValue());
						dynamicIndexSettingsMap.put(settings.item(i).getNodeName(), settings.item(i).getNodeValue());
					}
				}
			} catch (Exception e) {
				logger.severe("Failed to read dynamicIndexSettings from template.xml, Reason " + e.getMessage());
			}

			try {
				String cxFileName = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "DAE" + File.separator + "customer-template.xml"; //NO I18N
				File cxPortFile = new File(cxFileName);
				// An absent customer file is skipped without logging; a parse failure is logged,
				// and the template.xml values stay in effect.
				if (cxPortFile.exists()) {
					logger.info("customer-template.xml exists. Reading from the file");
					Document cxDocument = factory.newDocumentBuilder().parse(cxPortFile);
					Element cxRoot = cxDocument.getDocumentElement();
					if (cxRoot.getElementsByTagName("DynamicIndexLevelSettings").getLength() != 0) { //NO I18N
						NamedNodeMap settings = cxRoot.getElementsByTagName("DynamicIndexLevelSettings").item(0).getAttributes(); //NO I18N
						for (int i = 0; i < settings.getLength(); i++) {
							logger.info("Overriding setting '" + settings.item(i).getNodeName() + "' with value '" + settings.item(i).getNodeValue() + "' from customer-template.xml");
							dynamicIndexSettingsMap.put(settings.item(i).getNodeName(), settings.item(i).getNodeValue());
						}
					}
				}
			} catch (Exception e) {
				logger.severe("customer-template.xml exists. Reading from the file Failed. Reason " + e.getMessage());
			}

			// Dynamic settings are written last, inside the index object, in the HashMap's
			// iteration order.
			for (Map.Entry<String, String> entry : dynamicIndexSettingsMap.entrySet()) {
				settingsBuilder.field(entry.getKey(), entry.getValue());
			}

			// Closes the index object and the root before serialising the settings.
			settingsBuilder.endObject().endObject();
			PutIndexTemplateRequest request = new PutIndexTemplateRequest(templateName);
			request.template(templateRegex);
			request.order(0);
			request.mapping("_default_", mappingsBuilder);
			request.settings(settingsBuilder.string());
			PutIndexTemplateResponse response = client.admin().indices().execute(PutIndexTemplateAction.INSTANCE, request).get();
						return response.isAcknowledged();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException ex) {
			Logger.getLogger(ElasticUtils.class.getName()).log(Level.SEVERE, null, ex);
		} catch (SAXException ex) {
			Logger.getLogger(ElasticUtils.class.getName()).log(Level.SEVERE, null, ex);
		}

		return false;
	}

	/**
	 * Returns true only for GREEN; YELLOW and RED give false. Errors from the health request reach
	 * the caller.
	 */
	public static boolean isClusterReady() {
		if (status != null && status.equals(ClusterHealthStatus.GREEN)) {
			return true;
		}
		ClusterHealthResponse response = Node.getClient().admin().cluster().prepareHealth().get();
		ClusterHealthStatus status = response.getStatus();
		logger.fine("Cluster status : " + status);
		if (!status.equals(ClusterHealthStatus.GREEN)) {
			return false;
		}
		return true;

	}

	/**
	 * The dae.properties path is rebuilt from DAEUtils.daEfolderPath on each call, so a change to
	 * that path applies to the next write.
	 */
	public static boolean saveTcpPortToFile(int tcpport) throws IOException {
		String daePropFile = DAEUtils.daEfolderPath + File.separator + "config" + File.separator + "dae.properties"; //NO I18N
		return ElasticUtils.savePropertiesToFile(daePropFile, "node.transport.local.port", String.valueOf(tcpport)); //NO I18N

	}

	/**
	 * Writes node.local.ip, which getLocalhostIP reads once the properties have been reloaded.
	 */
	public static boolean savehostNameToFile(String ip) throws IOException {
		String daePropFile = DAEUtils.daEfolderPath + File.separator + "config" + File.separator + "dae.properties"; //NO I18N
		return ElasticUtils.savePropertiesToFile(daePropFile, "node.local.ip", ip); //NO I18N

	}

	public static boolean setSecurityEnableDisableToFile(Boolean enable) throws IOException {
		String daePropFile = DAEUtils.daEfolderPath + File.separator + "config" + File.separator + "dae.properties"; //NO I18N
		return ElasticUtils.savePropertiesToFile(daePropFile, "node.security.enabled", String.valueOf(enable)); //NO I18N
	}

	public static boolean updateRestartAllowedValue(String value) throws IOException {
		String daePropFile = DAEUtils.daEfolderPath + File.separator + "config" + File.separator + "dae.properties"; //NO I18N
		return ElasticUtils.savePropertiesToFile(daePropFile, "allow_restart_on_ip_change", value); //NO I18N
	}

	/**
	 * Static synchronized, so property writes are serialised with template creation and deletion.
	 * The reload makes the new value visible through Node.getDaeProperties right away. Any failure
	 * reaches the caller as an exception, so this never returns false.
	 */
	public static synchronized boolean savePropertiesToFile(String filepath, String property, String value) throws IOException {
		PropertiesHandler.updateProperties(filepath, property, value);
		Node.reloadDaeProperties();
		return true;
	}

	/**
	 * Reads the whole PID file as one string and throws on any read error. Any error while closing
	 * the stream, including when it was never opened, is swallowed.
	 */
	private static String getPidFromFile() throws IOException {
		FileInputStream inputStream = null;
		String response;
		try {
			inputStream = new FileInputStream(DAEUtils.esPidFile);
			response = IOUtils.toString(inputStream);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				inputStream.close();
			} catch (Exception e2) {
				//ignore this.
			}
		}
		return response;
	}

	/**
	 * Connecting a UDP socket sends no packet; it only makes the OS choose the local interface
	 * that would route to the target, and getLocalAddress reports that interface's address. The
	 * target is node.local.ip, or a fixed fallback address when that property is unset.
	 */
	public static String getLocalhostIP() {
		String address = null;
		try {
			try (final DatagramSocket socket = new DatagramSocket()) {
				InetAddress addressName = InetAddress.getByName(Node.getDaeProperties().getProperty("node.local.ip", "8.8.8.8"));// No I18N
				socket.connect(addressName, 10002);
				InetAddress inetAddress = socket.getLocalAddress();
				if (inetAddress instanceof Inet4Address) {
					address = inetAddress.getHostAddress();
					logger.fine("Selected Local host IPV4 " + address);// No I18N
				} else {
					// For a non-IPv4 local address, the host's own resolved address is used
					// instead.
					address = java.net.InetAddress.getLocalHost().getHostAddress();
					logger.fine("Selected Local host was not an instanceof Inet4Address. Taking:" + address);// No I18N
				}
			} catch (SocketException e) {
				e.printStackTrace();
				// After a socket error, the host's resolved address is used. If that lookup throws
				// UnknownHostException too, the outer catch prints it and null is returned.
				if (address == null) {
					address = java.net.InetAddress.getLocalHost().getHostAddress();
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * Runs the IP check, then the JRE checks, and returns the first failure response or a Success
	 * response. The IP check's response is returned as it is unless its Status is "Success",
	 * compared without regard to case. A response with no Status key is printed and treated as
	 * passing.
	 */
	public static JSONObject validateProperties(NodeConfiguration prop, BaseESOSHandler esosHandler) throws Exception {
		JSONObject response;
		response = esosHandler.checkIPconfig(prop);
		logger.fine(response.toString());
		try {
			if (!response.getString("Status").equalsIgnoreCase("Success")) { //NO I18N
				return response;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		boolean isJRECompatible = esosHandler.javaCompatibilityCheck(prop);
		if (!isJRECompatible) {
			// The product JRE check is a fallback that runs only when the node's own Java check
			// fails; both must fail for the node to be rejected. The error is also recorded on the
			// configuration.
			boolean productJreCompatible = esosHandler.checkProductJRECompatibility(prop);
			if (!productJreCompatible){
				prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.JRE_NOTCOMPATIBLE));
				return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.JRE_NOTCOMPATIBLE)); //NO I18N
			}
		}
		return ESClusterUtil.responseBuilder("Success"); //NO I18N
	}

	/**
	 * Runs "id -u" and joins every output line. Only the exact text "0" counts as root, and an
	 * exec or read failure leaves the text empty, which reports a non-root user.
	 */
	public static boolean isRootUser() {
		String command = "id -u";//No I18N
		String outputStream = "";//No I18N 
		try {
			Process proc = Runtime.getRuntime().exec(command);
			InputStream inputStream = proc.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line = null;
			while ((line = reader.readLine()) != null) {
				outputStream += line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (outputStream.equalsIgnoreCase("0")) {//NO I18N
			logger.info("Current user is root user");//NO I18N
			return true;
		}
		logger.info("Current user is a non root user");//NO I18N
		return false;
	}

	/**
	 * Volatile so that the poll thread's write is seen by isESRecoveryDone and waitForESRecovery
	 * on other threads.
	 */
	private static volatile boolean recoveryDone = false;
	/**
	 * Counted down once by the poll thread when recovery is seen. It is replaced by a fresh latch
	 * only after it has fired, so threads already waiting on an unfired latch keep waiting on the
	 * same object.
	 */
	private static volatile CountDownLatch recoveryDoneLatch = new CountDownLatch(1);

	/**
	 * Set on the first health response whose active-shard percent is not NaN. It is only logged,
	 * and it does not affect when recovery counts as done.
	 */
	private static boolean recoveryStarted = false;

	/**
	 * Returns null instead of throwing, so a cluster that cannot be reached just counts as not
	 * recovered yet.
	 */
	private static ClusterHealthResponse getESHealth() {
		logger.fine("Polling ES for Recovery Status");
		try {
			ClusterHealthResponse health = Node.getClient().admin().cluster().prepareHealth().get();
			return health;
		} catch (NoNodeAvailableException e) {
			logger.log(Level.SEVERE, "Got NoNodeAvailable Exception while Pinging ES.", e);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while Pinging ES.", e);
		}
		return null;
	}

	private static boolean hasESRecovered() {

		ClusterHealthResponse health = getESHealth();
		if (health == null) {
			return false;
		}

		logger.fine("HealthStatus: " + health);

		int initializingShards = health.getInitializingShards();
		double activeShardPercent = health.getActiveShardsPercent();
		double totalIndices = health.getIndices().size();

		logger.fine("Active Shard Percent: " + activeShardPercent + ", Initializing Shards: " + initializingShards);
		// The active-shard percent is NaN until the cluster reports shard counts, so a non-NaN
		// value marks the start of recovery.
		if (!recoveryStarted && !Double.isNaN(activeShardPercent)) {
			logger.info("ES Recovery process started");
			recoveryStarted = true;
		}
		// Recovery counts as done once some shards are active and none are initializing, even when
		// unassigned shards remain. For example, 40% active with 0 initializing is done, and 100%
		// active with 2 initializing is not. A NaN percent fails the "> 0" test.
		if ((activeShardPercent > 0) && (initializingShards == 0)) {
			logger.info("ES Recovery Done, Cluster status: " + health.getStatus());
			logger.info("Active Shard Percent: " + activeShardPercent);
			logger.info("Total Indices: " + totalIndices + ", Unassigned Shards: " + health.getUnassignedShards());
			return true;
		}
		return false;
	}

	/**
	 * Same NaN test as hasESRecovered, without changing any flag.
	 */
	private static boolean hasESRecoveryStarted() {

		ClusterHealthResponse health = getESHealth();
		if (health == null) {
			return false;
		}

		logger.fine("HealthStatus: " + health);

		double activeShardPercent = health.getActiveShardsPercent();
		logger.info("Active Shard Percent: " + activeShardPercent);

		return (!Double.isNaN(activeShardPercent));
	}

	/**
	 * Held by waitForESRecovery for the whole time it waits, so resetESRecoveryFlags gives up
	 * after 2 seconds while a waiter is blocked.
	 */
	private static ReentrantLock recoveryWaitLock = new ReentrantLock();

	public static void resetESRecoveryFlags() {
		try {
			// While the lock is held elsewhere, the flags are not reset, and the poll loop that
			// called this may exit at once if recoveryDone is still true.
			if (!recoveryWaitLock.tryLock(2000L, TimeUnit.MILLISECONDS)) {
				logger.info("Failed to get lock. Not resetting the flags");
				return;
			}

			logger.info("Resetting ES Recovery Flags");
			recoveryDone = false;
			recoveryStarted = false;
			if (recoveryDoneLatch.getCount() == 0) {
				recoveryDoneLatch = new CountDownLatch(1);
			}
			// This unlock is skipped if an exception is thrown after the lock is taken.
			recoveryWaitLock.unlock();
		} catch (Exception e) {
			logger.info("Exception while Resetting ES Recovery Flags " + e.getMessage());
		}
	}

	/**
	 * Each call starts a new thread that resets the flags and polls every 10 seconds until
	 * recovery is seen. Two overlapping threads would share the same flags and latch.
	 */
	public static void startPollingESForRecoveryStatus() {

		Thread ES_RECOVERY_POLL_THREAD = new Thread(() -> {
			logger.info("ES_RECOVERY_POLL Thread started");

			long pollInterval = 10000L;
			ElasticUtils.resetESRecoveryFlags();
			long started = System.currentTimeMillis();

			while (!recoveryDone) {
				if (!ElasticUtils.hasESRecovered()) {
					try {
						Thread.sleep(pollInterval);
					} catch (InterruptedException e) {
						logger.log(Level.SEVERE, "ES_RECOVERY_POLL Thread interrupted during wait", e);
					}
				} else {
					recoveryDone = true;
					// Sets the flag before releasing the latch, so a waiter that wakes, or a later
					// caller, finds recoveryDone already true.
					recoveryDoneLatch.countDown();
					long totalTimeTaken = System.currentTimeMillis() - started;
					logger.info("ES Recovered in " + TimeValue.timeValueMillis(totalTimeTaken));
				}
			}
		});
		ES_RECOVERY_POLL_THREAD.start();
	}

	public static boolean isESRecoveryDone() {
		return recoveryDone;
	}

	/**
	 * Holding the lock during the wait means only one caller waits on the latch at a time; the
	 * others queue on the lock and return at once once recoveryDone is true. An interrupt is
	 * logged and rethrown, and the finally block still releases the lock.
	 */
	public static void waitForESRecovery() throws InterruptedException {
		try {
			recoveryWaitLock.lock();

			if (recoveryDone) {
				return;
			}

			logger.info("Waiting for ES to recover");
			try {
				recoveryDoneLatch.await();
				logger.info("Finished waiting for ES to recover");
			} catch (InterruptedException e) {
				logger.severe("Interrupted while waiting for ES to recover");
				throw e;
			}
		} finally {
			recoveryWaitLock.unlock();
		}
	}

	/**
	 * Same as the no-argument form, except that the caller decides whether failures are logged.
	 */
	public static boolean updateIndicesTemplate(boolean isExceptionPrinted) {
		Client client = Node.getClient();
		return updateIndicesTemplate(client, isExceptionPrinted);
	}

	/**
	 * Defaults are 20000 actions, 64 MB, 30 seconds and one concurrent request per available
	 * processor. If template.xml cannot be parsed at all, the map comes back empty rather than
	 * holding the defaults.
	 */
	public static Map<String, Integer> getBulkProcessorSettings() {
		DocumentBuilderFactory factory = newDocumentBuilderFactory();

		Map<String, Integer> settings = new HashMap<>();

		int bulkActions = 20000;
		int bulkSize = 64;
		int flushInterval = 30;
		int concurrentRequest = Runtime.getRuntime().availableProcessors();

		try { // Reading from template.xml
			String templateName = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "DAE" + File.separator + "template.xml";
			File templateFile = new File(templateName);

			Document document;
			try {
				document = factory.newDocumentBuilder().parse(templateFile);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while parsing template.xml", e);
				return settings;
			}

			Element root = document.getDocumentElement();
			NodeList bpSettings = root.getElementsByTagName("BulkProcessorSettings");

			if ((bpSettings == null) || (bpSettings.getLength() == 0)) {
				logger.severe("BulkProcessorSettings element is empty");
			} else {
				Element esSettings = (Element) bpSettings.item(0);

				// All three attributes are required here. A missing one reads as "" and throws
				// NumberFormatException, caught below, which leaves the values already parsed in
				// place and the rest at their defaults.
				bulkActions = Integer.parseInt(esSettings.getAttribute("bulk_actions"));
				bulkSize = Integer.parseInt(esSettings.getAttribute("bulk_size"));
				flushInterval = Integer.parseInt(esSettings.getAttribute("flush_interval"));

				logger.info("bulk_actions from template.xml :: " + bulkActions);
				logger.info("bulk_size from template.xml :: " + bulkSize + "MB");
				logger.info("flush_interval from template.xml :: " + flushInterval + "s");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed reading ESSettings from template.xml", e);
		}

		try { // Reading from customer-template.xml
			String cxTemplateName = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "DAE" + File.separator + "customer-template.xml";
			File cxTemplateFile = new File(cxTemplateName);

			// Each attribute that is present overrides its value, and concurrent_request can only
			// be set here. For example, template bulk_actions=10000 plus customer bulk_size=32
			// gives 10000, 32, 30 and the processor count.
			if (cxTemplateFile.exists()){
				logger.info("customer-template.xml exists. Reading from the file");
				Document cxDocument = factory.newDocumentBuilder().parse(cxTemplateFile);
				Element cxRoot = cxDocument.getDocumentElement();
				NodeList bpSettings = cxRoot.getElementsByTagName("BulkProcessorSettings");
				if ((bpSettings == null) || (bpSettings.getLength() == 0)) {
					logger.info("BulkProcessorSettings element is empty in customer-template");
				} else {
					Element cxESSetting = (Element) bpSettings.item(0);
					if (cxESSetting.hasAttribute("bulk_actions")) {
						bulkActions = Integer.parseInt(cxESSetting.getAttribute("bulk_actions"));
						logger.info("Overriding ESSetting bulk_actions with value '" + bulkActions + "' from customer-template.xml");
					}
					if (cxESSetting.hasAttribute("bulk_size")) {
						bulkSize = Integer.parseInt(cxESSetting.getAttribute("bulk_size"));
						logger.info("Overriding ESSetting bulk_size with value '" + bulkSize + "' from customer-template.xml");
					}
					if (cxESSetting.hasAttribute("flush_interval")) {
						flushInterval = Integer.parseInt(cxESSetting.getAttribute("flush_interval"));
						logger.info("Overriding ESSetting flush_interval with value '" + flushInterval + "' from customer-template.xml");
					}
					if (cxESSetting.hasAttribute("concurrent_request")) {
						concurrentRequest = Integer.parseInt(cxESSetting.getAttribute("concurrent_request"));
						logger.info("Overriding ESSetting concurrent_request with value '" + concurrentRequest + "' from customer-template.xml");
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "customer-template.xml exists. Failed to read ESSettings.", e);
		}

		// Values are always stored together after both files are read, so the map holds all four
		// keys except in the early-return case.
		settings.put("bulk_actions", bulkActions);
		settings.put("bulk_size", bulkSize);
		settings.put("flush_interval", flushInterval);
		settings.put("concurrent_request", concurrentRequest);

		return settings;
	}

	/**
	 * These rate counters are kept across calls to fetchIndexStats; lastTimeStamp starts at class
	 * load, so the first rate covers the time since then.
	 */
	private static long lastIndexTotal = 0;
	private static long lastTimeStamp = java.time.Instant.now().getEpochSecond();
	private static long peakIndexingRate = 0;
	/**
	 * Public, and read and then reset to zero by fetchIndexStats after each rate calculation.
	 */
	public static long lastIndexedSizeTotal = 0;

	/**
	 * Merges node stats, keyed by node name, with the three indexing-rate keys into one JSON
	 * object. An index-rate key would overwrite a node entry with the same name.
	 */
	public static JSONObject getESStats() {
		JSONObject json = new JSONObject();

		JSONObject nodesStats = fetchNodesStats();
		Iterator<?> keys = nodesStats.keys();

		while (keys.hasNext()) {
			String key = (String) keys.next();
			json.put(key, nodesStats.get(key));
		}

		JSONObject indexStats = fetchIndexStats();
		keys = indexStats.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			json.put(key, indexStats.get(key));
		}

		return json;
	}

	private static JSONObject fetchIndexStats() {
		JSONObject json = new JSONObject();

		try {
			IndicesStatsResponse stats = Node.getClient().admin().indices().prepareStats().clear().setIndexing(true).get();
			long timeStamp = java.time.Instant.now().getEpochSecond();

			// The cluster-wide count of indexed documents so far; the rate is worked out from how
			// it changes between calls.
			long indexTotal = stats.getTotal().indexing.getTotal().getIndexCount();

			long indexingRateKB = 0;
			long indexingRate = 0;
			try {
				// Integer rates over the elapsed whole seconds: 600 new documents in 60 s gives 10
				// per second, and a size total of 614400 gives 10240, then 10 after dividing by
				// 1024. Two calls within the same second divide by zero, and the exception leaves
				// both rates at 0.
				indexingRateKB = (lastIndexedSizeTotal / (timeStamp - lastTimeStamp)) / 1024;
				indexingRate = (indexTotal - lastIndexTotal) / (timeStamp - lastTimeStamp);
			} catch (ArithmeticException e) {
				logger.severe("Exception while calculating indexingRate:: " + e.getMessage());
			}

			if (indexingRate > peakIndexingRate) {
				peakIndexingRate = indexingRate;
			}

			// Stored even when the rate could not be computed, so the next interval starts from
			// this call.
			lastIndexTotal = indexTotal;
			lastTimeStamp = timeStamp;
			lastIndexedSizeTotal = 0;

			json.put("INDEXING_RATE_PER_SECOND", indexingRate);
			json.put("PEAK_INDEXING_RATE_PER_SECOND", peakIndexingRate);
			json.put("INDEXING_RATE_KB", indexingRateKB);

		} catch (Exception e) {
			logger.severe("Failed to get IndexStats ::" + e.getMessage());
		}

		return json;
	}

	/**
	 * Requests only JVM, OS and process stats. A failure on one node drops only that node's entry,
	 * and a failure of the request as a whole gives an empty object.
	 */
	private static JSONObject fetchNodesStats() {
		JSONObject json = new JSONObject();
		try {
			NodesStatsResponse nodeStats = Node.getClient().admin().cluster()
				.prepareNodesStats().clear().setJvm(true).setOs(true).setProcess(true).get();

			for (NodeStats node : nodeStats.getNodes()) {
				try {
					JvmStats.Mem mem = node.getJvm().getMem();
					ByteSizeValue heapCommitted = mem.getHeapCommitted();
					ByteSizeValue heapUsed = mem.getHeapUsed();
					short heapUsedPercent = mem.getHeapUsedPercent();
					ByteSizeValue nonHeapCommitted = mem.getNonHeapCommitted();
					ByteSizeValue nonHeapUsed = mem.getNonHeapUsed();

					OsStats.Swap swap = node.getOs().getSwap();
					ByteSizeValue swapTotal = swap.getTotal();
					ByteSizeValue swapUsed = swap.getUsed();

					short esCpuUsed = node.getProcess().getCpu().getPercent();
					short totalCpuUsed = node.getOs().getCpu().getPercent();

					JSONObject nodeJson = new JSONObject();

					nodeJson.put("HEAP_COMMITTED", heapCommitted);
					nodeJson.put("HEAP_USED", heapUsed);
					nodeJson.put("HEAP_USED_PERCENT", heapUsedPercent);
					nodeJson.put("NON_HEAP_COMMITTED", nonHeapCommitted);
					nodeJson.put("NON_HEAP_USED", nonHeapUsed);
					nodeJson.put("SWAP_TOTAL", swapTotal);
					nodeJson.put("SWAP_USED", swapUsed);
					nodeJson.put("ES_CPU_USED_PERCENT", esCpuUsed);
					nodeJson.put("TOTAL_CPU_USED_PERCENT", totalCpuUsed);

					json.put(node.getNode().getName(), nodeJson);
				} catch (Exception e) {
					logger.severe("Failed to get NodesStats for a node ::" + e.getMessage());
				}
			}
		} catch (Exception e) {
			logger.severe("Failed to get NodesStats ::" + e.getMessage());
		}
		return json;
	}
}
