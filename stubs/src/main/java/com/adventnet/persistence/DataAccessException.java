// Stand-in for the maker's persistence framework (DataAccessException): no registry serves it.
package com.adventnet.persistence;

/** A failed persistence operation. */
public class DataAccessException extends Exception {
    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
