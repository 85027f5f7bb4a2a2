package com.adventnet.ds.query;

/**
 * Stand-in for the host's query comparators (persistence stand-in). EQUAL is 0, since callers
 * also pass a literal 0.
 */
public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int LESS_THAN = 2;
}
