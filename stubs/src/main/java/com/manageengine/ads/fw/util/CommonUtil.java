// Stand-in for the maker's product framework (CommonUtil): no registry serves it.
package com.manageengine.ads.fw.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.JdbcPersistence;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The persistence and this product's details. The product's name and build number come from
 * {@code ${server.home}/conf/product.conf} ({@code product.name}, {@code product.build_number}); ids, tag names and
 * integrations from the tables ADSProducts and ADSProductDetails; parameters from ADSProductParams. A failed look-up
 * is logged and answers null (false). Further settings of product.conf: {@code product.version},
 * {@code product.architecture} ("32" or "64"; default: the JVM's), {@code product.demo} (true for a demo server).
 */
public final class CommonUtil {
    private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());
    private static final String PRODUCTS = "ADSProducts";
    private static final String DETAILS = "ADSProductDetails";
    private static final String PARAMS = "ADSProductParams";

    private CommonUtil() {
    }

    /** The one persistence; the flags (cached or not) make no difference here. */
    public static Persistence getPersistence(boolean... flags) {
        return JdbcPersistence.getInstance();
    }

    public static Persistence getPersistenceLite() {
        return JdbcPersistence.getInstance();
    }

    public static Persistence getCachedPersistence() {
        return JdbcPersistence.getInstance();
    }

    /** A copy of product.conf: {@code product.name}, {@code product.version}, {@code product.build_number}, ... */
    public static Properties getProductDetails() {
        return productConf();
    }

    public static String getProductVerion() {
        return productConf().getProperty("product.version");
    }

    /** The name shown to users: DISPLAY_NAME of this product in ADSProducts, else the product's name. */
    public static String getProductDisplayName() {
        Object v = value(PRODUCTS, "PRODUCT_ID", getProductId(), "DISPLAY_NAME");
        return v != null ? v.toString() : getProductName();
    }

    /** "32" or "64": product.architecture, else the data model of this JVM. */
    public static String getBuildArchitecture() {
        String arch = productConf().getProperty("product.architecture");
        if (arch == null || arch.trim().isEmpty()) {
            arch = System.getProperty("sun.arch.data.model", System.getProperty("os.arch", "").contains("64") ? "64" : "32");
        }
        return arch.trim();
    }

    public static boolean isDemo() {
        return Boolean.parseBoolean(productConf().getProperty("product.demo", "false").trim());
    }

    /** Whether the product of this name (PRODUCT_NAME or DISPLAY_NAME in ADSProducts) takes part in an integration. */
    public static boolean isProductIntegrated(String productName) {
        Long id = getProductId(productName);
        if (id == null) {
            id = (Long) value(PRODUCTS, "DISPLAY_NAME", productName, "PRODUCT_ID");
        }
        return isProductIntegrated(id);
    }

    /** This product's parameter, or null. */
    public static String getProductParamValue(String paramName) {
        return getProductParamValue(getProductId(), paramName);
    }

    /** All parameters of the product (PARAM_NAME to PARAM_VALUE); empty when it has none or the look-up fails. */
    public static JSONObject getProductParamValue(Long productId) {
        JSONObject params = new JSONObject();
        try {
            Criteria c = productId != null && hasProductIdColumn() ? eq(PARAMS, "PRODUCT_ID", productId) : null;
            Iterator<?> rows = getPersistence().get(PARAMS, c).getRows(PARAMS);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Object v = row.get("PARAM_VALUE");
                params.put(String.valueOf(row.get("PARAM_NAME")), v == null ? JSONObject.NULL : v);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read " + PARAMS, e);
        }
        return params;
    }

    /** Writes the text as the JSON answer (UTF-8). */
    public static void setResponseJSON(HttpServletResponse response, String json) {
        write(response, "application/json;charset=UTF-8", json);
    }

    /** Writes the text as the plain-text answer (UTF-8); used for JSON read by an iframe upload too. */
    public static void setResponseText(HttpServletResponse response, String text) {
        write(response, "text/plain;charset=UTF-8", text);
    }

    private static void write(HttpServletResponse response, String contentType, String text) {
        response.setContentType(contentType);
        response.setCharacterEncoding("UTF-8");
        try {
            response.getWriter().print(text == null ? "" : text);
            response.getWriter().flush();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static String getProductName() {
        return productConf().getProperty("product.name");
    }

    public static String getBuildNumber() {
        return productConf().getProperty("product.build_number");
    }

    /** The id of this product. */
    public static Long getProductId() {
        return getProductId(getProductName());
    }

    public static Long getProductId(String productName) {
        return (Long) value(PRODUCTS, "PRODUCT_NAME", productName, "PRODUCT_ID");
    }

    /** The name of the product with this id (a number as text). */
    public static String getProductName(String productId) {
        try {
            return (String) value(PRODUCTS, "PRODUCT_ID", Long.valueOf(productId.trim()), "PRODUCT_NAME");
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    public static Long getProductIdByTagName(String tagName) {
        return (Long) value(PRODUCTS, "TAG_NAME", tagName, "PRODUCT_ID");
    }

    public static String getProductTagName(Long productId) {
        return (String) value(PRODUCTS, "PRODUCT_ID", productId, "TAG_NAME");
    }

    /**
     * Whether the product takes part in an integration: for this product, whether ADSProductDetails lists any
     * integrated product; for another product, whether it is listed there.
     */
    public static boolean isProductIntegrated(Long productId) {
        if (productId == null) {
            return false;
        }
        Criteria c = productId.equals(getProductId()) ? null : eq(DETAILS, "PRODUCT_ID", productId);
        try {
            return !getPersistence().get(DETAILS, c).isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read " + DETAILS, e);
            return false;
        }
    }

    /** The parameter's value; the product id narrows the look-up when ADSProductParams has a PRODUCT_ID column. */
    public static String getProductParamValue(Long productId, String paramName) {
        if (paramName == null) {
            return null;
        }
        Object v = value(PARAMS, paramCriteria(productId, paramName), "PARAM_VALUE");
        return v == null ? null : v.toString();
    }

    /** Stores the parameter's value, adding the row when it is absent. */
    public static void setProductParamValue(String productId, String paramName, String paramValue) {
        Long id = productId == null ? null : Long.valueOf(productId.trim());
        try {
            Persistence p = getPersistence();
            DataObject dobj = p.get(PARAMS, paramCriteria(id, paramName));
            Row row = dobj.getFirstRow(PARAMS);
            if (row != null) {
                row.set("PARAM_VALUE", paramValue);
                dobj.updateRow(row);
                p.update(dobj);
                return;
            }
            row = new Row(PARAMS);
            row.set("PARAM_NAME", paramName);
            row.set("PARAM_VALUE", paramValue);
            if (id != null && hasProductIdColumn()) {
                row.set("PRODUCT_ID", id);
            }
            dobj = p.constructDataObject();
            dobj.addRow(row);
            p.add(dobj);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not store " + paramName + " in " + PARAMS, e);
        }
    }

    private static Criteria paramCriteria(Long productId, String paramName) {
        Criteria c = eq(PARAMS, "PARAM_NAME", paramName);
        return productId != null && hasProductIdColumn() ? c.and(eq(PARAMS, "PRODUCT_ID", productId)) : c;
    }

    private static boolean hasProductIdColumn() {
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(PARAMS);
            return td != null && td.getColumnDefinitionByName("PRODUCT_ID") != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** The column of the first row whose key column holds the key, or null (also for a null key). */
    private static Object value(String table, String keyColumn, Object key, String column) {
        return key == null ? null : value(table, eq(table, keyColumn, key), column);
    }

    /** The column of the first matching row, or null (also when the look-up fails). */
    private static Object value(String table, Criteria criteria, String column) {
        try {
            DataObject dobj = getPersistence().get(table, criteria);
            return dobj.isEmpty() ? null : dobj.getFirstValue(table, column);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read " + column + " of " + table, e);
            return null;
        }
    }

    /** {@code ${server.home}/conf/product.conf}; server.home defaults to the folder above the working folder. */
    private static Properties productConf() {
        Properties p = new Properties();
        String home = System.getProperty("server.home", new File("").getAbsoluteFile().getParent());
        File f = new File(home, "conf" + File.separator + "product.conf");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Could not read " + f, e);
            }
        }
        return p;
    }
}
