package com.adventnet.ds.query;

/**
 * Stand-in for the host's update query (persistence stand-in).
 */
public interface UpdateQuery {
    void setCriteria(Criteria criteria);

    void setUpdateColumn(String columnName, Object value);
}
