/*
 * Sends TAXII 1.1 discovery, collection information, poll and poll fulfillment messages to a
 * configured server and returns the typed reply. Each public method builds a request with a fresh
 * message id and hands it to makeRequest. makeRequest builds a new Apache HTTP client for that one
 * call, with the JVM trust store, a connection pool, an optional proxy and basic credentials, and
 * wraps it in the TAXII client. It then sends the request and checks the reply with
 * TAXIIResponseUtil. A StatusMessage reply is logged and rethrown as ServerStatusException, and
 * any other unexpected reply type yields null.
 */
package com.zoho.za.dae.threat.util.taxii;

import com.manageengine.ads.fw.proxy.ProxyHandler;
import com.zoho.za.dae.threat.config.taxii.TAXIIServerSettings;
import com.zoho.za.dae.threat.constants.taxii.ServerStatusException;

import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.json.JSONObject;
import org.mitre.taxii.client.HttpClient;
import org.mitre.taxii.messages.xml11.CollectionInformationRequest;
import org.mitre.taxii.messages.xml11.CollectionInformationResponse;
import org.mitre.taxii.messages.xml11.DiscoveryRequest;
import org.mitre.taxii.messages.xml11.DiscoveryResponse;
import org.mitre.taxii.messages.xml11.MessageHelper;
import org.mitre.taxii.messages.xml11.ObjectFactory;
import org.mitre.taxii.messages.xml11.PollFulfillment;
import org.mitre.taxii.messages.xml11.PollRequest;
import org.mitre.taxii.messages.xml11.PollResponse;
import org.mitre.taxii.messages.xml11.StatusMessage;

public class TAXIIRequestUtil {

    /**
     * Caps the total pooled connections in each client built by getClosableHttpClient. Every
     * request builds its own pool, so the cap applies per request.
     */
    private static final int MAX_HTTP_CLIENT_POOL_SIZE = 20;
    private static final ObjectFactory OBJECT_FACTORY = new ObjectFactory();
    private static final Logger LOGGER = Logger.getLogger(TAXIIRequestUtil.class.getName());

    /**
     * If building the configured client throws, for example during key store or SSL setup, the
     * error is logged. A TAXII client built with its no-argument constructor is returned instead,
     * so the request is still sent but without the proxy and credentials set up here.
     */
    private static HttpClient getTaxiiClient(TAXIIServerSettings taxiiServerSettings, URL serviceURL) {
        HttpClient tClient;
        try {
            tClient = new HttpClient(getClosableHttpClient(taxiiServerSettings, serviceURL));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
            tClient = new HttpClient();
        }
        return tClient;
    }

    /**
     * The target host is serviceURL, or the settings' serverURL when serviceURL is null. This is
     * the same fallback makeRequest uses, so the credential scope matches the host actually
     * called.
     */
    private static CloseableHttpClient getClosableHttpClient(TAXIIServerSettings taxiiServerSettings, URL serviceURL) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        HttpClientBuilder httpClientBuilder = HttpClients.custom().useSystemProperties();

        /* The JVM's trust store and host name check */
        SSLConnectionSocketFactory sslConnectionSocketFactory = SSLConnectionSocketFactory.getSystemSocketFactory();
        // The pooled connection manager below is built from this registry, so its https entry
        // decides how TLS connections are opened.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create().register("http", new PlainConnectionSocketFactory()).register("https", sslConnectionSocketFactory).build();
        httpClientBuilder.setSSLSocketFactory(sslConnectionSocketFactory);

        PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager(registry);
        poolingHttpClientConnectionManager.setMaxTotal(MAX_HTTP_CLIENT_POOL_SIZE);

        URL providerUrl = serviceURL == null ? taxiiServerSettings.serverURL : serviceURL;
        // URL.getPort returns -1 when the URL has no explicit port, as in an https URL with no
        // port part. An AuthScope with port -1 matches any port, so provider credentials still
        // apply.
        HttpHost providerHost = new HttpHost(providerUrl.getHost(), providerUrl.getPort(), providerUrl.getProtocol());
        httpClientBuilder.setConnectionManager(poolingHttpClientConnectionManager);

