/*
 * Static helpers for schema and data work on the RelationalAPI/DataAccess persistence layer. One
 * group copies a table's definition under a suffixed name, drops it, and checks tables and columns
 * for existence. Another updates a target table from a copy with an UPDATE joined on primary-key
 * columns, and also runs single-column updates, counts and deletes. Schema changes and metadata
 * lookups share the lock OBJ, so they do not interleave within this JVM. Most methods log
 * exceptions and return a default instead of throwing, and cleanup goes through
 * closeSQLconnections.
 */
package com.zoho.za.ueba.common.db;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.db.queryfetcher.DBNativeQuery;
import com.zoho.za.ueba.client.db.queryfetcher.MsSqlNativeQuery;
import com.zoho.za.ueba.client.db.queryfetcher.PostgresNativeQuery;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.api.querygenerator.QueryGenerator;
import com.zoho.za.ueba.common.api.querygenerator.QueryGeneratorFactory;
import com.zoho.za.ueba.common.db.dbmanager.ChangeDBServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

public class DBUtil {

    private DBUtil() {

    }
    /**
     * Lock shared by the private createTable, dropTable, isTableExists and isColumnExists.
     */
    private static final Object OBJ = new Object();
    /**
     * Cached after the first successful choice. It stays null when the active DB is neither
     * "postgres" nor "mssql", so each later call checks again.
     */
    private static DBNativeQuery nativeQueryInstance;

    /**
     * Picks the implementation once from ChangeDBServer.getActiveDB() and returns null for any
     * other DB name.
     */
    public static DBNativeQuery getNativeQueryImpl() throws Exception {
        if (nativeQueryInstance == null) {
            String acvtiveDb = ChangeDBServer.getActiveDB();
            if (acvtiveDb.equals("postgres")) {
                nativeQueryInstance = new PostgresNativeQuery();
            } else if (acvtiveDb.equals("mssql")) {
                nativeQueryInstance = new MsSqlNativeQuery();
            }
        }
        return nativeQueryInstance;
    }

    /**
     * Copies columns, primary key and indexes, but no foreign keys.
     */
    public static void createTableCopy(String tableName, String suffix) {
        createTable(tableName, suffix, null, true, false, null);
    }

    /**
     * Also copies foreign keys. A key whose master or slave table appears in tableToSplit points
     * at that table's suffixed copy.
     */
    public static void createTableCopy(String tableName, String suffix, List<String> tableToSplit) {
        createTable(tableName, suffix, null, true, true, tableToSplit);
    }

