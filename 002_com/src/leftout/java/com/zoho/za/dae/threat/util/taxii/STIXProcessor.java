/*
 * Walks a parsed STIX package and hands each supported network indicator value to
 * MapDBThreatContent.setAddHelper, keyed by the caller's server id and a per-kind map name. The
 * public method parses the XML. The observables of the indicators, and then the package's
 * top-level observables, are fed into processSTIXObservable. That method either handles a single
 * object or recurses through AND compositions. Object properties are dispatched by type to the
 * address, URI and domain handlers, and other property types are ignored. Interruption is checked
 * between items, and the interrupt flag is restored so the caller can still see it.
 */
package com.zoho.za.dae.threat.util.taxii;

import com.zoho.za.dae.threat.constants.MapDBMapName;
import com.zoho.za.dae.threat.data.MapDBThreatContent;
import com.zoho.za.dae.threat.util.IPtoCIDR;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mitre.cybox.common_2.ConditionTypeEnum;
import org.mitre.cybox.common_2.ObjectPropertiesType;
import org.mitre.cybox.common_2.StringObjectPropertyType;
import org.mitre.cybox.cybox_2.ObjectType;
import org.mitre.cybox.cybox_2.Observable;
import org.mitre.cybox.cybox_2.ObservableCompositionType;
import org.mitre.cybox.cybox_2.OperatorTypeEnum;
import org.mitre.cybox.cybox_2.RelatedObjectsType;
import org.mitre.cybox.objects.Address;
import org.mitre.cybox.objects.CategoryTypeEnum;
import org.mitre.cybox.objects.DomainName;
import org.mitre.cybox.objects.URIObjectType;
import org.mitre.cybox.objects.URITypeEnum;
import org.mitre.stix.common_1.IndicatorBaseType;
import org.mitre.stix.indicator_2.Indicator;
import org.mitre.stix.stix_1.STIXPackage;

public class STIXProcessor {

    private Logger logger = Logger.getLogger(STIXProcessor.class.getName());
    private static final List<String> RESERVED_SUBNET = Arrays.asList("0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16", "172.16.0.0/12", "192.0.0.0/24", "192.0.2.0/24", "192.88.99.0/24", "192.168.0.0/16", "198.18.0.0/15", "198.51.100.0/24", "203.0.113.0/24", "224.0.0.0/4", "224.0.0.0/3", "240.0.0.0/4", "255.255.255.255/32");

