package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's persistence row (persistence stand-in). A new row takes its primary key
 * value from the id sequence at once; column names match ignoring case.
 */
public class Row {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
        String primaryKey = Persistence.getInstance().getPrimaryKey(tableName);
        if (primaryKey != null) {
            values.put(primaryKey, Persistence.getInstance().nextId());
        }
    }

    Row(String tableName, Map<String, Object> values) {
        this.tableName = tableName;
        this.values.putAll(values);
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase());
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(), value);
    }

    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    public String getTableName() {
        return tableName;
    }

    Map<String, Object> getValues() {
        return values;
    }

    public String toString() {
        return tableName + values;
    }
}
