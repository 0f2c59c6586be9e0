// Stand-in for a TAXII 1.1 feed server (a threat-intelligence provider on the Internet, which can't be had here).
package taxii.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilderFactory;

import org.mitre.taxii.messages.xml11.AnyMixedContentType;
import org.mitre.taxii.messages.xml11.CollectionInformationRequest;
import org.mitre.taxii.messages.xml11.CollectionInformationResponse;
import org.mitre.taxii.messages.xml11.CollectionRecordType;
import org.mitre.taxii.messages.xml11.CollectionTypeEnum;
import org.mitre.taxii.messages.xml11.ContentBlock;
import org.mitre.taxii.messages.xml11.ContentInstanceType;
import org.mitre.taxii.messages.xml11.DiscoveryRequest;
import org.mitre.taxii.messages.xml11.DiscoveryResponse;
import org.mitre.taxii.messages.xml11.MessageHelper;
import org.mitre.taxii.messages.xml11.MessageType;
import org.mitre.taxii.messages.xml11.PollRequest;
import org.mitre.taxii.messages.xml11.PollResponse;
import org.mitre.taxii.messages.xml11.ServiceContactInfoType;
import org.mitre.taxii.messages.xml11.ServiceInstanceType;
import org.mitre.taxii.messages.xml11.ServiceTypeEnum;
import org.mitre.taxii.messages.xml11.StatusMessage;
import org.mitre.taxii.messages.xml11.StatusTypeEnum;
import org.mitre.taxii.messages.xml11.TaxiiXml;
import org.mitre.taxii.messages.xml11.TaxiiXmlFactory;
import org.w3c.dom.Element;

/**
 * A TAXII 1.1 server over HTTP on 127.0.0.1: discovery (/taxii/discovery), collection management
 * (/taxii/collections) and poll (/taxii/poll) services, answering with the messages of the served
 * org.mitre.taxii classes from the collections and STIX documents it was given. With credentials set, a request
 * without HTTP Basic credentials gets a 401 challenge and one with wrong ones a Status Message UNAUTHORIZED.
 */
public class TAXIIServer {
    private static final String HTTP_BINDING = "urn:taxii.mitre.org:protocol:http:1.0";
    private static final String XML_BINDING = "urn:taxii.mitre.org:message:xml:1.1";
    private static final String STIX_BINDING = "urn:stix.mitre.org:xml:1.1.1";

    private final TaxiiXml taxiiXml = new TaxiiXmlFactory().createTaxiiXml();
    private final Map<String, String> collections = new LinkedHashMap<>();
    private final Map<String, List<Object[]>> contents = new LinkedHashMap<>();
    private final String username;
    private final String password;
    private HttpServer server;

