// Stand-in for the maker's persistence framework (DataAccess): no registry serves it.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Static access to the {@link Persistence}, plus id generation and run-time table creation. */
public final class DataAccess {
    private static final JdbcPersistence P = JdbcPersistence.getInstance();

    private DataAccess() {
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return P.get(query);
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return P.get(tableName, criteria);
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return P.add(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return P.update(dataObject);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        return P.update(query);
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        return P.delete(criteria);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return P.delete(query);
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        return P.delete(tableName, criteria);
    }

    public static DataObject constructDataObject() throws DataAccessException {
        return P.constructDataObject();
    }

    /** Allocates the row's generated values now (they are real ids, not placeholders, afterwards). */
    public static void generateValues(Row row) throws DataAccessException {
        P.generateValues(Collections.singletonList(row));
    }

    /** Allocates the generated values of every row of the DataObject now. */
    public static void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        List<Row> rows = new ArrayList<>();
        dataObject.tables.values().forEach(rows::addAll);
        P.generateValues(rows);
    }

    /** Creates the table in the database and adds it to the dictionary; the options (MySQL-only) are ignored. */
    public static void createTable(String moduleName, TableDefinition tableDefinition, String createTableOptions) throws DataAccessException {
        P.createTable(moduleName, tableDefinition);
    }
}
