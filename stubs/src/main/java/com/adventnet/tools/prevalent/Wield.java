// Stand-in for the maker's licence library (Wield): no registry serves it.
package com.adventnet.tools.prevalent;

import java.util.Properties;

/**
 * The licence file's data. This stand-in only knows the unregistered Free edition, which has no licence file: no
 * registered user and no module properties (so no LicenseID). Nothing here can make a paid licence appear.
 */
public final class Wield {
    private static final Wield INSTANCE = new Wield();

    private Wield() {
    }

    public static Wield getInstance() {
        return INSTANCE;
    }

    /** The registered user of the licence; the unregistered edition has none. */
    public String getUserName() {
        return null;
    }

    /** The licence's properties of the module (a new, empty set for the unregistered edition). */
    public Properties getModuleProperties(String moduleName) {
        return new Properties();
    }
}
