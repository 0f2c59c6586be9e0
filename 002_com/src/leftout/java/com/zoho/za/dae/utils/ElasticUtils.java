/*
 * Static helpers around an Elasticsearch node and its cluster: they read cluster and index health,
 * work out unicast hosts and node-name prefixes, and format time zones for range queries. They
 * build and register index templates from conf/DAE/template.xml, with dynamic index settings that
 * customer-template.xml can override, and write single keys to dae.properties. They also resolve
 * the local IPv4 address, check IP and JRE settings, and detect a root user. A background poll
 * thread watches cluster health after startup and releases recoveryDoneLatch so that threads
 * blocked in waitForESRecovery continue. deleteTemplate, createTemplate and savePropertiesToFile
 * are static synchronized, so they share the class monitor and never run at the same time.
 */
package com.zoho.za.dae.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateRequest;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateResponse;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateAction;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequest;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.health.ClusterIndexHealth;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ElasticUtils {

  private static Logger logger = Logger.getLogger(ElasticUtils.class.getName());

  private static ClusterHealthStatus status = null;

  /**
   * Return all non-red indices of the client with prefix passed as parameter
   *
   * @param client
   * @param indexPrefix
   * @return
   */
  public static HashSet<String> getIndicesSet(Client client, String indexPrefix) {
    // One health call with no wait condition; its getIndices map holds one ClusterIndexHealth per
    // index currently known to the cluster.
    final ClusterHealthResponse healths = client.admin().cluster().prepareHealth().get();
    HashSet<String> resultSet = new HashSet<String>();
    for (ClusterIndexHealth health : healths.getIndices().values()) {
      String index = health.getIndex();
      ClusterHealthStatus status = health.getStatus();
      // Only RED is dropped, so GREEN and YELLOW indices are kept. With prefix "logs_" and indices
      // logs_a (GREEN), logs_b (RED) and archive_c (GREEN), the result is {logs_a}.
      if (!status.toString().equalsIgnoreCase("RED")) {
        if(index.startsWith(indexPrefix)) {
        resultSet.add(index);
        }
      }
    }
    logger.info("indices for prefix '" + indexPrefix + "' are " + resultSet);
    return resultSet;
  }

  /**
   *
   * @return Unicast hosts. Return null if its not an integrated product
   * or the parent product sequence number is not available
   */
  public static String getUnicastHosts(boolean isBundled, ESConfiguration esconfig) {
    Object parentProductSeqNumber = null;
    try {
      // A null sequence number returns null at once. If the lookup throws, the trace is printed
      // and the method goes on with a null sequence number.
      parentProductSeqNumber = ESClusterUtil.getParentProductSeqNumber();
      if (parentProductSeqNumber != null) {
      } else {
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Only an integrated, non-bundled setup queries the product table; every other case returns
    // null.
    if (esconfig.isIntegrated() && !isBundled) {
      try {

        // Selects the ADSProductDetails rows whose SEQUENCE_ID equals the parent sequence number,
        // and takes the first row's PRODUCT_ID.
        Criteria crit = new Criteria(Column.getColumn("ADSProductDetails", "SEQUENCE_ID"), parentProductSeqNumber, 0);
        Persistence persistenceLite = CommonUtil.getPersistence(new boolean[]{true});
        DataObject dobj = persistenceLite.get("ADSProductDetails", crit);
        Long parentProductId = (Long) dobj.getFirstValue("ADSProductDetails", "PRODUCT_ID");
        String hostName = getHostNameFromADSProductDetails(parentProductId);
        // The empty string, not null, means integrated but no host found, so callers can tell it
        // apart from the not-applicable null. Host "node1" gives "node1:9322".
        return (hostName.equals("")) ? "" : hostName + ":" + "9322";
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      return null;
    }
    return null;
  }

  /**
   * Finds the HOST of the row that matches both the fixed integrated product name and the given
   * product id. It returns "" when the query fails, when no row matches, or when the row cannot be
   * read.
   */
  private static String getHostNameFromADSProductDetails(long productId) {
    String productName = "ManageEngine Log360";
    Criteria cri = new Criteria(Column.getColumn("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"), productName, 0);
    cri = cri.and(new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0));
    DataObject dO = null;
    try {
      dO = CommonUtil.getPersistence().get(QueryConstructor.get("ADSProductDetails", cri));
    } catch (DataAccessException ex) {
      ex.printStackTrace();
      return "";
    }
    if (!dO.isEmpty()) {
      Row row;
      try {
        // getRow returns the first matching row, so only one host is used even if several rows
        // match.
        row = dO.getRow("ADSProductDetails");
        return row.get("HOST").toString();

      } catch (DataAccessException ex) {
        ex.printStackTrace();
        return "";
      }
    }
    return "";
  }

  /**
   *
   * @return component name prefix to be used for node name generation
   */
  public static String getNodeNamePrefix() {
    // Bundled installs use a fixed prefix; otherwise the prefix is the nodenameprefix attribute of
    // template.xml, which is null when the file cannot be read.
    if (DAEUtils.isBundled) {
      return "int_";
    } else {
      return getAttributeFromTemplate("nodenameprefix");
    }
  }

  /**
   * Reads template.xml from conf/DAE folder and return the attribute's value
   *
   * @param attributeName
   * @return value of attribute from template.xml
   */
  public static String getAttributeFromTemplate(String attributeName) {
    // The file is parsed again on each call, with no caching. Any failure, such as a missing file
    // or no nodeDetails element, prints the trace and returns null. A missing attribute yields "",
    // because DOM getAttribute returns an empty string.
    try {
      //build the document object to retrieve the ES configuration
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      String fileName = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "DAE" + File.separator + "template.xml";
      File portFile = new File(fileName);
      DocumentBuilder db = factory.newDocumentBuilder();
      Document document = db.parse(portFile);
      Element root = document.getDocumentElement();
      String attribute = ((Element) root.getElementsByTagName("nodeDetails").item(0)).getAttribute(attributeName);
      return attribute;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Convert timezone (occasionally containing seconds or decimal value) to date
   * format.
   *
   * @param timeZone timezone
   * @return Date format Timezone
   */
  public static String getTimeZoneForRangeQuery(TimeZone timeZone) {
    // The offset is taken at the current instant, so daylight-saving time in effect now is
    // included.
    long offset = timeZone.getOffset(System.currentTimeMillis());
    String signString = "+";
    if (offset == 0) {
      return "+00:00";
    }
    // The sign is kept apart and the magnitude is formatted, so a negative offset never reaches
    // %02d.
    if (offset < 0) {
      offset = -offset;
      signString = "-";
    }
    // Whole hours come first, then the remaining minutes; leftover seconds are truncated. 19800000
    // ms gives 5 h, the remaining 1800000 ms gives 30 min, so the result is "+05:30". -12600000 ms
    // gives "-03:30".
    final long hourOffset = TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS);
    final long minsOffset = TimeUnit.MINUTES.convert(offset - TimeUnit.MILLISECONDS.convert(hourOffset, TimeUnit.HOURS), TimeUnit.MILLISECONDS);
    final String hrsMins = signString + String.format("%02d:%02d", hourOffset, minsOffset);
    return hrsMins;
  }

  /**
   * * Check for whether the index exists
   *
   * @param indexNames
   * @param client
   * @return true if index exists else false
   */
  public static boolean isIndexExists(Client client, String... indexNames) {

    // Blocks on actionGet until the exists request completes; a failed request throws instead of
    // returning false.
    return client.admin().indices().prepareExists(indexNames).execute().actionGet().isExists();
  }

  /**
   * Calls {@link #updateIndicesTemplate(Client)} with the node's client and
   * updates the index templates in ES Node
   *
   * @return true, if update successful else false
   */
  public static boolean updateIndicesTemplate() {
    logger.info("updateIndicesTemplate called!");
    // Uses the client held by Node, so the node must already be started.
    Client client = Node.getClient();
    return updateIndicesTemplate(client);
  }

  /**
   * Updates the Index Template for log, archive, corr and alerts index.
   *
   * @param client
   * @return
   */
  public static boolean updateIndicesTemplate(Client client) {
    try {
      logger.info("Updating index template!");
      //wait till cluster goes to green state
      ClusterHealthResponse healthResponse = client.admin().cluster().prepareHealth()
              .setWaitForGreenStatus().setTimeout(TimeValue.timeValueMillis(30000)).execute().actionGet();
      if (healthResponse.isTimedOut()) {
        logger.info("cluster not in green state!");
      } else {
        logger.info("cluster ready and in green state.");
      }
      // Templates are put in this order: logs, archive, alerts, corr. The first one not
      // acknowledged returns false, and the later ones are not sent. Each name is prefix +
      // indexnamesuffix + "indices_template"; suffix "x_" gives "logs_x_indices_template".
      boolean logIndicesTemplateCreated = createTemplate(client, "logs_"+getAttributeFromTemplate("indexnamesuffix")+"indices_template", "logs_*", LogIndexer.getAnalyzerType());
      if(!logIndicesTemplateCreated) {
        return false;
      }
      
      boolean archiveIndicesTemplateCreated = createTemplate(client, "archive_"+getAttributeFromTemplate("indexnamesuffix")+"indices_template", "archive_*", LogIndexer.getAnalyzerType());
      if(!archiveIndicesTemplateCreated) {
        return false;
      }
      boolean alertIndicesTemplateCreated = createTemplate(client, "alerts_"+getAttributeFromTemplate("indexnamesuffix")+"indices_template", "alerts_*", LogIndexer.getAnalyzerType());
      if(!alertIndicesTemplateCreated) {
        return false;
      }
      boolean corrIndicesTemplateCreated = createTemplate(client, "corr_"+getAttributeFromTemplate("indexnamesuffix")+"indices_template", "corr_*", LogIndexer.getAnalyzerType());
      return corrIndicesTemplateCreated;
    } catch (Exception e) {
      // Any exception from the health wait or template creation is logged and ends in false.
      logger.severe("Exception while updating Index template. " + e.getMessage());

    }
    return false;
  }

  /**
   * Deletes the index template with the given name.
   *
   * @param client
   * @param templateName
   * @return true if the deletion was acknowledged, else false
   */
  public static synchronized boolean deleteTemplate(Client client, String templateName) {
    try {
      DeleteIndexTemplateRequest deleteRequest = new DeleteIndexTemplateRequest(templateName);
      // The returned future is resolved with get(), so the call blocks until the cluster answers.
      org.elasticsearch.action.ActionFuture<DeleteIndexTemplateResponse> deleteTemplateResponse = client.admin().indices().deleteTemplate(deleteRequest);
      DeleteIndexTemplateResponse deleteResponse = deleteTemplateResponse.get();
      boolean acknowledged = deleteResponse.isAcknowledged();
      return acknowledged;
    } catch (Exception ex) {
      // An exception, including an interrupt or execution failure, is logged and the method
      // returns false.
      Logger.getLogger(ElasticUtils.class.getName()).log(Level.SEVERE, null, ex);
    }
    return false;
  }

  public static final String[] DEFAULT_MESSAGE_FIELDS = {"MESSAGE","MSGFIELD","RAWLOG","FIELD"};

  
  /**
   * Builds a composable template from template.xml: a "_default_" mapping and index settings. It
   * merges in dynamic index settings, puts the template for the given name pattern with order 0
   * and returns whether it was acknowledged.
   */
  private static synchronized boolean createTemplate(Client client, String templateName, String templateRegex, DAEUtils.AnalyzerType analyzerType) {
    logger.info("creating new template:" + templateName + ",templateRegex:" + templateRegex);

    String[] messageFields = DEFAULT_MESSAGE_FIELDS;

    String selectedAnalyzer = "custom_analyzer";

    if (analyzerType != null && analyzerType == DAEUtils.AnalyzerType.CJK_ANALYZER) {
      selectedAnalyzer = "cjk";
    }

    try {
      // construct the document builder factory to traverse over the xml
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      String fileName = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "DAE" + File.separator + "template.xml";
      File portFile = new File(fileName);
      DocumentBuilder db = factory.newDocumentBuilder();
      Document document = db.parse(portFile);
      Element root = document.getDocumentElement();
      XContentBuilder settingsBuilder = null;

      XContentBuilder mappingsBuilder = null;
      // Dynamically added fields of any type are mapped as keyword with the keyword_lowercase
      // normalizer. That normalizer is defined in settingsBuilder below, so the two builders must
      // stay consistent. Date and numeric detection are off and _all is disabled.
      mappingsBuilder = XContentFactory.jsonBuilder().startObject()
              .startObject("_default_") // default mappings start
              .field("dynamic", true)
              .field("date_detection", false)
              .field("numeric_detection", false)
              .startObject("_all") // _all starts
              .field("enabled", "false")
              .endObject()// _all end

              .startArray("dynamic_templates")
              .startObject()
              .startObject("str_template") // str template start
              .field("match_mapping_type", "*")
              .startObject("mapping")
              .field("type", "keyword")
              .field("normalizer", "keyword_lowercase")
              .endObject()
              .endObject() // str template end
              .endObject() // inner array object end
              .endArray() // dynamic templates end
              .startObject("properties");

      // TIME is always mapped as an epoch_millis date before any field read from the XML.
      mappingsBuilder.startObject("TIME").field("format", "epoch_millis").field("type", "date").endObject();
      //iterate and read the Field Elements and add its list 
      NodeList list = root.getElementsByTagName("field");
      // Each <field> element becomes a property with its name and type. An analyzer attribute is
      // written only when type is text (case-insensitive), and fielddata only when enableFieldData
      // is exactly "true". <field name="MESSAGE" type="text" analyzer="a1"/> gives
      // {"type":"text","analyzer":"a1"}; with type keyword the analyzer is dropped.
      for (int i = 0; i < list.getLength(); i++) {
        org.w3c.dom.Node node = list.item(i);
        Element el = (Element) node;
        String analyzer = "default";
        mappingsBuilder.startObject(el.getAttribute("name")).field("type", el.getAttribute("type"));
        if (el.getAttribute("analyzer") != null && !el.getAttribute("analyzer").isEmpty()) {
          analyzer = el.getAttribute("analyzer");
          if (el.getAttribute("type").equalsIgnoreCase("text")) {
            mappingsBuilder.field("analyzer", analyzer);
          }
        }
        if (el.getAttribute("enableFieldData") != null && !el.getAttribute("enableFieldData").isEmpty()) {
          if (el.getAttribute("enableFieldData").equals("true")) {
            mappingsBuilder.field("fielddata", "true");
          }
        }
        mappingsBuilder.endObject();
      }
      // Closes properties, _default_ and the root object, in that order.
      mappingsBuilder.endObject().endObject().endObject();

      // These values come from the first indexSettings element. A missing or non-numeric value
      // throws NumberFormatException, which none of the catch clauses below handle, so it reaches
      // the caller; updateIndicesTemplate catches it and returns false.
      Integer replicas = Integer.parseInt(((Element) root.getElementsByTagName("indexSettings").item(0)).getAttribute("replicas"));

      Integer shards = Integer.parseInt(((Element) root.getElementsByTagName("indexSettings").item(0)).getAttribute("shards"));

      // Each template creation also stores the shard count in ESConstants, so the last template
      // put sets the value.
      ESConstants.setNumberOfshards(shards);

      Integer max_result_window = Integer.parseInt(((Element) root.getElementsByTagName("indexSettings").item(0)).getAttribute("max_result_window"));

      // Used below as routing.allocation.require.<component>=true, so shards of matching indices
      // are placed only on nodes that carry that attribute set to true.
      String component = ((Element) root.getElementsByTagName("nodeDetails").item(0)).getAttribute("component");

      // The analysis section defines a custom_stop filter that reads custom_stopwords.txt and the
      // keyword_lowercase normalizer used by the dynamic mapping. It then opens the analyzer
      // object, which the loop below fills.
      settingsBuilder = XContentFactory
              .jsonBuilder()
              .startObject()
              .startObject("analysis")
              .startObject("filter")
              .startObject("custom_stop")
              .field("type", "stop")
              .field("stopwords_path", "custom_stopwords.txt")
              .endObject()
              .endObject()
              .startObject("normalizer")
              .startObject("keyword_lowercase")
              .field("type", "custom")
              .startArray("filter")
              .value("lowercase")
              .endArray()
              .endObject()
              .endObject()
              .startObject("analyzer");

      //Get all analyzer element and read corresponding filter element and build the analyzer definition in settings 
      NodeList listAnalyzer = root.getElementsByTagName("analyzer");
      // Each <analyzer> element becomes a custom analyzer built from its tokenizer and the names
      // of its nested <filter> elements, in document order. <analyzer name="a1"
      // tokenizer="standard"><filter name="lowercase"/></analyzer> gives
      // "a1":{"type":"custom","tokenizer":"standard","filter":["lowercase"]}.
      for (int i = 0; i < listAnalyzer.getLength(); i++) {
        Element el = (Element) listAnalyzer.item(i);
        settingsBuilder.startObject(el.getAttribute("name")).field("type", "custom").field("tokenizer", el.getAttribute("tokenizer"));
        settingsBuilder.startArray("filter");
        NodeList listFilter = el.getElementsByTagName("filter");
        for (int j = 0; j < listFilter.getLength(); j++) {
          Element inner_el = (Element) listFilter.item(j);
          settingsBuilder.value(inner_el.getAttribute("name"));
        }
        settingsBuilder.endArray();
        settingsBuilder.endObject();
      }
      // Closes analyzer and analysis; the index object opened next stays open so that dynamic
      // settings can be added to it.
      settingsBuilder.endObject()
              .endObject();
      settingsBuilder.startObject("index")
              .field("number_of_shards", shards)
              .field("number_of_replicas", replicas)
              .field("max_result_window", max_result_window)
              .field("codec", "best_compression")
              .field("routing.allocation.require." + component, "true");

      // read dynamic index settings from template.xml and override it in a map
      Map<String, String> dynamicIndexSettingsMap = new HashMap<>();
      try {
        logger.info("Reading dynamic index settings from template.xml");
        NodeList dynamicIndexLevelSettings = root.getElementsByTagName("DynamicIndexLevelSettings");
        if (dynamicIndexLevelSettings.getLength() != 0) {
          // Only the first DynamicIndexLevelSettings element is read, and each of its attributes
          // is one setting name and value.
          NamedNodeMap settings = dynamicIndexLevelSettings.item(0).getAttributes();
          for (int i = 0; i < settings.getLength(); ++i) {
            logger.info("Adding the setting to the template " + settings.item(i).getNodeName() + " " + settings.item(i).getNodeValue());
            dynamicIndexSettingsMap.put(settings.item(i).getNodeName(), settings.item(i).getNodeValue());
          }
        }
      } catch (Exception e) {
        // A failure here is only logged; the template still goes out with the static settings.
        logger.severe("Failed to read dynamicIndexSettings from template.xml, Reason " + e.getMessage());
      }

      // overriding dynamic index setting with customer-template.xml
      try {
        String cxFileName = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "DAE" + File.separator + "customer-template.xml";
        File cxPortFile = new File(cxFileName);
        // customer-template.xml is optional; when it is absent the template.xml values stand.
        if (cxPortFile.exists()) {
          logger.info("customer-template.xml exists. Reading from the file");
          DocumentBuilder cxDb = factory.newDocumentBuilder();
          Document cxDocument = cxDb.parse(cxPortFile);
          Element cxRoot = cxDocument.getDocumentElement();
          if (cxRoot.getElementsByTagName("DynamicIndexLevelSettings").getLength() != 0) {
            NamedNodeMap settings = cxRoot.getElementsByTagName("DynamicIndexLevelSettings").item(0).getAttributes();
            for (int i = 0; i < settings.getLength(); ++i) {
              logger.info("Overriding setting '" + settings.item(i).getNodeName() + "' with value '" + settings.item(i).getNodeValue() + "' from customer-template.xml");
              // Overrides keys of the same name. If template.xml has refresh_interval="30s" and
              // the customer file "5s", the template gets "5s".
              dynamicIndexSettingsMap.put(settings.item(i).getNodeName(), settings.item(i).getNodeValue());
            }
          }
        }
      } catch (Exception e) {
        logger.severe("customer-template.xml exists. Reading from the file Failed. Reason " + e.getMessage());
      }

      for (Map.Entry<String, String> entry : dynamicIndexSettingsMap.entrySet()) {
        // These fields are written inside the open "index" object, so a key such as
        // refresh_interval becomes index.refresh_interval.
        settingsBuilder.field(entry.getKey(), entry.getValue());
      }

      // Closes the index object and the settings root; the settings must be complete before
      // string() serialises them.
      settingsBuilder.endObject().endObject();
      PutIndexTemplateRequest request = new PutIndexTemplateRequest(templateName);
      request.template(templateRegex);
      // Order 0 is the lowest priority, so another matching template with a higher order takes
      // precedence over these settings.
      request.order(0);
      request.mapping("_default_", mappingsBuilder);
      request.settings(settingsBuilder.string());
      ActionFuture<PutIndexTemplateResponse> putTemplateResponse = client.admin().indices().execute(PutIndexTemplateAction.INSTANCE, request);
      // Blocks until the put is answered; the result is only whether the master acknowledged it.
      PutIndexTemplateResponse response = putTemplateResponse.get();
      boolean acknowledged = response.isAcknowledged();
      return acknowledged;
    } catch (IOException ex) {
      // IO, interrupt, execution and XML parser failures are logged or printed, and fall through
      // to return false.
      ex.printStackTrace();
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    } catch (ExecutionException ex) {
      ex.printStackTrace();
    } catch (ParserConfigurationException ex) {
      Logger.getLogger(ElasticUtils.class.getName()).log(Level.SEVERE, null, ex);
    } catch (SAXException ex) {
      Logger.getLogger(ElasticUtils.class.getName()).log(Level.SEVERE, null, ex);
    }
    return false;
  }

  public static boolean isClusterReady() {
    // Returns true without a cluster call only when the field already holds GREEN. The local
    // status declared below shadows the field, so this query's result is not stored in it.
    if (status != null && status.equals(ClusterHealthStatus.GREEN)) {
      return true;
    }
    // Each call without the cached value makes a blocking health request through Node's client.
    ClusterHealthResponse response = Node.getClient().admin().cluster().prepareHealth().get();
    ClusterHealthStatus status = response.getStatus();
    logger.fine("Cluster status : " + status);
    if (!status.equals(ClusterHealthStatus.GREEN)) {
      return false;
    }
    return true;
  }

  /**
   * Each of these setters writes one key to config/dae.properties under the DAE folder through
   * savePropertiesToFile, which also reloads the properties into Node.
   */
  public static boolean saveTcpPortToFile(int tcpport) throws IOException {
    String daePropFile = DAEUtils.daEfolderPath + File.separator + "config" + File.separator + "dae.properties";
    return savePropertiesToFile(daePropFile, "node.transport.local.port", String.valueOf(tcpport));
  }

  public static boolean savehostNameToFile(String ip) throws IOException {
    String daePropFile = DAEUtils.daEfolderPath + File.separator + "config" + File.separator + "dae.properties";
    return savePropertiesToFile(daePropFile, "node.local.ip", ip);
  }

  public static boolean setSecurityEnableDisableToFile(Boolean enable) throws IOException {
    String daePropFile = DAEUtils.daEfolderPath + File.separator + "config" + File.separator + "dae.properties";
    return savePropertiesToFile(daePropFile, "node.security.enabled", String.valueOf(enable));
  }

  public static boolean updateRestartAllowedValue(String value) throws IOException {
    String daePropFile = DAEUtils.daEfolderPath + File.separator + "config" + File.separator + "dae.properties";
    return savePropertiesToFile(daePropFile, "allow_restart_on_ip_change", value);
  }

  /**
   * Updates the property with the property name and its value in dae.properties
   *
   * @param filepath
   * @param property
   * @param value
   * @return
   * @throws IOException
   */
  public static synchronized boolean savePropertiesToFile(String filepath, String property, String value) throws IOException {

    // The update comes first and the reload second, so Node reads the new value. The method
    // returns true whenever neither call throws.
    PropertiesHandler.updateProperties(filepath, property, value);
    Node.reloadDaeProperties();

    return true;
  }

  /**
   * Obtains the process ID of elastic by reading from the value stored in the file
   *
   * @return process ID of elastic.
   * @throws IOException
   */
  private static String getPidFromFile() throws IOException {
    // Reads the whole PID file as one string with no trimming, so any trailing newline in the file
    // is returned too.
    FileInputStream inputStream = null;
    String response;

    try {
      inputStream = new FileInputStream(DAEUtils.esPidFile);

      response = IOUtils.toString(inputStream);
    } catch (Exception e) {
      // Any read error is rethrown to the caller after the finally block tries to close the
      // stream; a failure to close is ignored.
      throw e;
    } finally {
      try {
        inputStream.close();
      } catch (Exception e) {
      }
    }
    return response;
  }

  public static String getLocalhostIP() {
    String address = null;
    try {
      // try-with-resources closes the socket on every path.
      try (DatagramSocket socket = new DatagramSocket()) {
        // connecting a UDP socket sends nothing; it only selects the outgoing local interface
        socket.connect(InetAddress.getByName("8.8.8.8"), 10002);
        InetAddress inetAddress = socket.getLocalAddress();
        // The address of the interface chosen for the route is used only when it is IPv4;
        // otherwise the local host name's address is used.
        if (inetAddress instanceof Inet4Address) {
          address = inetAddress.getHostAddress();
          logger.fine("Selected Local host IPV4 " + address);
        } else {
          address = InetAddress.getLocalHost().getHostAddress();
          logger.fine("Selected Local host was not an instanceof Inet4Address. Taking:" + address);
        }
      } catch (SocketException e) {
        e.printStackTrace();
        // If the socket cannot be created or connected, the local host address is used instead. An
        // UnknownHostException leaves the result null.
        if (address == null) {
          address = InetAddress.getLocalHost().getHostAddress();
        }
      }
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
    return address;
  }

  /**
   * Validates the IP configuration and Java compatibility on conf update.
   *
   * @param prop - Node configured details
   * @param esosHandler - OS handler to check for compatibility
   * @return JSON value with validation status and error message
   * @throws java.lang.Exception - Exception on IP config and Java compatibility
   * check
   */
  public static JSONObject validateProperties(NodeConfiguration prop, BaseESOSHandler esosHandler) throws Exception {

    // The IP check runs first; any Status other than "Success" is returned to the caller
    // unchanged.
    JSONObject response = esosHandler.checkIPconfig(prop);
    logger.fine(response.toString());
    try {
      if (!response.getString("Status").equalsIgnoreCase("Success")) {
        return response;
      }
    } catch (JSONException e) {
      // A response with no Status key only prints the trace and goes on to the JRE checks.
      e.printStackTrace();
    }

    // Failure is reported only when both the Java check and the product JRE check fail. The
    // configuration status is updated first, then a Failed response is returned with the same
    // message.
    boolean isJRECompatible = esosHandler.javaCompatibilityCheck(prop);
    if (!isJRECompatible) {
      // fall back to the product JRE compatibility check
      boolean productJreCompatible = esosHandler.checkProductJRECompatibility(prop);
      if (!productJreCompatible) {
        prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.JRE_NOTCOMPATIBLE));
        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.JRE_NOTCOMPATIBLE));
      }
    }

    return ESClusterUtil.responseBuilder("Success");
  }

  /**
   * Runs "id -u" and joins its output lines. The user is root only if the result is exactly "0".
   * If the command cannot run, the output stays empty and the result is false.
   */
  public static boolean isRootUser() {
    String command = "id -u"; // id -u command returns userid
    String line = null, outputStream = "";
    Process proc;
    try {
      proc = Runtime.getRuntime().exec(command);
      InputStream inputStream = proc.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      while ((line = reader.readLine()) != null) {
        outputStream += line;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    if (outputStream.equalsIgnoreCase("0")) { // root user userid is "0"
      logger.info("Current user is root user");
      return true;
    }
    logger.info("Current user is a non root user");
    return false;
  }

  /**
   * recoveryDone is volatile so that waiting threads read the poll thread's update without a lock.
   * The latch is swapped for a new one when a finished latch is reused by a new poll.
   */
  private static volatile boolean recoveryDone = false;
  private static volatile CountDownLatch recoveryDoneLatch = new CountDownLatch(1);
  private static boolean recoveryStarted = false;

  /**
   * Any failure to reach the cluster becomes null, which the callers treat as not recovered or not
   * started.
   */
  private static ClusterHealthResponse getESHealth() {
    logger.fine("Polling ES for Recovery Status");
    try {
      ClusterHealthResponse health = Node.getClient().admin().cluster().prepareHealth().get();
      return health;
    } catch (NoNodeAvailableException e) {
      logger.log(Level.SEVERE, "Got NoNodeAvailable Exception while Pinging ES.", e);
      return null;
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception while Pinging ES.", e);
      return null;
    }
  }
/**
 * Checks the active shard percentage and initializing shard count to find out
 * whether elastic has finished recovery. Also marks when recovery has started.
 * @return true if recovery is done. else false.
 */
  private static boolean hasESRecovered() {
    ClusterHealthResponse health = getESHealth();
    if (health == null) {
      return false;
    }
    logger.fine("HealthStatus: " + health);

    // Recovery counts as done once some shards are active and none are initializing. With 3 of 4
    // shards active and 0 initializing, 75 > 0 gives true, even with one shard unassigned. A NaN
    // percentage compares false, so it never counts.
    int initializingShards = health.getInitializingShards();
    double activeShardPercent = health.getActiveShardsPercent();
    double totalIndices = health.getIndices().size();

    logger.fine("Active Shard Percent: " + activeShardPercent + ", Initializing Shards: " + initializingShards);

    // Set only once, the first time the active-shard percentage is a number.
    if (!recoveryStarted && !Double.isNaN(activeShardPercent)) {
      logger.info("ES Recovery process started");
      recoveryStarted = true;
    }

    if (activeShardPercent > 0 && initializingShards == 0) {
      logger.info("ES Recovery Done, Cluster status: " + health.getStatus());
      logger.info("Active Shard Percent: " + activeShardPercent);
      logger.info("Total Indices: " + totalIndices + ", Unassigned Shards: " + health.getUnassignedShards());
      return true;
    }

    return false;
  }

  /**
   * A separate health call, independent of the poll thread; it reports started once the
   * active-shard percentage is not NaN.
   */
  private static boolean hasESRecoveryStarted() {
    ClusterHealthResponse health = getESHealth();
    if (health == null) {
      return false;
    }
    logger.fine("HealthStatus: " + health);

    double activeShardPercent = health.getActiveShardsPercent();
    logger.info("Active Shard Percent: " + activeShardPercent);

    if (!Double.isNaN(activeShardPercent)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Health check to check for initiating of recovery and successful recovery of
   * elastic. Releases the recoveryDone latch once hasESRecovered() reports
   * that recovery is done.
   */
  public static void startPollingESForRecoveryStatus() {
    // Each call starts a new thread, which resets both flags and polls every 10 seconds until
    // hasESRecovered returns true. The latch is replaced only if it was already released, so
    // threads waiting on an unreleased latch keep the same one.
    final Thread ES_RECOVERY_POLL_THREAD = new Thread(() -> {

      logger.info("ES_RECOVERY_POLL Thread started");
      long pollInterval = 10 * 1000L;
      recoveryDone = false;
      if (recoveryDoneLatch.getCount() == 0) {
        recoveryDoneLatch = new CountDownLatch(1);
      }
      recoveryStarted = false;

      long started = System.currentTimeMillis();
      // The loop ends only on recovery. An interrupt during the sleep is logged and polling goes
      // on.
      while (recoveryDone == false) { // loop till recovery is done by ES
        if (!hasESRecovered()) { // check for recovery status by polling ES
          try {
            Thread.sleep(pollInterval); // wait for next poll to happen
          } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "ES_RECOVERY_POLL Thread interrupted during wait", e);
          }
          continue;
        }
        // The flag is set before countDown, so a thread that calls waitForESRecovery later returns
        // at once through the flag check.
        recoveryDone = true;
        recoveryDoneLatch.countDown();
        long totalTimeTaken = System.currentTimeMillis() - started;
        logger.info("ES Recovered in " + TimeValue.timeValueMillis(totalTimeTaken));
      }
      // After this thread has completed its job, those threads that are waiting for # recoveryDoneLatch# will be able to proceed.
    });

    ES_RECOVERY_POLL_THREAD.start();
  }

  /**
   * Returns at once without polling the cluster; it is true only after a poll thread has seen
   * recovery.
   */
  public static boolean isESRecoveryDone() {
    return recoveryDone;
  }

  /**
   * Once the recoveryDone countdown latch is reached , threads are allowed to
   * proceed.
   */
  public static void waitForESRecovery() {
    // Fast path when recovery is already done; otherwise blocks on the current latch, which only
    // the poll thread counts down.
    if (recoveryDone) {
      return;
    }
    logger.info("Waiting for ES to recover");
    try {
      // wait for the recoveryDone countdown latch to reach zero
      recoveryDoneLatch.await();
      logger.info("Finished waiting for ES to recover");
    } catch (InterruptedException e) {
      // An interrupt ends the wait early and returns normally, so the caller may go on before
      // recovery has finished.
      logger.severe("Interrupted while waiting for ES to recover");
    }
  }

}