        //SetUp Proxy
        JSONObject proxySettings = ProxyHandler.getProxySettings();
        String serverName = proxySettings.optString("SERVER_NAME", null);
        String portString = proxySettings.optString("PORT", null);
        Integer port = null;
        // If the port is empty or not a number, port stays null. A bad number is logged rather
        // than thrown, and because both proxy checks below require a port, the proxy is then
        // skipped entirely.
        if ((portString != null) && !portString.isEmpty()) {
            try {
                port = Integer.valueOf(portString);
            } catch (NumberFormatException numberFormatException) {
                LOGGER.log(Level.SEVERE, "Proxy connection setup failed for " + taxiiServerSettings.serverName, numberFormatException);
            }
        }
        String userName = proxySettings.optString("USER_NAME", null);
        String password = proxySettings.optString("PASSWORD", null);

        // A single provider can hold both the proxy credentials and the TAXII provider
        // credentials, each under its own AuthScope. It is set on the builder only when at least
        // one of the two blocks below applies.
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        //Proxy Authentication
        if ((serverName != null) && (port != null) && (userName != null) && (password != null)) {
            credentialsProvider.setCredentials(new AuthScope(serverName, port), new UsernamePasswordCredentials(userName, password));
            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }
        // Empty strings count the same as null here, so a blank username or password sends no
        // provider credentials.
        if ((taxiiServerSettings.username != null) && (taxiiServerSettings.password != null) && !taxiiServerSettings.username.equals("") && !taxiiServerSettings.password.equals("")) {
            //TAXII Provider Authentication
            credentialsProvider.setCredentials(new AuthScope(providerHost.getHostName(), providerHost.getPort()), new UsernamePasswordCredentials(taxiiServerSettings.username, taxiiServerSettings.password));
            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }
        // The proxy is used whenever a host and a valid port are present, even when no proxy
        // username or password is configured.
        if ((serverName != null) && (port != null)) {
            //Proxy
            httpClientBuilder.setProxy(new HttpHost(serverName, port)).setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
        }

