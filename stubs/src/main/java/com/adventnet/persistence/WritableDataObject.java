// Stand-in for the maker's persistence framework (WritableDataObject): no registry serves it.
package com.adventnet.persistence;

/** A DataObject the caller fills with rows and hands to Persistence.add / update. */
public class WritableDataObject extends DataObject {
    public WritableDataObject() {
    }
}
