/*
 * Turns TAXII 1.1 response messages from a threat-intelligence server into JSON rows, or passes
 * their payloads on for parsing. A discovery response becomes one row per service instance. A
 * collection information response becomes one row per collection, with its polling service
 * addresses mapped to SERVICE_ID values already stored in ThreatServices for the given server. A
 * poll response is unpacked into DOM elements, which are serialized and handed one by one to a
 * STIXProcessor. A null response yields false, an empty array or no work.
 */
package com.zoho.za.dae.threat.util.taxii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.za.dae.database.DBManager;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xerces.dom.ElementNSImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mitre.taxii.messages.xml11.CollectionInformationResponse;
import org.mitre.taxii.messages.xml11.CollectionRecordType;
import org.mitre.taxii.messages.xml11.ContentBlock;
import org.mitre.taxii.messages.xml11.DiscoveryResponse;
import org.mitre.taxii.messages.xml11.PollResponse;
import org.mitre.taxii.messages.xml11.ServiceContactInfoType;
import org.mitre.taxii.messages.xml11.ServiceInstanceType;
import org.mitre.taxii.messages.xml11.TaxiiXmlFactory;

public class TAXIIResponseUtil
{
    private static final Logger LOGGER = Logger.getLogger(TAXIIResponseUtil.class.getName());

    /**
     *
     * @param response - TAXII Response Object to validate.
     * @return boolean- if the response object is in TAXII format.
     */
    static boolean validateResponse(Object response)
    {
        // Stays false when the response is null or marshalling throws; the exception is logged,
        // not rethrown.
        boolean isValidResponse = false;
        if(response != null)
        {
            try
            {
                // Marshalling serves only as a format check: the XML string it produces is
                // discarded, and success alone marks the response valid.
                new TaxiiXmlFactory().createTaxiiXml().marshalToString(response, true);
                isValidResponse = true;
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception: ", e);
            }
        }
        return isValidResponse;
    }

    /**
     * This method processes DiscoveryResponse and returns the JSONArray with all the retrieved services.
     *
     *
     * @param discoveryResponse - DiscoveryResponse object to process
     * @return JSONArray - a list containing the parsed service rows.
     */
    public static JSONArray processDiscoveryResponse(DiscoveryResponse discoveryResponse)
    {
        // Empty when the response is null or lists no service instances.
        JSONArray serviceRows = new JSONArray();
        if(discoveryResponse != null)
        {
            List<ServiceInstanceType> serviceInstanceTypes = discoveryResponse.getServiceInstances();

            for (ServiceInstanceType serviceInstanceType : serviceInstanceTypes)
            {
                JSONObject serviceRow = new JSONObject();

                // A JSONException drops only this service's row; the loop continues with the next
                // instance.
                try
                {
                    serviceRow.put("TYPE_ENUM", serviceInstanceType.getServiceType().value());
                    serviceRow.put("IS_AVAILABLE", serviceInstanceType.isAvailable());
                    serviceRow.put("URL", serviceInstanceType.getAddress());
                    // Appended only after all three fields were put, so no partial rows reach the
                    // array.
                    serviceRows.put(serviceRow);
                }
                catch (JSONException e)
                {
                    LOGGER.log(Level.SEVERE, "Exception: ", e);
                }
            }
        }
        return serviceRows;
    }

    /**
     * This method processes CollectionInformationResponse and returns a JSONArray containing the parsed collection rows.
     *
     * @param serverId - ThreatStacks server id
     * @param collectionInformationResponse - CollectionInformationResponse to process.
     * @return JSONArray - a list containing collection rows.
     */
    public static JSONArray processCollectionInformationResponse(Long serverId, CollectionInformationResponse collectionInformationResponse)
    {
        JSONArray collectionInformationRows  = new JSONArray();
        if(collectionInformationResponse != null)
        {
            List<CollectionRecordType> collectionRecordTypes = collectionInformationResponse.getCollections();

            if(!collectionRecordTypes.isEmpty())
            {
                for(CollectionRecordType collectionRecordType: collectionRecordTypes)
                {
                    JSONObject collectionInformationRow = new JSONObject();
                    // Any failure, whether a JSON error or a database lookup, drops only this
                    // collection's row and is logged.
                    try
                    {
                        collectionInformationRow.put("NAME", collectionRecordType.getCollectionName());
                        collectionInformationRow.put("DESCRIPTION", collectionRecordType.getDescription());
                        collectionInformationRow.put("TYPE", collectionRecordType.getCollectionType().value());

                        // Fetches every ThreatServices row for this server once per collection;
                        // the per-address lookups below filter these fetched rows rather than
                        // querying again.
                        Persistence persistence = DBManager.getPersistence();
                        Criteria criteria = new Criteria(Column.getColumn("ThreatServices", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                        DataObject dataObject = persistence.get("ThreatServices", criteria);

                        List<ServiceContactInfoType> pollingServices = collectionRecordType.getPollingServices();
                        JSONArray pollingServiceIds = new JSONArray();
                        for(ServiceContactInfoType pollingService: pollingServices)
                        {
                            // The criteria is reused as an in-memory filter matching the polling
                            // address exactly against the stored URL; an address with no stored
                            // service is skipped, so the ID array can be shorter than the polling
                            // list or empty.
                            criteria = new Criteria(Column.getColumn("ThreatServices", "URL"), pollingService.getAddress(), QueryConstants.EQUAL);
                            Row pollRow = dataObject.getRow("ThreatServices", criteria);
                            if(pollRow != null)
                            {
                                pollingServiceIds.put(pollRow.get("SERVICE_ID"));
                            }
                        }

                        // POLLING_SERVICES holds SERVICE_ID values from the database, not the
                        // addresses reported by the server.
                        collectionInformationRow.put("POLLING_SERVICES", pollingServiceIds);
                        collectionInformationRows.put(collectionInformationRow);
                    }
                    catch (Exception e)
                    {
                        LOGGER.log(Level.SEVERE, "Exception: ", e);
                    }
                }
            }
        }
        return collectionInformationRows;
    }

    /**
     * This method processes PollResponse and give it to STIXProcessor to parse its content blocks.
     *
     * @param serverId - ThreatStacks server id
     * @param pollResponse - PollResponse to process.
     * @param stixProcessor - STIXProcessor object to give the content block elements.
     */
    public static void processPollResponse(Long serverId, PollResponse pollResponse, STIXProcessor stixProcessor)
    {
        // Nothing here catches exceptions, so a failure in serialization or in the processor stops
        // the remaining content blocks and reaches the caller.
        if (pollResponse != null)
        {
            List<ContentBlock> contentBlocks = pollResponse.getContentBlocks();

            for(ContentBlock contentBlock: contentBlocks)
            {
                List<Object> contentObjectList = contentBlock.getContent().getContent();

                for(Object contentObject : contentObjectList)
                {
                    // Only DOM elements are forwarded; any other content object is ignored.
                    if (contentObject instanceof ElementNSImpl)
                    {
                        String elementNSString = DOMUtil.serializeElementNS(contentObject);
                        // Each element becomes its own call, tagged with the server ID and
                        // carrying the element as XML text.
                        stixProcessor.processSTIXPackage(serverId, elementNSString);
                    }
                }
            }
        }
    }
}