        return httpClientBuilder.build();
    }

    /**
     * Falls back to the settings' serverURL when serviceURL is null. toURI can throw
     * URISyntaxException, which propagates to the caller, as does any transport failure from
     * callTaxiiService.
     */
    private static Object makeRequest(TAXIIServerSettings taxiiServerSettings, URL serviceURL, Object request) throws Exception {
        URI uri = serviceURL == null ? taxiiServerSettings.serverURL.toURI() : serviceURL.toURI();
        Object response = getTaxiiClient(taxiiServerSettings, serviceURL).callTaxiiService(uri, request);
        // A reply that fails validation becomes a generic Exception, so callers never see an
        // invalid reply object.
        if (TAXIIResponseUtil.validateResponse(response)) {
            return response;
        } else {
            throw new Exception("Invalid response received");
        }
    }

    /**
     * Discovery always targets the settings' serverURL because it passes a null service URL. The
     * typed reply tells the caller which service URLs to use in the later calls.
     */
    public static DiscoveryResponse makeDiscoveryRequest(TAXIIServerSettings taxiiServerSettings) throws Exception {
        String messageId = MessageHelper.generateMessageId();
        DiscoveryRequest discoveryRequest = OBJECT_FACTORY.createDiscoveryRequest().withMessageId(messageId);
        Object response = makeRequest(taxiiServerSettings, null, discoveryRequest);
        // A reply that is valid but is neither a DiscoveryResponse nor a StatusMessage returns
        // null, so callers must check for null.
        if (response instanceof DiscoveryResponse) {
            return (DiscoveryResponse) response;
        } else if (response instanceof StatusMessage) {
            LOGGER.log(Level.SEVERE, "Discovery, Status response received for: " + taxiiServerSettings.serverName + ", " + ((StatusMessage) response).getStatusType());
            throw new ServerStatusException(((StatusMessage) response).getStatusType());
        } else {
            return null;
        }
    }

    /**
     * serviceURL is usually a collection management address taken from discovery. A null value
     * falls back to serverURL inside makeRequest.
     */
    public static CollectionInformationResponse makeCollectionInformationRequest(TAXIIServerSettings taxiiServerSettings, URL serviceURL) throws Exception {
        String messageId = MessageHelper.generateMessageId();
        CollectionInformationRequest collectionInformationRequest = OBJECT_FACTORY.createCollectionInformationRequest().withMessageId(messageId);
        Object response = makeRequest(taxiiServerSettings, serviceURL, collectionInformationRequest);
        if (response instanceof CollectionInformationResponse) {
            return (CollectionInformationResponse) response;
        } else if (response instanceof StatusMessage) {
            LOGGER.log(Level.SEVERE, "Collection, Status response received for: " + taxiiServerSettings.serverName + ", " + ((StatusMessage) response).getStatusType());
            throw new ServerStatusException(((StatusMessage) response).getStatusType());
        } else {
            return null;
        }
    }

    /**
     * The poll window excludes its begin and includes its end. A later poll that uses this end as
     * its begin therefore does not receive content stamped exactly at the boundary again. An empty
     * poll parameters element is always attached.
     */
    public static PollResponse makePollRequest(TAXIIServerSettings taxiiServerSettings, URL serviceURL, String collectionName, XMLGregorianCalendar beginXmlGregorianCalendar, XMLGregorianCalendar endXmlGregorianCalendar) throws Exception {
        String messageId = MessageHelper.generateMessageId();
        // Every with-call returns the same request object, so the whole chain builds one
        // PollRequest.
        PollRequest pollRequest = OBJECT_FACTORY.createPollRequest().withMessageId(messageId).withCollectionName(collectionName).withPollParameters(OBJECT_FACTORY.createPollParametersType()).withExclusiveBeginTimestamp(beginXmlGregorianCalendar).withInclusiveEndTimestamp(endXmlGregorianCalendar);
        Object response = makeRequest(taxiiServerSettings, serviceURL, pollRequest);
        if (response instanceof PollResponse) {
            return (PollResponse) response;
        } else if (response instanceof StatusMessage) {
            LOGGER.log(Level.SEVERE, "Poll, Status response received for: " + taxiiServerSettings.serverName + ", " + ((StatusMessage) response).getStatusType());
            throw new ServerStatusException(((StatusMessage) response).getStatusType());
        } else {
            return null;
        }
    }

    /**
     * Asks for one part of a result set that the server has already prepared under resultId, for
     * example part 2 after a poll reply for that result id. It returns a PollResponse, just as a
     * normal poll does.
     */
    public static PollResponse makePollFulfillmentRequest(TAXIIServerSettings taxiiServerSettings, URL serviceURL, String collectionName, BigInteger requiredResultPartNumber, String resultId) throws Exception {
        String messageId = MessageHelper.generateMessageId();
        PollFulfillment pollFulfillment = OBJECT_FACTORY.createPollFulfillment().withMessageId(messageId).withCollectionName(collectionName).withResultId(resultId).withResultPartNumber(requiredResultPartNumber);
        Object response = makeRequest(taxiiServerSettings, serviceURL, pollFulfillment);
        // Fulfillment replies share the poll reply type, so callers can handle the parts of a
        // result set the same way as a first poll reply.
        if (response instanceof PollResponse) {
            return (PollResponse) response;
        } else if (response instanceof StatusMessage) {
            LOGGER.log(Level.SEVERE, "Poll, Status response received for: " + taxiiServerSettings.serverName + ", " + ((StatusMessage) response).getStatusType());
            throw new ServerStatusException(((StatusMessage) response).getStatusType());
        } else {
            return null;
        }
    }
}