    /**
     * Parse failures and any other RuntimeException from parsing or processing are logged and
     * swallowed, so callers get no signal of failure. Thread.interrupted clears the flag, so the
     * flag is set again before returning, which leaves the interruption visible to the caller.
     */
    public void processSTIXPackage(Long serverId, String stixXMLString) {
        try {
            STIXPackage stixPackage = STIXPackage.fromXMLString(stixXMLString);
            if (Thread.interrupted()) {
                logger.log(Level.SEVERE, "STIXProcessor interrupted 1");
                Thread.currentThread().interrupt();
                return;
            }
            processSTIXPackage(serverId, stixPackage);
        }
        catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Exception while parsing. May not be a stix package", e);
        }
    }

    /**
     * Indicators are processed before top-level observables. Only Indicator instances are used,
     * and other IndicatorBaseType subclasses are skipped. A null indicator list or observables
     * container just skips that section.
     */
    private void processSTIXPackage(Long serverId, STIXPackage stixPackage) {
        if (stixPackage.getIndicators() != null) {
            List<IndicatorBaseType> indicatorBaseTypes = stixPackage.getIndicators().getIndicators();
            if (indicatorBaseTypes != null) {
                for (IndicatorBaseType indicatorBaseType : indicatorBaseTypes) {
                    if (Thread.interrupted()) {
                        logger.log(Level.SEVERE, "STIXProcessor interrupted 2");
                        Thread.currentThread().interrupt();
                        // Break rather than return: control falls through to the observables
                        // section, whose first loop pass sees the restored flag and returns. With
                        // no observables, the method just ends.
                        break;
                    }
                    if (!((Object) indicatorBaseType instanceof Indicator)) {
                        continue;
                    }
                    Indicator indicator = (Indicator) (Object) indicatorBaseType;
                    Observable observable = indicator.getObservable();
                    processSTIXObservable(serverId, observable);
                }
            }
        }
        if (stixPackage.getObservables() != null) {
            List<Observable> observables = stixPackage.getObservables().getObservables();
            if (observables != null) {
                for (Observable observable : observables) {
                    if (Thread.interrupted()) {
                        logger.log(Level.SEVERE, "STIXProcessor interrupted 3");
                        Thread.currentThread().interrupt();
                        return;
                    }
                    processSTIXObservable(serverId, observable);
                }
            }
        }
    }

    /**
     * A direct object takes precedence, and a composition is looked at only when the observable
     * has no object. A null observable, such as an indicator without one, is ignored.
     */
    private void processSTIXObservable(Long serverId, Observable observable) {
        if (observable != null) {
            ObjectType observableObjectType;
            if ((observableObjectType = observable.getObject()) != null) {
                processSTIXObservableObjectType(serverId, observableObjectType);
            }
            else {
                ObservableCompositionType observableCompositionType;
                if ((observableCompositionType = observable.getObservableComposition()) != null) {
                    processSTIXObservableCompositionType(serverId, observableCompositionType);
                }
            }
        }
    }

    /**
     * Only AND compositions contribute values; each member is either recursed into or handled as
     * an object. OR compositions and any other operator value add nothing.
     */
    private void processSTIXObservableCompositionType(Long serverId, ObservableCompositionType observableCompositionType) {
        List<Observable> observables = observableCompositionType.getObservables();
        if (observableCompositionType.getOperator() == OperatorTypeEnum.AND) {
            for (Observable observable : observables) {
                ObservableCompositionType childObservableCompositionType;
                if ((childObservableCompositionType = observable.getObservableComposition()) != null) {
                    if (Thread.interrupted()) {
                        logger.log(Level.SEVERE, "STIXProcessor interrupted 4");
                        Thread.currentThread().interrupt();
                        return;
                    }
                    processSTIXObservableCompositionType(serverId, childObservableCompositionType);
                }
                else if (observable.getIdref() == null) {
                    processSTIXObservableObjectType(serverId, observable.getObject());
                }
            }
        }
        else if (observableCompositionType.getOperator() == OperatorTypeEnum.OR) {
            logger.finer("Skipping as an OR composition is received");
        }
        else if (observableCompositionType.getOperator() == null) {
            logger.severe("Operator not found");
        }
    }

    /**
     * Objects that have related objects are skipped entirely. Among the rest, only Address,
     * URIObjectType and DomainName properties are handled.
     */
    private void processSTIXObservableObjectType(Long serverId, ObjectType observableObjectType) {
        RelatedObjectsType relatedObjectsType = observableObjectType.getRelatedObjects();
        if (relatedObjectsType == null) {
            ObjectPropertiesType objectPropertiesType;
            if ((objectPropertiesType = observableObjectType.getProperties()) != null) {
                if (objectPropertiesType instanceof Address) {
                    processAddressProperties(serverId, (Address) (Object) objectPropertiesType);
                }
                else if (objectPropertiesType instanceof URIObjectType) {
                    processURIObjectProperties(serverId, (URIObjectType) (Object) objectPropertiesType);
                }
                else if (objectPropertiesType instanceof DomainName) {
                    processDomainNameProperties(serverId, (DomainName) (Object) objectPropertiesType);
                }
            }
        }
    }

    /**
     * An address needs both a value and a category, otherwise nothing is stored. Any exception in
     * here, including one from a null delimiter or a malformed range, is caught and logged, so one
     * bad entry does not stop the rest of the package.
     */
    private void processAddressProperties(Long serverId, Address addressProperties) {
        try {
            StringObjectPropertyType addressValuePropertyType;
            CategoryTypeEnum addressCategoryTypeEnum;
            if ((addressValuePropertyType = addressProperties.getAddressValue()) != null && (addressCategoryTypeEnum = addressProperties.getCategory()) != null) {
                ConditionTypeEnum addressConditionTypeEnum = addressValuePropertyType.getCondition();
                if (addressValuePropertyType.getValue() != null) {
                    String addressValue = addressValuePropertyType.getValue().toString();
                    switch (addressCategoryTypeEnum) {
                        case IPV_4_ADDR:
                            MapDBThreatContent.setAddHelper(serverId, MapDBMapName.STIXip4, addressValue);
                            break;
                        case IPV_6_ADDR:
                            MapDBThreatContent.setAddHelper(serverId, MapDBMapName.STIXip6, addressValue);
                            break;
                        // An IPv4 network needs a condition. A value with a slash and no delimiter
                        // is stored as-is in the IPv4 map. An INCLUSIVE_BETWEEN value holding the
                        // delimiter is treated as a start and end address and expanded into CIDR
                        // blocks for the subnet map.
                        case IPV_4_NET:
                            if (addressConditionTypeEnum != null) {
                                String delimiter = addressValuePropertyType.getDelimiter();
                                if (addressValue.contains("/") && !addressValue.contains(delimiter)) {
                                    MapDBThreatContent.setAddHelper(serverId, MapDBMapName.STIXip4, addressValue);
                                    break;
                                }
                                if ((addressConditionTypeEnum == ConditionTypeEnum.INCLUSIVE_BETWEEN) && addressValue.contains(delimiter)) {
                                    String[] addressValueArray = addressValue.split(delimiter);
                                    ArrayList<String> cidrList = IPtoCIDR.ipRange2cidr(addressValueArray[0], addressValueArray[1]);
                                    for (String cidr : cidrList) {
                                        MapDBThreatContent.setAddHelper(serverId, MapDBMapName.STIXsub, cidr);
                                    }
                                }
                                break;
                            }
                            break;
                        case IPV_4_NET_MASK:
                        case CIDR:
                            // No delimiter or condition handling happens here: the value is stored
                            // only if it contains a slash and is not exactly one of the
                            // RESERVED_SUBNET strings.
                            if (!RESERVED_SUBNET.contains(addressValue) && (addressValue.contains("/"))) {
                                MapDBThreatContent.setAddHelper(serverId, MapDBMapName.STIXsub, addressValue);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "processAddressProperties", e);
        }
    }

    /**
     * Only URIs typed URL are kept. One trailing slash is removed, so values ending in "/path/"
     * and "/path" store the same string, while a value ending in two slashes keeps one of them.
     */
    private void processURIObjectProperties(Long serverId, URIObjectType uriObjectType) {
        if ((uriObjectType.getValue() != null) && (uriObjectType.getType() != null) && (uriObjectType.getType() == URITypeEnum.URL)) {
            String value = uriObjectType.getValue().getValue().toString();
            if (value.endsWith("/")) {
                value = value.substring(0, value.length() - 1);
            }
            MapDBThreatContent.setAddHelper(serverId, MapDBMapName.STIXurl, value);
        }
    }

    /**
     * Accepts a domain whose type is unset or FQDN (compared case-insensitively) and whose
     * condition is unset or anything other than DOES_NOT_EQUAL.
     */
    private void processDomainNameProperties(Long serverId, DomainName domainName) {
        if (domainName.getValue() != null) {
            if ((domainName.getType() == null) || "FQDN".equalsIgnoreCase(domainName.getType().toString())) {

                if ((domainName.getValue().getCondition() == null) || (domainName.getValue().getCondition() != ConditionTypeEnum.DOES_NOT_EQUAL)) {
                    String value = domainName.getValue().getValue().toString();
                    MapDBThreatContent.setAddHelper(serverId, MapDBMapName.STIXdn, value);
                }
            }
        }
    }
}
