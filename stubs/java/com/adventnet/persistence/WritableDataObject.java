// Stand-in for the host's persistence API: the DataObject. It keeps rows in the order they came and
// the rows deleted from it; Persistence.add/update write new rows, changed rows and deletions.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

public class WritableDataObject implements DataObject {
    final List<Row> rows = new ArrayList<>();
    final List<Row> deleted = new ArrayList<>();

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Row getRow(String tableName) {
        return rows.stream().filter(row -> row.tableName.equalsIgnoreCase(tableName)).findFirst().orElse(null);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> matching = select(tableName, criteria);
        return matching.isEmpty() ? null : matching.get(0);
    }

    @Override
    public Row getFirstRow(String tableName) throws DataAccessException {
        Row row = getRow(tableName);
        if (row == null) {
            throw new DataAccessException("no row of table " + tableName + " in this DataObject");
        }
        return row;
    }

    @Override
    public Iterator<Row> getRows(String tableName) throws DataAccessException {
        return select(tableName, null).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException {
        return select(tableName, criteria).iterator();
    }

    @Override
    public int size(String tableName) throws DataAccessException {
        int size = select(tableName, null).size();
        return size == 0 ? -1 : size;
    }

    @Override
    public void addRow(Row row) {
        rows.add(row);
    }

    /** A row not held here (matched by identity or primary key) is kept as a change to an existing database row. */
    @Override
    public void updateRow(Row row) {
        int index = indexOf(row);
        if (index >= 0) {
            replace(index, row);
        } else {
            if (row.original == null) {
                row.original = new HashMap<>();
            }
            rows.add(row);
        }
    }

    @Override
    public void deleteRow(Row row) {
        int index = indexOf(row);
        Row removed = index >= 0 ? rows.remove(index) : row;
        if (index < 0 || removed.original != null) {
            deleted.add(removed);
        }
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Row row : select(tableName, criteria)) {
            deleteRow(row);
        }
    }

    /** Adds the other DataObject's rows (replacing rows with the same primary key) and its deletions. */
    @Override
    public void merge(DataObject dataObject) {
        WritableDataObject other = (WritableDataObject) dataObject;
        for (Row row : other.rows) {
            int index = indexOf(row);
            if (index >= 0) {
                replace(index, row);
            } else {
                rows.add(row);
            }
        }
        deleted.addAll(other.deleted);
    }

    /** Table names as first spelled, in the order their rows came. */
    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        for (Row row : rows) {
            if (names.stream().noneMatch(row.tableName::equalsIgnoreCase)) {
                names.add(row.tableName);
            }
        }
        return names;
    }

    private List<Row> select(String tableName, Criteria criteria) throws DataAccessException {
        Predicate<Function<String, Object>> matcher;
        try {
            matcher = criteria == null ? row -> true : Sql.matcher(criteria, tableName);
        } catch (IllegalArgumentException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        List<Row> result = new ArrayList<>();
        for (Row row : rows) {
            if (row.tableName.equalsIgnoreCase(tableName) && matcher.test(row::get)) {
                result.add(row);
            }
        }
        return result;
    }

    private int indexOf(Row row) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == row) {
                return i;
            }
        }
        List<Object> key = row.key();
        for (int i = 0; key != null && i < rows.size(); i++) {
            if (rows.get(i).tableName.equalsIgnoreCase(row.tableName) && Objects.equals(rows.get(i).key(), key)) {
                return i;
            }
        }
        return -1;
    }

    private void replace(int index, Row row) {
        Row held = rows.set(index, row);
        if (row.original == null) {
            row.original = held.original;
        }
    }
}
