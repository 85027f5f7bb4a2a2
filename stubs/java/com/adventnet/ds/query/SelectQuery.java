package com.adventnet.ds.query;

/**
 * Stand-in for the host's select query (persistence stand-in).
 */
public interface SelectQuery {
    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    void addSelectColumn(Column column);
}
