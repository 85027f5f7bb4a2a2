/*
 * Builds criteria and queries and runs each through CommonUtil.getPersistence(). addRow gets the
 * new row's key from the id sequence when the Row is created, turns JSON null into SQL null and
 * stores the row at once.
 */
package com.calvodex.ads.fw.common.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import org.json.JSONObject;

/**
 * Stand-in for the host framework's database utility: shortcuts over the persistence stand-in.
 */
public class DBUtil {

    /** The first row of the table that the criteria selects, or null. */
    public static Row getRowFromTable(String tableName, Criteria criteria) throws Exception {
        return CommonUtil.getPersistence().get(tableName, criteria).getFirstRow(tableName);
    }

    public static Row getRowFromTable(String tableName, String columnName, Object value) throws Exception {
        return getRowFromTable(tableName, new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL));
    }

    public static Object getColumnValue(String tableName, String columnName, Criteria criteria) throws Exception {
        Row row = getRowFromTable(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    /** A query over table1 joined to table2 on column1 = column2; the caller adds the columns. */
    public static SelectQuery getJoinQuery(String table1, String table2, String column1, String column2, int joinType, Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table1));
        query.addJoin(new Join(table1, table2, new String[] {column1}, new String[] {column2}, joinType));
        query.setCriteria(criteria);
        return query;
    }

    public static Row addRow(String tableName, JSONObject rowData) throws Exception {
        Row row = new Row(tableName);
        for (String key : rowData.keySet()) {
            row.set(key, JSONObject.NULL.equals(rowData.get(key)) ? null : rowData.get(key));
        }
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        CommonUtil.getPersistence().add(dataObject);
        return row;
    }

    /** True when a row was removed. */
    public static boolean deleteRow(String tableName, Criteria criteria) throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
        deleteQuery.setCriteria(criteria);
        return CommonUtil.getPersistence().delete(deleteQuery) > 0;
    }
}
