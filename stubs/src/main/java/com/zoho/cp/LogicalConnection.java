// Stand-in for the maker's persistence framework (LogicalConnection): no registry serves it.
package com.zoho.cp;

import java.sql.Connection;

/** A pooled connection; closing it returns the physical (PgJDBC) connection to the pool. */
public interface LogicalConnection extends Connection {
    Connection getPhysicalConnection();
}
