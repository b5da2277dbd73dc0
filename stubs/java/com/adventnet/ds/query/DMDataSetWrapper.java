// Stand-in for the host's query API: runs a SelectQuery on H2 and holds the result rows in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.PersistenceImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DMDataSetWrapper {
    private final List<String> labels = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private int current = -1;

    private DMDataSetWrapper() {
    }

    public static DMDataSetWrapper executeQuery(SelectQuery query) throws QueryConstructionException, SQLException {
        Sql sql;
        try {
            sql = Sql.select(query, null);
        } catch (RuntimeException e) {
            throw new QueryConstructionException("cannot build the query", e);
        }
        DMDataSetWrapper dataSet = new DMDataSetWrapper();
        try (Connection connection = PersistenceImpl.getInstance().getConnection();
             PreparedStatement statement = sql.prepare(connection);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                dataSet.labels.add(metaData.getColumnLabel(i));
            }
            while (resultSet.next()) {
                Object[] row = new Object[dataSet.labels.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = Sql.read(resultSet, i + 1);
                }
                dataSet.rows.add(row);
            }
        }
        return dataSet;
    }

    public boolean next() {
        if (current + 1 >= rows.size()) {
            return false;
        }
        current++;
        return true;
    }

    /** The value of the current row under a column alias or name (any case). */
    public Object getValue(String columnName) {
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).equalsIgnoreCase(columnName)) {
                return rows.get(current)[i];
            }
        }
        throw new IllegalArgumentException("no column " + columnName + " in " + labels);
    }

    /** The value of the current row at a 1-based column index. */
    public Object getValue(int columnIndex) {
        return rows.get(current)[columnIndex - 1];
    }

    public int getSize() {
        return rows.size();
    }
}
