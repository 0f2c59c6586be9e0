// Stand-in for the maker's persistence framework (ColumnDefinition): no registry serves it.
package com.adventnet.db.persistence.metadata;

/**
 * A column of the dictionary. Data types are the framework's names: BIGINT, INTEGER, DOUBLE, BOOLEAN,
 * CHAR/NCHAR (max length, -1 for unbounded text) and TIMESTAMP.
 */
public class ColumnDefinition {
    private String columnName;
    private String tableName;
    private String dataType;
    private int maxLength = -1;
    private boolean nullable = true;
    private String description;
    private Object defaultValue;
    private UniqueValueGeneration uniqueValueGeneration;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The default value, already converted to the column's Java type. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }
}
