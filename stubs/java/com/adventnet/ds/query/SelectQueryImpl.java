package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's select query (persistence stand-in): a base table, its joins, a
 * criteria and the columns to read.
 */
public class SelectQueryImpl implements SelectQuery {
    private final String tableName;
    private final List<Join> joins = new ArrayList<>();
    private final List<Column> selectColumns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.tableName = table.getTableName();
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public String getTableName() {
        return tableName;
    }

    public List<Join> getJoins() {
        return joins;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }
}
