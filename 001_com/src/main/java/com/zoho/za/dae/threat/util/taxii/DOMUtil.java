/*
 * Turns a DOM node into XML text through an identity transform, leaving out the XML declaration.
 */
package com.zoho.za.dae.threat.util.taxii;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/** XML text of a DOM element of a TAXII content block (a STIX package), namespaces kept. */
public final class DOMUtil {
    private DOMUtil() {
    }

    public static String serializeElementNS(Object element) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            // The cast is inside the try, so an argument that is not a Node surfaces as
            // IllegalArgumentException, like any transform failure.
            transformer.transform(new DOMSource((Node) element), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot serialise the content element", e);
        }
    }
}