    /** @param username and password: the credentials asked for, or null for none */
    public TAXIIServer(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public synchronized void addCollection(String name, String description) {
        collections.put(name, description);
        contents.putIfAbsent(name, new ArrayList<>());
    }

    /** Holds a STIX document (XML text) in a collection, stamped with the current time. */
    public synchronized void addContent(String collection, String stixXml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element element = factory.newDocumentBuilder().parse(new ByteArrayInputStream(stixXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        contents.get(collection).add(new Object[] {System.currentTimeMillis(), element});
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/taxii/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getDiscoveryURL() {
        return url("discovery");
    }

    public void stop() {
        server.stop(0);
    }

    private String url(String service) {
        return "http://127.0.0.1:" + getPort() + "/taxii/" + service;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (username != null) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth == null) {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"taxii\"");
                    exchange.sendResponseHeaders(401, -1);
                    return;
                }
                String expected = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
                if (!expected.equals(auth)) {
                    MessageType request = read(exchange);
                    reply(exchange, status(request, StatusTypeEnum.UNAUTHORIZED.value()));
                    return;
                }
            }
            MessageType request = read(exchange);
            String service = exchange.getRequestURI().getPath().substring("/taxii/".length());
            Object response;
            if ("discovery".equals(service) && request instanceof DiscoveryRequest) {
                response = discovery(request);
            } else if ("collections".equals(service) && request instanceof CollectionInformationRequest) {
                response = collections(request);
            } else if ("poll".equals(service) && request instanceof PollRequest) {
                response = poll((PollRequest) request);
            } else {
                response = status(request, StatusTypeEnum.UNSUPPORTED_MESSAGE.value());
            }
            reply(exchange, response);
        } catch (Exception e) {
            // Any failure, including a body that is not a TAXII message, gets a bare HTTP 500 with
            // no body in this stub. TAXII 1.1 instead defines a Status Message of type BAD_MESSAGE
            // for a request that does not conform to the message specification.
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private MessageType read(HttpExchange exchange) throws Exception {
        try (InputStream in = exchange.getRequestBody()) {
            return (MessageType) taxiiXml.getJaxbContext().createUnmarshaller().unmarshal(in);
        }
    }

    private void reply(HttpExchange exchange, Object message) throws Exception {
        byte[] body = taxiiXml.marshalToString(message, false).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.getResponseHeaders().set("X-TAXII-Content-Type", XML_BINDING);
        exchange.getResponseHeaders().set("X-TAXII-Protocol", HTTP_BINDING);
        exchange.getResponseHeaders().set("X-TAXII-Services", taxiiXml.getServiceVersion());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private StatusMessage status(MessageType request, String type) {
        return new StatusMessage().withMessageId(MessageHelper.generateMessageId()).withInResponseTo(request == null ? "0" : request.getMessageId()).withStatusType(type);
    }

    private ServiceInstanceType service(ServiceTypeEnum type, String name) {
        return new ServiceInstanceType().withServiceType(type).withServiceVersion(taxiiXml.getServiceVersion()).withProtocolBinding(HTTP_BINDING)
                .withAddress(url(name)).withMessageBindings(XML_BINDING).withAvailable(true);
    }

    private DiscoveryResponse discovery(MessageType request) {
        return new DiscoveryResponse().withMessageId(MessageHelper.generateMessageId()).withInResponseTo(request.getMessageId())
                .withServiceInstances(service(ServiceTypeEnum.DISCOVERY, "discovery"), service(ServiceTypeEnum.COLLECTION_MANAGEMENT, "collections"), service(ServiceTypeEnum.POLL, "poll"));
    }

    private synchronized CollectionInformationResponse collections(MessageType request) {
        CollectionInformationResponse response = new CollectionInformationResponse().withMessageId(MessageHelper.generateMessageId()).withInResponseTo(request.getMessageId());
        for (Map.Entry<String, String> collection : collections.entrySet()) {
            response.withCollections(new CollectionRecordType().withCollectionName(collection.getKey()).withDescription(collection.getValue())
                    .withCollectionType(CollectionTypeEnum.DATA_FEED).withAvailable(true)
                    .withPollingServices(new ServiceContactInfoType().withProtocolBinding(HTTP_BINDING).withAddress(url("poll")).withMessageBindings(XML_BINDING)));
        }
        return response;
    }

    /** The collection's documents stamped after the exclusive begin and up to the inclusive end of the request. */
    private synchronized Object poll(PollRequest request) throws Exception {
        List<Object[]> held = contents.get(request.getCollectionName());
        if (held == null) {
            return status(request, StatusTypeEnum.NOT_FOUND.value());
        }
        XMLGregorianCalendar begin = request.getExclusiveBeginTimestamp();
        XMLGregorianCalendar end = request.getInclusiveEndTimestamp();
        long from = begin == null ? Long.MIN_VALUE : begin.toGregorianCalendar().getTimeInMillis();
        long to = end == null ? Long.MAX_VALUE : end.toGregorianCalendar().getTimeInMillis();
        PollResponse response = new PollResponse().withMessageId(MessageHelper.generateMessageId()).withInResponseTo(request.getMessageId())
                .withCollectionName(request.getCollectionName()).withMore(false).withResultPartNumber(BigInteger.ONE)
                .withExclusiveBeginTimestamp(begin).withInclusiveEndTimestamp(end);
        DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
        // Every document in the time window goes into this single response, marked part 1 with
        // More false. The stub ignores the request's Poll_Parameters and Subscription_ID. A TAXII
        // 1.1 poll service honours them, for example by sending only a count when the response
        // type is COUNT_ONLY or by filtering on the requested content bindings.
        for (Object[] content : held) {
            long stamp = (Long) content[0];
            if (stamp > from && stamp <= to) {
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(stamp);
                response.withContentBlocks(new ContentBlock().withContentBinding(new ContentInstanceType().withBindingId(STIX_BINDING))
                        .withContent(new AnyMixedContentType().withContent(content[1])).withTimestampLabel(datatypeFactory.newXMLGregorianCalendar(calendar)));
            }
        }
        return response;
    }
}