    /**
     * Does nothing if tableName + suffix already exists. A null columns list means all columns.
     * The copy's primary key keeps only the key columns present in columns. tableToSplit must be
     * non-null when copyFK is true; otherwise the contains call throws and no table is created.
     * Every failure is logged, not thrown. Example: "Events" with suffix "_temp" creates
     * "Events_temp", with the key, indexes and generators named as their originals plus "_temp".
     */
    public static void createTable(String tableName, String suffix, List columns, boolean copyIndex, boolean copyFK, List<String> tableToSplit) {
        try {
            String tempTableName = tableName + suffix;
            if (!isTableExists(tempTableName)) {
                TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                if (columns == null) {
                    columns = tableDef.getColumnNames();
                }
                TableDefinition tempTableDef = new TableDefinition();
                tempTableDef.setTableName(tempTableName);
                PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
                List<String> primaryColumns = primaryKeyDef.getColumnList();
                PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
                pkDef.setName(primaryKeyDef.getName() + suffix);
                for (Object column : columns) {
                    ColumnDefinition colDef = tableDef.getColumnDefinitionByName((String) column);
                    ColumnDefinition tempColDef = new ColumnDefinition();
                    tempColDef.setColumnName(colDef.getColumnName());
                    tempColDef.setDescription(colDef.getDescription());
                    tempColDef.setDataType(colDef.getDataType());
                    tempColDef.setMaxLength(colDef.getMaxLength());
                    tempColDef.setNullable(colDef.isNullable());
                    if (colDef.getUniqueValueGeneration() != null) {
                        UniqueValueGeneration uvg = new UniqueValueGeneration();
                        // Gives the copy a generator name distinct from the source column's
                        // generator.
                        uvg.setGeneratorName(colDef.getUniqueValueGeneration().getGeneratorName() + suffix);
                        uvg.setNameColumn(colDef.getColumnName());
                        tempColDef.setUniqueValueGeneration(uvg);
                    }
                    tempTableDef.addColumnDefinition(tempColDef);
                    String columnName = colDef.getColumnName();
                    if (primaryColumns.contains(columnName)) {
                        pkDef.addColumnName(columnName);
                    }
                }
                pkDef.setTableName(tempTableName);
                tempTableDef.setPrimaryKey(pkDef);
                // Indexes are copied by column name with suffixed index names, so they do not
                // clash with the source table's indexes.
                if (copyIndex && tableDef.getIndexes() != null) {
                    for (IndexDefinition idxdef : tableDef.getIndexes()) {
                        IndexDefinition newidxdef = new IndexDefinition();
                        newidxdef.setName(idxdef.getName() + suffix);
                        for (String colName : idxdef.getColumns()) {
                            newidxdef.addColumn(colName);
                        }
                        tempTableDef.addIndex(newidxdef);
                    }
                }
                if (copyFK) {
                    List fklist = tableDef.getForeignKeyList();
                    for (Object obj : fklist) {
                        ForeignKeyDefinition fkdef = (ForeignKeyDefinition) obj;
                        // The clone keeps the other settings of the source key; only its name and
                        // its master and slave table names are replaced.
                        ForeignKeyDefinition newfkdef = (ForeignKeyDefinition) fkdef.clone();
                        newfkdef.setName(fkdef.getName() + suffix);
                        // Example: with suffix "_temp" and tableToSplit ["Parent", "Child"], a key
                        // from Child to Parent becomes one from Child_temp to Parent_temp; a table
                        // not in the list keeps its name.
                        if (tableToSplit.contains(fkdef.getMasterTableName())) {
                            newfkdef.setMasterTableName(fkdef.getMasterTableName() + suffix);
                        } else {
                            newfkdef.setMasterTableName(fkdef.getMasterTableName());
                        }
                        if (tableToSplit.contains(fkdef.getSlaveTableName())) {
                            newfkdef.setSlaveTableName(fkdef.getSlaveTableName() + suffix);
                        } else {
                            newfkdef.setSlaveTableName(fkdef.getSlaveTableName());
                        }
                        tempTableDef.addForeignKey(newfkdef);
                    }
                }
                tempTableDef.setModuleName("Log360Analytics");
                // Created in module "Log360Analytics" with the option string "TYPE=MyISAM", under
                // the OBJ lock.
                createTable("Log360Analytics", tempTableDef, "TYPE=MyISAM");
            }
        } catch (Exception e) {
            LogWriter.GENERAL.log(Level.SEVERE, "createTempTable : {0}{1}", new Object[]{e, LogWriter.getStackTrace(e)});
        }
    }

    /**
     * Example: "Events" gives "Events_temp".
     */
    public static String getTempTableName(String tableName) {
        return (tableName + "_temp");
    }

    /**
     * isTableExists also returns true after a metadata error, so a drop can still be tried then;
     * dropTable logs any failure.
     */
    public static void dropTempTable(String tableName) {
        if (isTableExists(tableName)) {
            dropTable(tableName);
        }
    }

    /**
     * Copies the listed columns from tempTableName into targetTableName for rows whose primary-key
     * values match. The SQL text comes from the configured QueryGenerator. A null query is logged
     * and nothing runs, and failures are logged, not thrown.
     */
    public static void updateDB(String targetTableName, String tempTableName, List<String> columns) {
        String sql;
        try {
            String primaryCol = getPrimaryColCondition(targetTableName, tempTableName);
            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            sql = queryGen.getUpdateQuery(targetTableName, tempTableName, columns, primaryCol, null);
            if (sql != null) {
                executeQuery(sql, tempTableName);
            } else {
                LogWriter.ADSYNC.info("The update query from Query Generator is null");
            }
        } catch (Exception e) {
            LogWriter.GENERAL.log(Level.SEVERE, "{0}{1}", new Object[]{e, LogWriter.getStackTrace(e)});
        }
    }

