// Stand-in for the host's query API: CASE WHEN criteria THEN value ... ELSE value END, selected under its alias.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Column {
    final List<Criteria> conditions = new ArrayList<>();
    /** Constants (bound as parameters) or Columns. */
    final List<Object> results = new ArrayList<>();
    Object elseValue;

    public CaseExpression(String alias) {
        super(null, null, alias);
    }

    public void addWhen(Criteria condition, Object value) {
        conditions.add(condition);
        results.add(value);
    }

    public void elseVal(Object value) {
        this.elseValue = value;
    }
}
