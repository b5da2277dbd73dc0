// Stand-in for the host's persistence: the Persistence behind SyMUtil.getPersistence()/getPersistenceLite(),
// run on H2 over JDBC. init(url) opens the database, runScript(sql) runs DDL, getConnection() lends a
// pooled connection (close it). Table metadata (columns, primary key, generated key, defaults, foreign keys) is read
// from the database and cached until the next runScript.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Sql;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.util.ScriptReader;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceImpl implements Persistence {
    private static final Logger LOGGER = Logger.getLogger(PersistenceImpl.class.getName());
    private static volatile PersistenceImpl instance;

    private final JdbcConnectionPool pool;
    private final Map<String, TableMeta> metaCache = new ConcurrentHashMap<>();

    /** What the stand-in knows of a table: column types (JDBC type names), key, generated column, defaults, depth. */
    static final class TableMeta {
        final Map<String, String> types = new LinkedHashMap<>();
        final List<String> pk = new ArrayList<>();
        final Map<String, Object> defaults = new HashMap<>();
        String generated;
        long lastKey;
        /** Foreign-key steps (self references left out) down from a table that references none: parents are lower. */
        int depth;
    }

    private PersistenceImpl(String jdbcUrl) {
        pool = JdbcConnectionPool.create(jdbcUrl, "sa", "");
        pool.setMaxConnections(64);
    }

    /** Opens the database, e.g. jdbc:h2:mem:edr;DB_CLOSE_DELAY=-1 or jdbc:h2:file:/path/edr; a second call switches to the new URL. */
    public static synchronized void init(String jdbcUrl) {
        if (instance != null) {
            instance.pool.dispose();
        }
        instance = new PersistenceImpl(jdbcUrl);
    }

    public static PersistenceImpl getInstance() {
        PersistenceImpl persistence = instance;
        if (persistence == null) {
            throw new IllegalStateException("PersistenceImpl.init(jdbcUrl) has not been called");
        }
        return persistence;
    }

    static PersistenceImpl current() {
        return instance;
    }

    public Connection getConnection() throws SQLException {
        return pool.getConnection();
    }

    /** Runs the statements of a SQL script, separated by ';'. */
    public void runScript(String sql) throws SQLException {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            ScriptReader reader = new ScriptReader(new StringReader(sql));
            for (String command = reader.readStatement(); command != null; command = reader.readStatement()) {
                if (!command.isBlank()) {
                    statement.execute(command);
                }
            }
        } finally {
            metaCache.clear();
        }
    }

    /** The JDBC type name (INTEGER, BIGINT, VARCHAR ...) of a table column, or null when unknown. */
    public static String columnType(String table, String column) {
        PersistenceImpl persistence = instance;
        TableMeta meta = persistence == null ? null : persistence.meta(table);
        return meta == null ? null : meta.types.get(column.toUpperCase(Locale.ROOT));
    }

    @Override
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    @Override
    public DataObject get(SelectQuery query) throws DataAccessException {
        record Part(String table, TableMeta meta, List<String> columns, int offset, Set<List<Object>> seen) {
        }
        List<Part> parts = new ArrayList<>();
        List<Column> select = new ArrayList<>();
        for (Map.Entry<Table, Set<String>> entry : Sql.selectedColumns(query).entrySet()) {
            String table = entry.getKey().getTableName();
            TableMeta meta = meta(table);
            Set<String> columns = new LinkedHashSet<>(meta == null ? List.of() : meta.pk);
            for (String column : entry.getValue()) {
                if (!column.equals("*")) {
                    columns.add(column);
                } else if (meta != null) {
                    columns.addAll(meta.types.keySet());
                } else {
                    throw new DataAccessException("no table " + table);
                }
            }
            parts.add(new Part(table, meta, new ArrayList<>(columns), select.size(), new HashSet<>()));
            columns.forEach(column -> select.add(new Column(table, column)));
        }
        WritableDataObject dataObject = new WritableDataObject();
        Sql sql = select(query, select);
        try (Connection connection = getConnection(); PreparedStatement statement = sql.prepare(connection);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                for (Part part : parts) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 0; i < part.columns().size(); i++) {
                        values.put(part.columns().get(i), Sql.read(resultSet, part.offset() + i + 1));
                    }
                    List<String> keyColumns = part.meta() == null || part.meta().pk.isEmpty() ? part.columns() : part.meta().pk;
                    List<Object> key = new ArrayList<>();
                    keyColumns.forEach(column -> key.add(values.get(column)));
                    if (key.stream().anyMatch(value -> value != null) && part.seen().add(key)) {
                        dataObject.rows.add(new Row(part.table(), part.meta(), values));
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("query failed: " + sql.text(), e);
        }
        return dataObject;
    }

    @Override
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    /**
     * Deletes (child tables first), then inserts new rows (parent tables first, in the order they were added within a
     * table), then updates changed columns; one transaction.
     */
    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException {
        WritableDataObject writable = (WritableDataObject) dataObject;
        try (Connection connection = getConnection()) {
            connection.setAutoCommit(false);
            try {
                Comparator<Row> parentsFirst = Comparator.comparingInt(row -> depth(row.tableName));
                for (Row row : writable.deleted.stream().sorted(parentsFirst.reversed()).toList()) {
                    List<Object> params = new ArrayList<>();
                    String where = keyCondition(row, params);
                    execute(connection, "DELETE FROM " + Sql.quote(row.tableName) + where, params);
                }
                for (Row row : writable.rows.stream().filter(row -> row.original == null).sorted(parentsFirst).toList()) {
                    insert(connection, row);
                }
                for (Row row : writable.rows) {
                    if (row.original != null) {
                        updateChanged(connection, row);
                    }
                }
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new DataAccessException("write failed: " + e.getMessage(), e);
        }
        for (Row row : writable.rows) {
            row.original = new HashMap<>(row.values);
            row.assigned.clear();
        }
        writable.deleted.clear();
        return dataObject;
    }

    @Override
    public int update(UpdateQuery query) throws DataAccessException {
        return executeUpdate(Sql.update(query));
    }

    @Override
    public int delete(DeleteQuery query) throws DataAccessException {
        return executeUpdate(Sql.delete(query));
    }

    @Override
    public int delete(Criteria criteria) throws DataAccessException {
        return executeUpdate(Sql.delete(criteria));
    }

    @Override
    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** Gives a row of a table with a database-generated key the next key value, unless it has one. */
    void generateKey(Row row) {
        TableMeta meta = meta(row.tableName);
        if (meta == null || meta.generated == null || row.values.get(meta.generated) != null) {
            return;
        }
        long next;
        synchronized (meta) {
            String sql = "SELECT MAX(" + Sql.quote(meta.generated) + ") FROM " + Sql.quote(row.tableName);
            try (Connection connection = getConnection(); Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery(sql)) {
                resultSet.next();
                meta.lastKey = Math.max(meta.lastKey, resultSet.getLong(1)) + 1;
                next = meta.lastKey;
                // the database's own key generator (plain SQL inserts) goes on after this key
                try (PreparedStatement restart = connection.prepareStatement("ALTER TABLE " + Sql.quote(row.tableName) + " ALTER COLUMN " + Sql.quote(meta.generated) + " RESTART WITH ?")) {
                    restart.setLong(1, next + 1);
                    restart.execute();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(sql, e);
            }
        }
        row.values.put(meta.generated, coerce(meta.types.get(meta.generated), next));
    }

    /** The table's metadata, or null when there is no such table. */
    TableMeta meta(String table) {
        String name = table.toUpperCase(Locale.ROOT);
        TableMeta meta = metaCache.get(name);
        if (meta == null && (meta = loadMeta(name)) != null) {
            TableMeta earlier = metaCache.putIfAbsent(name, meta);
            meta = earlier != null ? earlier : meta;
        }
        return meta;
    }

    private int depth(String table) {
        TableMeta meta = meta(table);
        return meta == null ? 0 : meta.depth;
    }

    /** A value converted to the Java type the column holds (Integer, Long, Double, Boolean, String). */
    static Object coerce(String type, Object value) {
        if (type == null || value == null) {
            return value;
        }
        switch (type) {
            case "INTEGER":
                return value instanceof Number ? (Object) ((Number) value).intValue() : value;
            case "BIGINT":
                return value instanceof Number ? (Object) ((Number) value).longValue() : value;
            case "DOUBLE":
            case "FLOAT":
                return value instanceof Number ? (Object) ((Number) value).doubleValue() : value;
            case "BOOLEAN":
                return value instanceof String ? (Object) Boolean.valueOf((String) value) : value;
            case "VARCHAR":
            case "CHAR":
            case "CLOB":
                return value.toString();
            default:
                return value;
        }
    }

    private TableMeta loadMeta(String table) {
        try (Connection connection = getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String schema = connection.getSchema();
            TableMeta meta = new TableMeta();
            Map<String, String> defaults = new LinkedHashMap<>();
            try (ResultSet columns = metaData.getColumns(null, schema, table, null)) {
                while (columns.next()) {
                    if (!table.equals(columns.getString("TABLE_NAME"))) {
                        continue;
                    }
                    String column = columns.getString("COLUMN_NAME");
                    meta.types.put(column, typeName(columns.getInt("DATA_TYPE")));
                    if ("YES".equals(columns.getString("IS_AUTOINCREMENT"))) {
                        meta.generated = column;
                    } else if (columns.getString("COLUMN_DEF") != null) {
                        defaults.put(column, columns.getString("COLUMN_DEF"));
                    }
                }
            }
            if (meta.types.isEmpty()) {
                return null;
            }
            Map<Short, String> key = new TreeMap<>();
            try (ResultSet primaryKey = metaData.getPrimaryKeys(null, schema, table)) {
                while (primaryKey.next()) {
                    key.put(primaryKey.getShort("KEY_SEQ"), primaryKey.getString("COLUMN_NAME"));
                }
            }
            meta.pk.addAll(key.values());
            try (ResultSet foreignKeys = metaData.getImportedKeys(null, schema, table)) {
                while (foreignKeys.next()) {
                    String parent = foreignKeys.getString("PKTABLE_NAME");
                    if (!table.equals(parent)) {
                        meta.depth = Math.max(meta.depth, depth(parent) + 1);
                    }
                }
            }
            if (!defaults.isEmpty()) {
                // The defaults are expressions from the table's own DDL, evaluated once.
                try (Statement statement = connection.createStatement();
                     ResultSet values = statement.executeQuery("SELECT " + String.join(", ", defaults.values()))) {
                    values.next();
                    int index = 1;
                    for (String column : defaults.keySet()) {
                        meta.defaults.put(column, Sql.read(values, index++));
                    }
                } catch (SQLException e) {
                    LOGGER.log(Level.WARNING, "cannot evaluate the defaults of " + table, e);
                }
            }
            return meta;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read the metadata of " + table, e);
        }
    }

    private static String typeName(int sqlType) {
        try {
            return JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException e) {
            return "OTHER";
        }
    }

    private static Sql select(SelectQuery query, List<Column> columns) throws DataAccessException {
        try {
            return Sql.select(query, columns);
        } catch (RuntimeException e) {
            throw new DataAccessException("cannot build the query: " + e.getMessage(), e);
        }
    }

    private int executeUpdate(Sql sql) throws DataAccessException {
        try (Connection connection = getConnection(); PreparedStatement statement = sql.prepare(connection)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException("statement failed: " + sql.text(), e);
        }
    }

    private void insert(Connection connection, Row row) throws SQLException {
        List<String> columns = new ArrayList<>(row.values.keySet());
        List<String> names = new ArrayList<>();
        columns.forEach(column -> names.add(Sql.quote(column)));
        List<Object> params = new ArrayList<>();
        columns.forEach(column -> params.add(row.values.get(column)));
        execute(connection, "INSERT INTO " + Sql.quote(row.tableName) + " (" + String.join(", ", names) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", params);
    }

    /** Sets the columns whose value differs from the one read (or, for a row not read, the columns set). */
    private void updateChanged(Connection connection, Row row) throws SQLException {
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> entry : row.values.entrySet()) {
            String column = entry.getKey();
            boolean changed = row.original.containsKey(column) ? !Objects.equals(row.original.get(column), entry.getValue())
                    : row.assigned.contains(column);
            if (changed) {
                sets.add(Sql.quote(column) + " = ?");
                params.add(entry.getValue());
            }
        }
        if (!sets.isEmpty()) {
            String where = keyCondition(row, params);
            execute(connection, "UPDATE " + Sql.quote(row.tableName) + " SET " + String.join(", ", sets) + where, params);
        }
    }

    /** WHERE on the primary key as read (or as set), or on every value read when the table has no key. */
    private String keyCondition(Row row, List<Object> params) {
        Map<String, Object> known = row.original == null || row.original.isEmpty() ? row.values : row.original;
        List<String> columns = row.meta != null && !row.meta.pk.isEmpty() ? row.meta.pk : new ArrayList<>(known.keySet());
        List<String> terms = new ArrayList<>();
        for (String column : columns) {
            Object value = known.containsKey(column) ? known.get(column) : row.values.get(column);
            terms.add(Sql.quote(column) + (value == null ? " IS NULL" : " = ?"));
            if (value != null) {
                params.add(value);
            }
        }
        return " WHERE " + String.join(" AND ", terms);
    }

    private static void execute(Connection connection, String sql, List<Object> params) throws SQLException {
        LOGGER.fine(() -> sql + " " + params);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            statement.executeUpdate();
        }
    }
}
