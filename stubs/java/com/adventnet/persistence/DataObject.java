// Stand-in for the host's persistence API: rows of one or more tables, with the changes to write back.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

public interface DataObject {
    boolean isEmpty();

    /** The first row of the table, or null. */
    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    /** The first row of the table; DataAccessException when there is none. */
    Row getFirstRow(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    /** The number of rows of the table, -1 when the DataObject has none. */
    int size(String tableName) throws DataAccessException;

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    void merge(DataObject dataObject) throws DataAccessException;
}
