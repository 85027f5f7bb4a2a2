package com.adventnet.ds.query;

/**
 * Stand-in for the host's delete query (persistence stand-in).
 */
public interface DeleteQuery {
    void addJoin(Join join);

    void setCriteria(Criteria criteria);
}
