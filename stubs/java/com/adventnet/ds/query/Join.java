/*
 * Builds the ON clause as SQL text when constructed; any type but LEFT_JOIN gives INNER JOIN.
 */
package com.adventnet.ds.query;

/**
 * Stand-in for the host's query join (persistence stand-in): joins referencedTable to baseTable on
 * pairs of columns.
 */
public class Join {
    public static final int INNER_JOIN = 1;
    public static final int LEFT_JOIN = 2;

    private final String sql;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        StringBuilder on = new StringBuilder();
        for (int i = 0; i < baseColumns.length; i++) {
            on.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(baseColumns[i])
                .append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
        }
        this.sql = (joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ") + referencedTable + " ON " + on;
    }

    public String getSql() {
        return sql;
    }
}
