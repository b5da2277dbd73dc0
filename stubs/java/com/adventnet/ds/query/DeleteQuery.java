// Stand-in for the host's query API: DELETE FROM table WHERE criteria, the criteria may use joined tables.
package com.adventnet.ds.query;

public interface DeleteQuery {
    void addJoin(Join join);

    void setCriteria(Criteria criteria);
}
