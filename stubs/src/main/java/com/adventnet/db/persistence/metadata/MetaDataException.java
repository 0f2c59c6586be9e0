// Stand-in for the maker's persistence framework (MetaDataException): no registry serves it.
package com.adventnet.db.persistence.metadata;

/** A data-dictionary error. */
public class MetaDataException extends Exception {
    public MetaDataException(String message) {
        super(message);
    }

    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
