// Stand-in for the Tanuki Java Service Wrapper (WrapperPropertyUtil): Maven Central's wrapper 3.2.3 lacks this class.
package org.tanukisoftware.wrapper;

/**
 * The wrapper's configuration properties, as the wrapper stand-in script (the DAE's ES/bin/wrapper) hands them to
 * the JVM: every property of wrapper.conf that is not a wrapper.* key arrives as a system property.
 */
public final class WrapperPropertyUtil {
    private WrapperPropertyUtil() {
    }

    public static long getLongProperty(String name, long defaultValue) {
        String value = System.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
