// Stand-in for the host's query API: a query that cannot be turned into SQL.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
    public QueryConstructionException(String message, Throwable cause) {
        super(message, cause);
    }
}
