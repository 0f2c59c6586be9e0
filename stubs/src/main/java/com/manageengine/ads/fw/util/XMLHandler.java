// Stand-in for the maker's product framework (XMLHandler): no registry serves it.
package com.manageengine.ads.fw.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Edits a web application's deployment descriptor (web.xml). */
public class XMLHandler {
    private static final Logger LOGGER = Logger.getLogger(XMLHandler.class.getName());
    private final File file;

    /** The path may use either separator; a relative path is taken from the working folder. */
    public XMLHandler(String path) {
        this.file = new File(path.replace('\\', File.separatorChar).replace('/', File.separatorChar));
    }

    /**
     * Sets the transport guarantee of every security constraint: CONFIDENTIAL (HTTPS only) when true, else NONE.
     * A constraint without a user-data-constraint gets one. A missing or unreadable file is logged and left alone.
     */
    public void updateConfidential(Boolean confidential) {
        if (!file.isFile()) {
            LOGGER.log(Level.WARNING, "No deployment descriptor at {0}", file.getAbsolutePath());
            return;
        }
        String guarantee = Boolean.TRUE.equals(confidential) ? "CONFIDENTIAL" : "NONE";
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(file);
            NodeList constraints = doc.getElementsByTagName("security-constraint");
            for (int i = 0; i < constraints.getLength(); i++) {
                Element constraint = (Element) constraints.item(i);
                Element udc = child(doc, constraint, "user-data-constraint");
                child(doc, udc, "transport-guarantee").setTextContent(guarantee);
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(file));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not update " + file, e);
        }
    }

    private static Element child(Document doc, Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                return (Element) n;
            }
        }
        Element e = doc.createElement(name);
        parent.appendChild(e);
        return e;
    }
}
