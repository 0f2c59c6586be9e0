// Stand-in for the maker's startup utilities (MemoryManagement): no registry serves it.
package com.manageengine.ads.startup.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/** This machine's memory. */
public final class MemoryManagement {
    private MemoryManagement() {
    }

    /** The machine's physical memory in MB; 0 when the JVM cannot tell. */
    public static long getSystemRamSizeinMB() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            return ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize() / (1024L * 1024L);
        }
        return 0;
    }
}
