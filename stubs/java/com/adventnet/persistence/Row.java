// Stand-in for the host's persistence API: one row of a table; column names match in any case.
// A new Row takes the table's column defaults and, when the database generates its key, the key value.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Row {
    final String tableName;
    final PersistenceImpl.TableMeta meta;
    /** Upper-case column name to value. */
    final Map<String, Object> values = new LinkedHashMap<>();
    /** Columns given through set(). */
    final Set<String> assigned = new HashSet<>();
    /** Values as last read or written; null while the row is not in the database. */
    Map<String, Object> original;

    public Row(String tableName) {
        this.tableName = tableName;
        PersistenceImpl persistence = PersistenceImpl.current();
        this.meta = persistence == null ? null : persistence.meta(tableName);
        if (meta != null) {
            values.putAll(meta.defaults);
            persistence.generateKey(this);
        }
    }

    Row(String tableName, PersistenceImpl.TableMeta meta, Map<String, Object> loaded) {
        this.tableName = tableName;
        this.meta = meta;
        values.putAll(loaded);
        original = new HashMap<>(loaded);
    }

    public Object get(String columnName) {
        return values.get(key(columnName));
    }

    public void set(String columnName, Object value) {
        String column = key(columnName);
        values.put(column, meta == null ? value : PersistenceImpl.coerce(meta.types.get(column), value));
        assigned.add(column);
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public Integer getInt(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value instanceof Boolean ? (Boolean) value
                : value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.valueOf(value.toString());
    }

    /** Upper-case names of the columns that have a value or were set. */
    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    /** The primary-key values (current ones), or null when the table has no key or a key value is missing. */
    List<Object> key() {
        if (meta == null || meta.pk.isEmpty()) {
            return null;
        }
        List<Object> key = new ArrayList<>();
        for (String column : meta.pk) {
            if (values.get(column) == null) {
                return null;
            }
            key.add(values.get(column));
        }
        return key;
    }

    private static String key(String columnName) {
        return columnName.toUpperCase(Locale.ROOT);
    }

    /** Rows are equal when they belong to the same table and hold the same values. */
    @Override
    public boolean equals(Object other) {
        return other instanceof Row && ((Row) other).tableName.equalsIgnoreCase(tableName) && ((Row) other).values.equals(values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName.toUpperCase(Locale.ROOT), values);
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
