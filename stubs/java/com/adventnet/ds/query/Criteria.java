package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's query criteria (persistence stand-in): a SQL condition whose values go
 * to JDBC as parameters. Text compares ignoring case unless the caseSensitive form asks otherwise;
 * EQUAL on null means IS NULL.
 */
public class Criteria {
    private final String sql;
    private final List<Object> values;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, false);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.values = new ArrayList<>();
        if (value == null) {
            this.sql = column + (comparator == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
            return;
        }
        String operator = comparator == QueryConstants.EQUAL ? " = " : comparator == QueryConstants.NOT_EQUAL ? " <> " : " < ";
        boolean ignoreCase = (value instanceof String) && !caseSensitive;
        this.sql = ignoreCase ? "LOWER(" + column + ")" + operator + "LOWER(?)" : column + operator + "?";
        this.values.add(value);
    }

    private Criteria(String sql, List<Object> values) {
        this.sql = sql;
        this.values = values;
    }

    public Criteria and(Criteria criteria) {
        return combine("AND", criteria);
    }

    public Criteria or(Criteria criteria) {
        return combine("OR", criteria);
    }

    private Criteria combine(String operator, Criteria criteria) {
        List<Object> combined = new ArrayList<>(values);
        combined.addAll(criteria.values);
        return new Criteria("(" + sql + " " + operator + " " + criteria.sql + ")", combined);
    }

    public String getSql() {
        return sql;
    }

    public List<Object> getValues() {
        return values;
    }
}
