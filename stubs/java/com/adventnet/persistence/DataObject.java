/*
 * Keeps rows per upper-cased table name in insertion order and records which rows
 * Persistence.update must insert or write back; an added row is never also queued as updated.
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's data object (persistence stand-in): rows grouped table by table, and the
 * rows to add or update when it is handed back to Persistence.
 */
public class DataObject {
    private final Map<String, List<Row>> rows = new LinkedHashMap<>();
    private final List<Row> addedRows = new ArrayList<>();
    private final List<Row> updatedRows = new ArrayList<>();

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public int size(String tableName) {
        return rows.getOrDefault(tableName.toUpperCase(), Collections.emptyList()).size();
    }

    public Row getFirstRow(String tableName) {
        List<Row> tableRows = rows.get(tableName.toUpperCase());
        return tableRows == null ? null : tableRows.get(0);
    }

    public Iterator<Row> getRows(String tableName) {
        return rows.getOrDefault(tableName.toUpperCase(), Collections.emptyList()).iterator();
    }

    public void addRow(Row row) {
        putRow(row);
        addedRows.add(row);
    }

    public void updateRow(Row row) {
        if (!addedRows.contains(row) && !updatedRows.contains(row)) {
            updatedRows.add(row);
        }
    }

    void putRow(Row row) {
        rows.computeIfAbsent(row.getTableName().toUpperCase(), table -> new ArrayList<>()).add(row);
    }

    List<Row> getAddedRows() {
        return addedRows;
    }

    List<Row> getUpdatedRows() {
        return updatedRows;
    }
}
