// Stand-in for the maker's persistence framework (Persistence): no registry serves it.
package com.adventnet.persistence;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

/** Reads and writes DataObjects; looked up as {@code BeanUtil.lookup("Persistence")}. */
public interface Persistence {
    /** All columns of the table's rows that match (all rows for a null criteria). */
    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    /** The rows of the tables, joined along their foreign keys (each table left-joined to an earlier one it refers to or
     *  that refers to it), that match the criteria. */
    DataObject get(java.util.List<String> tableNames, Criteria criteria) throws DataAccessException;

    /** The query's result folded into per-table rows, deduplicated by primary key. */
    DataObject get(SelectQuery query) throws DataAccessException;

    /** Writes the DataObject's pending changes (inserts with generated ids, updates, deletes) in one transaction. */
    DataObject add(DataObject dataObject) throws DataAccessException;

    /** Same as {@link #add}: writes the pending changes. */
    DataObject update(DataObject dataObject) throws DataAccessException;

    int update(UpdateQuery query) throws DataAccessException;

    int delete(DeleteQuery query) throws DataAccessException;

    /** Deletes the rows of the criteria's table that match. */
    int delete(Criteria criteria) throws DataAccessException;

    DataObject constructDataObject() throws DataAccessException;

    void alterTable(AlterTableQuery query) throws DataAccessException;

    void dropTable(String tableName) throws DataAccessException;
}
