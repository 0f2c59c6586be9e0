// Stand-in for the maker's product framework (ObjectFactory): no registry serves it.
package com.manageengine.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Which class implements a module: ADSClassLoader maps MODULE_NAME to IMPL_CLASS. */
public final class ObjectFactory {
    private static final Logger LOGGER = Logger.getLogger(ObjectFactory.class.getName());

    private ObjectFactory() {
    }

    /** The implementing class's name, or null when the module has none. */
    public static String getImplClass(String moduleName) {
        try {
            Object v = CommonUtil.getPersistence().get("ADSClassLoader", new Criteria(
                    Column.getColumn("ADSClassLoader", "MODULE_NAME"), moduleName, QueryConstants.EQUAL))
                    .getFirstValue("ADSClassLoader", "IMPL_CLASS");
            return v == null ? null : v.toString();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the class of module " + moduleName, e);
            return null;
        }
    }
}
