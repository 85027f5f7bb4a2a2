package com.adventnet.ds.query;

/**
 * Stand-in for the host's query column (persistence stand-in): a table and a column name, "*"
 * meaning every column of the table.
 */
public class Column {
    private final String tableName;
    private final String columnName;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String toString() {
        return tableName + "." + columnName;
    }
}
