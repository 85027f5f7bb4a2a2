/*
 * Turns query objects into SQL text and runs each call on its own JDBC connection. getInstance
 * runs the setup scripts only when IDSFwState has no primary key. It then clears the key cache,
 * because that check stored an empty result for the table before the scripts created it. get
 * builds each selected table's column list and always adds that table's primary key. It reads
 * values by column position and splits each result row into one Row per table. update(DataObject)
 * runs its inserts and updates in one transaction, then empties both pending lists.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.tools.RunScript;

/**
 * Stand-in for the host's persistence service: hands each query to an H2 database over JDBC
 * (setting ids.db.url). On first use it runs sql/ids-authn.sql, then sql/host.sql. New row ids
 * come from one sequence that starts above the ids of the shipped rows.
 */
public class Persistence {
    private static Persistence instance = null;

    private final String url;
    private final Map<String, String> primaryKeys = new ConcurrentHashMap<>();
    private final Map<String, List<String>> tableColumns = new ConcurrentHashMap<>();

    private Persistence(String url) {
        this.url = url;
    }

    public static synchronized Persistence getInstance() {
        if (instance == null) {
            Persistence persistence = new Persistence(System.getProperty("ids.db.url", "jdbc:h2:mem:ids;DB_CLOSE_DELAY=-1"));
            try {
                if (persistence.getPrimaryKey("IDSFwState") == null) {
                    for (String script : new String[] {"/sql/ids-authn.sql", "/sql/host.sql"}) {
                        persistence.runScript(new InputStreamReader(Persistence.class.getResourceAsStream(script), StandardCharsets.UTF_8));
                    }
                    persistence.primaryKeys.clear();
                    persistence.execute("CREATE SEQUENCE IF NOT EXISTS IDS_ROW_ID START WITH 1000", List.of());
                }
            } catch (Exception e) {
                throw new IllegalStateException("Persistence setup failed", e);
            }
            instance = persistence;
        }
        return instance;
    }

    /** Runs the SQL statements that the reader holds, such as input data. */
    public void runScript(Reader reader) throws Exception {
        try (Connection connection = connect(); Reader script = reader) {
            RunScript.execute(connection, script);
        }
    }

    public DataObject get(String tableName, Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.setCriteria(criteria);
        return get(query);
    }

