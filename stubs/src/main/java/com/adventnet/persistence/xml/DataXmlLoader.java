// Stand-in for the maker's persistence framework (its loading of data files at table creation): no registry serves it.
package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads the rows of every classpath resource {@code schema/data.xml} into tables that were just created: each
 * {@code <populate class="...">} group becomes one DataObject (an element per row, named by its table, an attribute per
 * column) handed to that {@link ConfigurationPopulator}'s {@code populate}, which writes it; a group without a class is
 * added as it is.
 */
public final class DataXmlLoader {
    private static final Logger LOG = Logger.getLogger(DataXmlLoader.class.getName());

    private DataXmlLoader() {
    }

    /** Loads the rows meant for the tables of {@code createdTables} (names, any case). */
    public static void load(Collection<String> createdTables) throws Exception {
        Enumeration<URL> urls = DataXmlLoader.class.getClassLoader().getResources("schema/data.xml");
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            Element root;
            try (InputStream in = url.openStream()) {
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            }
            NodeList groups = root.getElementsByTagName("populate");
            for (int g = 0; g < groups.getLength(); g++) {
                Element group = (Element) groups.item(g);
                DataObject dataObject = new WritableDataObject();
                boolean any = false;
                for (Node n = group.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && contains(createdTables, n.getNodeName())) {
                        dataObject.addRow(row((Element) n));
                        any = true;
                    }
                }
                if (!any) {
                    continue;
                }
                String populator = group.getAttribute("class");
                if (populator.isEmpty()) {
                    DataAccess.add(dataObject);
                } else {
                    ((ConfigurationPopulator) Class.forName(populator).getDeclaredConstructor().newInstance()).populate(dataObject);
                }
                LOG.log(Level.INFO, "Loaded the rows of {0} ({1})", new Object[] {url, populator.isEmpty() ? "added" : populator});
            }
        }
    }

    private static Row row(Element e) {
        Row row = new Row(e.getNodeName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String column = attrs.item(i).getNodeName();
            row.set(column, MetaDataUtil.convert(attrs.item(i).getNodeValue(), row.getColumnType(column)));
        }
        return row;
    }

    private static boolean contains(Collection<String> tables, String name) {
        for (String t : tables) {
            if (t.toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