    /**
     * Runs one update statement on a fresh connection. It logs the table name when the run takes
     * over 2000 ms, and logs the query with its elapsed time on failure. The statement and
     * connection are always closed.
     */
    private static void executeQuery(String query, String tableName) {
        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection con = null;
        Statement stmt = null;
        long time1 = 0L;
        long time2 = 0L;
        time1 = System.currentTimeMillis();
        try {
            con = rapi.getConnection();
            stmt = con.createStatement();
            stmt.executeUpdate(query);
            time2 = System.currentTimeMillis() - time1;
            if (time2 > 2000) {
                LogWriter.ADSYNC.info("Time taken for tableName " + tableName + " is : " + time2);
            }
        } catch (Exception e) {
            LogWriter.ADSYNC.info("Exception in executing query, " + query + " is : " + (System.currentTimeMillis() - time1));
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            closeStmtAndConnection(stmt, con);
        }
    }

    /**
     * Example: target "A", temp "A_temp" and key columns ID and TS give "A.ID=A_temp.ID AND
     * A.TS=A_temp.TS". A key with no columns gives an empty string.
     */
    private static String getPrimaryColCondition(String targetTableName, String tempTableName) throws Exception {
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(targetTableName);
        PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
        List<String> primaryColumns = primaryKeyDef.getColumnList();
        StringBuilder primaryColCondition = new StringBuilder();
        for (String colName : primaryColumns) {
            // The separator goes only between terms, so there is no leading or trailing " AND ".
            if (primaryColCondition.length() > 0) {
                primaryColCondition.append(" AND ");
            }
            primaryColCondition.append(targetTableName).append(".");
            primaryColCondition.append(colName).append("=");
            primaryColCondition.append(tempTableName).append(".");
            primaryColCondition.append(colName);
        }
        return primaryColCondition.toString();
    }

    private static void createTable(String moduleName, TableDefinition tableDef, String createTableOptions) throws Exception {
        synchronized (OBJ) {
            DataAccess.createTable(moduleName, tableDef, createTableOptions);
        }
    }

