// Stand-in for the maker's persistence framework (ConfigurationPopulationException): no registry serves it.
package com.adventnet.persistence.xml;

/** A failed configuration population. */
public class ConfigurationPopulationException extends Exception {
    public ConfigurationPopulationException(String message) {
        super(message);
    }

    public ConfigurationPopulationException(String message, Throwable cause) {
        super(message, cause);
    }
}
