// Stand-in for the maker's product framework (DBSynchronizer): no registry serves it.
package com.manageengine.ads.fw.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.api.RestAPI;
import com.manageengine.ads.fw.api.RestAPIUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DB sync between integrated products. Changed rows are published through the product's publisher (the class
 * ADSClassLoader names for MODULE_NAME "DBSyncPublisher", else {@link PublisherImpl}) into a queue of sync rows;
 * {@link #syncWithSubscribers()} sends the queue to every integrated product (the PRODUCT_IDs of ADSProductDetails
 * other than this product) through its REST API "DBSync" (parameter ROWS: the rows as a JSON array). Rows stay queued
 * until every subscriber has taken them.
 */
public final class DBSynchronizer {
    private static final Logger LOGGER = Logger.getLogger(DBSynchronizer.class.getName());
    private static final List<JSONObject> QUEUE = new ArrayList<>();

    private DBSynchronizer() {
    }

    /** Sends the queued rows to the subscribers; the queue empties when all of them took the rows. */
    public static synchronized void syncWithSubscribers() {
        JSONArray rows;
        synchronized (QUEUE) {
            if (QUEUE.isEmpty()) {
                return;
            }
            rows = new JSONArray(QUEUE);
        }
        boolean delivered = true;
        for (Long productId : subscribers()) {
            Properties params = new Properties();
            params.setProperty("ROWS", rows.toString());
            try {
                new RestAPI().execute(RestAPIUtil.getAPIId(productId, "DBSync"), params);
            } catch (Exception e) {
                delivered = false;
                LOGGER.log(Level.WARNING, "DB sync to product " + productId + " failed; " + rows.length() + " rows stay queued", e);
            }
        }
        if (delivered) {
            synchronized (QUEUE) {
                QUEUE.subList(0, rows.length()).clear();
            }
        }
    }

    /** Publishes a changed row (its operation index says insert, update or delete) through the product's publisher. */
    public static void publish(Row row) throws Exception {
        String impl = null;
        try {
            impl = (String) CommonUtil.getPersistence().get("ADSClassLoader",
                    new Criteria(Column.getColumn("ADSClassLoader", "MODULE_NAME"), "DBSyncPublisher", QueryConstants.EQUAL))
                    .getFirstValue("ADSClassLoader", "IMPL_CLASS");
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No publisher configured in ADSClassLoader", e);
        }
        PublisherImpl publisher = impl == null ? new PublisherImpl()
                : (PublisherImpl) Class.forName(impl.trim()).getDeclaredConstructor().newInstance();
        publisher.addRow(row);
    }

    static void enqueue(JSONObject syncRow) {
        synchronized (QUEUE) {
            QUEUE.add(syncRow);
        }
    }

    private static List<Long> subscribers() {
        List<Long> ids = new ArrayList<>();
        Long self = CommonUtil.getProductId();
        try {
            Iterator<?> it = CommonUtil.getPersistence().get("ADSProductDetails", null).getRows("ADSProductDetails");
            while (it.hasNext()) {
                Object id = ((Row) it.next()).get("PRODUCT_ID");
                if (id instanceof Long && !id.equals(self) && !ids.contains(id)) {
                    ids.add((Long) id);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the integrated products", e);
        }
        return ids;
    }
}
