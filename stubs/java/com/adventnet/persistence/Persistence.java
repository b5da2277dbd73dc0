// Stand-in for the host's persistence API: what SyMUtil.getPersistence()/getPersistenceLite() return;
// PersistenceImpl runs it on H2.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public interface Persistence {
    /** All rows of the table that match; a null criteria matches every row. */
    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    /** Rows of every table whose columns the query selects, one Row per primary key. */
    DataObject get(SelectQuery query) throws DataAccessException;

    /** Writes the DataObject's pending inserts, updates and deletes (as update does) and returns it. */
    DataObject add(DataObject dataObject) throws DataAccessException;

    DataObject update(DataObject dataObject) throws DataAccessException;

    int update(UpdateQuery query) throws DataAccessException;

    int delete(DeleteQuery query) throws DataAccessException;

    /** Deletes the rows matching the criteria from the table its first column names. */
    int delete(Criteria criteria) throws DataAccessException;

    DataObject constructDataObject() throws DataAccessException;
}