    /**
     * Failures are logged and swallowed, so callers cannot tell whether the table was dropped.
     */
    public static void dropTable(String tableName) {
        synchronized (OBJ) {
            try {
                CommonUtil.getPersistence().dropTable(tableName);
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
    }

    /**
     * Starts as true, so a MetaDataException also reports true; only a null definition reports
     * false.
     */
    public static boolean isTableExists(String tableName) {
        boolean isExists = true;
        TableDefinition tableDefinition;
        synchronized (OBJ) {
            try {
                tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                if (tableDefinition == null) {
                    isExists = false;
                }
            } catch (MetaDataException e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
        return isExists;
    }

    /**
     * A missing table throws a plain Exception, which the MetaDataException catch does not trap,
     * so it reaches the caller. Metadata errors are logged and report true.
     */
    public static boolean isColumnExists(String tableName, String columnName) throws Exception {
        boolean isExists = true;
        ColumnDefinition columnDefinition;
        TableDefinition tableDefinition;
        synchronized (OBJ) {
            try {
                tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                if (tableDefinition == null) {
                    throw new Exception("No such table Exists" + tableName);
                }
                columnDefinition = tableDefinition.getColumnDefinitionByName(columnName);
                if (columnDefinition == null) {
                    isExists = false;
                }
            } catch (MetaDataException e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
        return isExists;
    }

    public static Object getUVH(String tableName, String columnName) {
        try {
            Row row = new Row(tableName);
            DataAccess.generateValues(row);
            return row.get(columnName);
        } catch (Exception e) {
            LogWriter.ADSYNC.severe(String.format("BackupUtil.getAutoGeneratedValue:%s", e));
        }
        return null;
    }

    /**
     * Sets one column to columnValue on the rows that match criteria, using SQL built by
     * RelationalAPI. Errors are logged, and the connection is closed either way.
     */
    public static void executeUpdate(String tableName, String columnName, Object columnValue, Criteria criteria) {
        RelationalAPI relApi;
        Connection connection = null;
        try {
            relApi = RelationalAPI.getInstance();
            connection = relApi.getConnection();
            Column column = Column.getColumn(tableName, columnName);
            HashMap<Object, Object> hashmap = new HashMap<>();
            hashmap.put(column, columnValue);
            String query = relApi.getUpdateSQL(tableName, hashmap, criteria);
            relApi.execute(connection, query);
        } catch (Exception e) {
            LogWriter.GENERAL.severe("DBUtil.executeUpdate" + e + LogWriter.getStackTrace(e));
        } finally {
            closeSQLconnections(null, null, null, connection);
        }

    }

    /**
     * Any failure is rethrown wrapped in a new Exception with the original as its cause.
     */
    public static CVTableModel cvtModel(SelectQuery query) throws Exception {
        try {
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);

            CVTableModel model = (CVTableModel) viewData.getModel();
            return model;
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Null-tolerant AND: if one side is null the other is returned unchanged, and if both are null
     * the result is null.
     */
    public static Criteria combineCriteria(Criteria criteria1, Criteria criteria2) {
        Criteria criteria;
        if (criteria1 == null || criteria2 == null) {
            criteria = ((criteria1 == null) ? criteria2 : criteria1);
        } else {
            criteria = criteria1;
            criteria = criteria.and(criteria2);
        }
        return criteria;
    }
    
    /**
     * Same null handling as combineCriteria, but joins the two with OR.
     */
    public static Criteria combineCriteriaByOR(Criteria criteria1,Criteria criteria2)
	{
	 Criteria criteria;
	 if(criteria1==null || criteria2==null)
		{
		 criteria = ((criteria1==null)? criteria2: criteria1);
	}
	 else
	{
	 criteria = criteria1;
	 criteria = criteria.or(criteria2);
	
	}
	 return criteria;
	}
    
    /**
     * Overwrites the range of the query passed in, so the caller's query object is changed. Counts
     * rows by loading them into a CVTableModel, and returns -1 if that fails.
     */
    public static int countofQuery(SelectQuery query) 
	{
		int count=-1;
		CVTableModel model;
		try {
				query.setRange(new Range(1, -1));
				model = cvtModel(query);
				count = model.getRowCount();
		} catch(Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				LogWriter.EXCEPTION.info("QUERY - "+query);
		}
		return count;
    }
    
    public static Boolean isTableEmpty(String tableName, SortColumn sortColumn) 
	{
    	Boolean isTableEmpty = false;
    	try {
	    	SelectQuery query =new SelectQueryImpl(Table.getTable(tableName));
	    	query.addSortColumn(sortColumn);
	    	query.addSelectColumn(Column.getColumn(tableName, "*"));
	    	// A count of 0 means empty, but so does a failed count of -1. Only an exception while
	    	// building the query returns false.
	    	isTableEmpty = (countofQuery(query)<1);
    	} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    	}
		return isTableEmpty;
    }
    
        
    /**
     * Each close sits in its own try, so a failure closing one resource does not skip the later
     * ones. The order is data set, result set, statement, connection, and null arguments are
     * skipped.
     */
    private static void closeSQLconnections(DataSet dataSet, ResultSet resultSet, Statement statement, Connection connection) {
        try {
            if (dataSet != null) {
                dataSet.close();
            }
        } catch (SQLException e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public static void closeDataSetAndConnection(DataSet dataSet, Connection connection, Statement statment) {
        closeSQLconnections(dataSet, null, statment, connection);
    }
    
    public static void closeDataSetAndConnection(ResultSet resultSet, Connection connection, Statement statment) {
        closeSQLconnections(null, resultSet, statment, connection);
    }

    public static void closeStmtAndConnection(Statement statement, Connection connection) {
        closeSQLconnections(null, null, statement, connection);
    }

    public static void closeDataSetAndConnection(DataSet dataSet, Connection connection) {
        closeSQLconnections(dataSet, null, null, connection);
    }
    
    /**
     * Deletes every row matching criteria in one DataAccess call. Returns true on success, or
     * false after logging the exception.
     */
    public static boolean deleteExistingRows(String tableName, Criteria criteria, boolean... flag) {
		try {
			DataAccess.delete(tableName, criteria);
			return true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
	}
    /**
 	* Closes connection only if not null.
 	* @param connection
 	*/
 	public static void closeConnection(final Connection connection) {
 		// Passes a null data set, which closeSQLconnections skips.
 		DBUtil.closeDataSetAndConnection(null, connection);
 	}
}
