// Stand-in for the host's persistence API: static access to the same H2 persistence.
package com.adventnet.persistence;

import com.adventnet.ds.query.DeleteQuery;

public class DataAccess {
    private DataAccess() {
    }

    /** Gives a new row its database-generated key now (new Row(table) already does). */
    public static void generateValues(Row row) throws DataAccessException {
        PersistenceImpl.getInstance().generateKey(row);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return PersistenceImpl.getInstance().delete(query);
    }
}
