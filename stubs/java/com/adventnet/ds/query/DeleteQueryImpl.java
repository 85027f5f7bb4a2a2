package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's delete query (persistence stand-in): with joins, it removes the base
 * table's rows that the join selects.
 */
public class DeleteQueryImpl implements DeleteQuery {
    private final String tableName;
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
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
}
