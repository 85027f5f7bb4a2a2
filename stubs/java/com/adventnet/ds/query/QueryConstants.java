package com.adventnet.ds.query;

/**
 * Stand-in for the host's query comparators (persistence stand-in).
 */
public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int LESS_THAN = 2;
}
