/*
 * Runs SQL on a connection from RelationalAPI and builds UPDATE statements that copy columns from
 * a temporary table into a target table. dumpData runs an update statement and dumpPostgresData
 * streams text through PostgreSQL COPY; both log the query, report failure as false instead of
 * throwing, and close the connection in finally. getUpdateQuery reads the temporary table's column
 * types from metadata to decide, per column, when a staged value overwrites the target's.
 */
package com.zoho.za.ueba.common.api.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.zoho.cp.LogicalConnection;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;

import java.io.Reader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public  abstract class  AbstractBaseQueryGenerator  implements QueryGenerator {

  @Override
  public Boolean dumpData(String query) {
    RelationalAPI relApi = RelationalAPI.getInstance();
    Connection conn = null;
    Statement stmt = null;
    try {
      conn = relApi.getConnection();
      stmt = conn.createStatement();
      int recordCount = stmt.executeUpdate(query);
      LogWriter.ADSYNC.info("BaseQueryGen.dumpData " +query + " >> " + recordCount);
      return true;
    }
    catch(Exception e) {
      LogWriter.ADSYNC.info("BaseQueryGen.dumpData " + query);
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
      return false;
    }
    finally {
      DBUtil.closeStmtAndConnection(stmt, conn);
    }
  }
  Boolean dumpPostgresData(String query, Reader input) {
    RelationalAPI relApi = RelationalAPI.getInstance();
    Connection conn = null;
    try {
      conn = relApi.getConnection();
      // CopyManager needs the driver's own connection, so the pooled LogicalConnection is
      // unwrapped; a failed cast is caught like any other error and gives false.
      BaseConnection pgcon =  (BaseConnection)((LogicalConnection)conn).getPhysicalConnection();
      CopyManager mgr = new CopyManager(pgcon);
      // The query must be a COPY ... FROM STDIN statement; the reader's text is sent as its data
      // and the returned count is the rows copied.
      long recordCount = mgr.copyIn(query, input);
      LogWriter.ADSYNC.info("BaseQueryGen.dumpPostgresData " + query + " >> " + recordCount);
      return true;
    }
    catch(Exception e) {
      LogWriter.ADSYNC.info("BaseQueryGen.dumpPostgresData " + query);
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
      return false;
    }
    finally {
      DBUtil.closeStmtAndConnection(null, conn);
    }
  }
  @Override
  public String getUpdateQuery(String targetTableName,String tempTableName, List<String> columns, String criteriaField, String objectClass) {
    try {
      TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tempTableName);
      StringBuilder stringbuild = new StringBuilder();
      stringbuild.append("UPDATE ").append(targetTableName).append(" SET ");
      for(String column : columns) {
        // This is a substring test on the criteria text, so any column whose name appears there,
        // such as ID in T.ID=S.ID, is left out of SET.
        if(!criteriaField.contains(column)) {
          ColumnDefinition colDef = tableDef.getColumnDefinitionByName(column);
          String dataType = colDef.getDataType();
          stringbuild.append(getDBSpecificColumnName(column)).append("=");
          stringbuild.append("CASE WHEN ");
          // Integers overwrite only when the temporary value is 0 or more; booleans and doubles
          // when not null; every other type when neither null nor '-'; otherwise the target keeps
          // its value.
          if(dataType.equalsIgnoreCase("BIGINT") || dataType.equalsIgnoreCase("INTEGER")) {
            stringbuild.append(tempTableName).append(".").append(getDBSpecificColumnName(column))
                    .append(">=0 THEN ");
          }
          else if(dataType.equalsIgnoreCase("BOOLEAN") || dataType.equalsIgnoreCase("DOUBLE")) {
            stringbuild.append(tempTableName).append(".").append(getDBSpecificColumnName(column)).append(" IS NOT NULL THEN ");
          }
          else{
            stringbuild.append("((").append(tempTableName).append(".").append(getDBSpecificColumnName(column))
                    .append(" IS NOT NULL) AND (").append(tempTableName).append(".").append(getDBSpecificColumnName(column))
                    .append(" NOT LIKE '-')) THEN ");
          }
          stringbuild.append(tempTableName).append(".");
          stringbuild.append(getDBSpecificColumnName(column)).append(" ELSE ");
          stringbuild.append(targetTableName).append(".");
          stringbuild.append(getDBSpecificColumnName(column)).append(" END,");
        }
      }
      // Turns the trailing comma into a space; when every column was skipped there is no comma,
      // lastIndexOf gives -1, replace throws and the method logs and returns null.
      stringbuild.replace(stringbuild.lastIndexOf(","), stringbuild.length(), " ");
      stringbuild.append(" FROM ").append(tempTableName);
      stringbuild.append(" WHERE ");
      stringbuild.append(criteriaField);
      // Example: target T, temp S, columns [ID, CNT] with CNT an INTEGER, criteria T.ID=S.ID and
      // objectClass user give UPDATE T SET CNT=CASE WHEN S.CNT>=0 THEN S.CNT ELSE T.CNT END  FROM
      // S WHERE T.ID=S.ID AND S.OBJECT_CLASS = 'user'.
      if(objectClass != null) {
        // Single quotes are doubled for the SQL literal, so a'b becomes 'a''b'.
        stringbuild.append(" AND ").append(tempTableName).append(".OBJECT_CLASS = '").append(objectClass.replace("'", "''")).append("'");
      }
      return stringbuild.toString();
    }
    catch(Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return null;
  }

  /**
   * Every column name in getUpdateQuery passes through here; it is returned unchanged, and as a
   * non-final method it can be overridden per database.
   */
  @Override
  public String getDBSpecificColumnName(String columnName) {
    return columnName;
  }

}
