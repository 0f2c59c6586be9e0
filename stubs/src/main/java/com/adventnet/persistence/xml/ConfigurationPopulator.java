// Stand-in for the maker's persistence framework (ConfigurationPopulator): no registry serves it.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

/** A module's hook that stores its configuration rows: populate on first start, update on later starts. */
public interface ConfigurationPopulator {
    void populate(DataObject dataObject) throws ConfigurationPopulationException;

    void update(DataObject dataObject) throws ConfigurationPopulationException;
}