    public DataObject get(SelectQuery query) throws Exception {
        SelectQueryImpl select = (SelectQueryImpl) query;
        List<Column> selectColumns = select.getSelectColumns().isEmpty() ? List.of(Column.getColumn(select.getTableName(), "*")) : select.getSelectColumns();
        Map<String, List<String>> columnsByTable = new LinkedHashMap<>();
        for (Column column : selectColumns) {
            List<String> names = columnsByTable.computeIfAbsent(column.getTableName().toUpperCase(), table -> new ArrayList<>());
            List<String> wanted = "*".equals(column.getColumnName()) ? getColumns(column.getTableName()) : List.of(column.getColumnName().toUpperCase());
            wanted.stream().filter(name -> !names.contains(name)).forEach(names::add);
        }
        List<String> selected = new ArrayList<>();
        columnsByTable.forEach((table, names) -> {
            String primaryKey = getPrimaryKey(table);
            if (primaryKey != null && !names.contains(primaryKey)) {
                names.add(primaryKey);
            }
            names.forEach(name -> selected.add(table + "." + name));
        });
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", selected)).append(" FROM ").append(select.getTableName());
        List<Object> values = appendJoinsAndCriteria(sql, select.getJoins(), select.getCriteria());

        DataObject dataObject = new WritableDataObject();
        Set<String> seenRows = new HashSet<>();
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql.toString(), values);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                int index = 1;
                for (Map.Entry<String, List<String>> entry : columnsByTable.entrySet()) {
                    Map<String, Object> rowValues = new LinkedHashMap<>();
                    for (String name : entry.getValue()) {
                        rowValues.put(name, resultSet.getObject(index++));
                    }
                    // The all-null rows of a left join are left out, and a row met again is kept once.
                    boolean allNull = rowValues.values().stream().allMatch(value -> value == null);
                    String primaryKey = getPrimaryKey(entry.getKey());
                    // A row counts as met again when its table and primary key value match, or,
                    // for a table without a key, when its whole value map matches.
                    if (!allNull && seenRows.add(entry.getKey() + ":" + (primaryKey != null ? rowValues.get(primaryKey) : rowValues))) {
                        dataObject.putRow(new Row(entry.getKey(), rowValues));
                    }
                }
            }
        }
        return dataObject;
    }

    public void add(DataObject dataObject) throws Exception {
        update(dataObject);
    }

    /** Inserts the rows given to addRow and writes back by key the rows given to updateRow. */
    public void update(DataObject dataObject) throws Exception {
        try (Connection connection = connect()) {
            connection.setAutoCommit(false);
            for (Row row : dataObject.getAddedRows()) {
                Map<String, Object> rowValues = row.getValues();
                String sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", rowValues.keySet()) + ") VALUES ("
                    + String.join(", ", rowValues.keySet().stream().map(name -> "?").toList()) + ")";
                executeWith(connection, sql, new ArrayList<>(rowValues.values()));
            }
            for (Row row : dataObject.getUpdatedRows()) {
                String primaryKey = getPrimaryKey(row.getTableName());
                List<String> assignments = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                row.getValues().forEach((name, value) -> {
                    if (!name.equals(primaryKey)) {
                        assignments.add(name + " = ?");
                        values.add(value);
                    }
                });
                values.add(row.get(primaryKey));
                executeWith(connection, "UPDATE " + row.getTableName() + " SET " + String.join(", ", assignments) + " WHERE " + primaryKey + " = ?", values);
            }
            connection.commit();
            dataObject.getAddedRows().clear();
            dataObject.getUpdatedRows().clear();
        }
    }

    public int update(UpdateQuery query) throws Exception {
        UpdateQueryImpl update = (UpdateQueryImpl) query;
        List<String> assignments = new ArrayList<>();
        update.getUpdateColumns().keySet().forEach(name -> assignments.add(name + " = ?"));
        StringBuilder sql = new StringBuilder("UPDATE ").append(update.getTableName()).append(" SET ").append(String.join(", ", assignments));
        List<Object> values = new ArrayList<>(update.getUpdateColumns().values());
        values.addAll(appendJoinsAndCriteria(sql, List.of(), update.getCriteria()));
        return execute(sql.toString(), values);
    }

    /** Returns the number of rows removed; with joins, the base table's rows that the join selects. */
    public int delete(DeleteQuery query) throws Exception {
        DeleteQueryImpl delete = (DeleteQueryImpl) query;
        String table = delete.getTableName();
        if (delete.getJoins().isEmpty()) {
            StringBuilder sql = new StringBuilder("DELETE FROM ").append(table);
            List<Object> values = appendJoinsAndCriteria(sql, List.of(), delete.getCriteria());
            return execute(sql.toString(), values);
        }
        String primaryKey = getPrimaryKey(table);
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(table).append(" WHERE ").append(primaryKey)
            .append(" IN (SELECT ").append(table).append('.').append(primaryKey).append(" FROM ").append(table);
        List<Object> values = appendJoinsAndCriteria(sql, delete.getJoins(), delete.getCriteria());
        return execute(sql.append(')').toString(), values);
    }

    public long nextId() {
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement("SELECT NEXT VALUE FOR IDS_ROW_ID");
             ResultSet resultSet = statement.executeQuery()) {
            resultSet.next();
            return resultSet.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The primary key column of the table, or null for a table that is not there. */
    public String getPrimaryKey(String tableName) {
        String primaryKey = primaryKeys.computeIfAbsent(tableName.toUpperCase(), table -> {
            try (Connection connection = connect(); ResultSet keys = connection.getMetaData().getPrimaryKeys(null, "PUBLIC", table)) {
                // An empty string stands for a missing key in the cache, since ConcurrentHashMap
                // cannot hold null and a null result would not be cached.
                return keys.next() ? keys.getString("COLUMN_NAME") : "";
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
        return primaryKey.isEmpty() ? null : primaryKey;
    }

    private List<String> getColumns(String tableName) {
        return tableColumns.computeIfAbsent(tableName.toUpperCase(), table -> {
            List<String> names = new ArrayList<>();
            try (Connection connection = connect()) {
                DatabaseMetaData metaData = connection.getMetaData();
                try (ResultSet columns = metaData.getColumns(null, "PUBLIC", table, null)) {
                    while (columns.next()) {
                        names.add(columns.getString("COLUMN_NAME"));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            return names;
        });
    }

    private static List<Object> appendJoinsAndCriteria(StringBuilder sql, List<Join> joins, Criteria criteria) {
        joins.forEach(join -> sql.append(join.getSql()));
        if (criteria == null) {
            return List.of();
        }
        sql.append(" WHERE ").append(criteria.getSql());
        return criteria.getValues();
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(url, "sa", "");
    }

    private PreparedStatement prepare(Connection connection, String sql, List<Object> values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            statement.setObject(i + 1, values.get(i));
        }
        return statement;
    }

    private int executeWith(Connection connection, String sql, List<Object> values) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, values)) {
            return statement.executeUpdate();
        }
    }

    private int execute(String sql, List<Object> values) throws SQLException {
        try (Connection connection = connect()) {
            return executeWith(connection, sql, values);
        }
    }
}
