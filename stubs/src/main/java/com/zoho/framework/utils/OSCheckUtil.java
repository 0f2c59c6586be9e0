// Stand-in for the maker's product framework (OSCheckUtil): no registry serves it.
package com.zoho.framework.utils;

import java.util.Locale;

/** The operating system, from the {@code os.name} system property. */
public final class OSCheckUtil {
    private OSCheckUtil() {
    }

    /** {@code os.name} as the JVM gives it, e.g. "Linux", "Windows Server 2019". */
    public static String getOS() {
        return System.getProperty("os.name", "");
    }

    public static boolean isWindows(String os) {
        return os != null && os.toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /** {@code os.name} in lower case, e.g. "linux". */
    public static String getOSName() {
        return getOS().toLowerCase(Locale.ROOT);
    }
}
