// Stand-in for the host's query API: turns the query objects into H2 SQL, every value a JDBC parameter,
// and evaluates criteria on in-memory rows. Identifiers are quoted in upper case, which matches tables
// created with unquoted names; table and column names therefore match case-insensitively.
package com.adventnet.ds.query;

import com.adventnet.persistence.PersistenceImpl;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public final class Sql {
    private static final Logger LOGGER = Logger.getLogger(Sql.class.getName());

    private final StringBuilder text = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    private Sql() {
    }

    public String text() {
        return text.toString();
    }

    public static String quote(String identifier) {
        return '"' + identifier.toUpperCase(Locale.ROOT).replace("\"", "\"\"") + '"';
    }

    /** The query as built, or with {@code columns} in place of its select list. */
    public static Sql select(SelectQuery query, List<Column> columns) {
        SelectQueryImpl impl = (SelectQueryImpl) query;
        Sql sql = new Sql();
        sql.select(impl, columns == null ? impl.columns : columns);
        return sql;
    }

    public static Sql update(UpdateQuery query) {
        UpdateQueryImpl impl = (UpdateQueryImpl) query;
        Sql sql = new Sql();
        sql.text.append("UPDATE ").append(quote(impl.table)).append(" SET ");
        String separator = "";
        for (Map.Entry<String, Object> entry : impl.values.entrySet()) {
            sql.text.append(separator).append(quote(entry.getKey())).append(" = ?");
            sql.params.add(entry.getValue());
            separator = ", ";
        }
        sql.where(impl.criteria);
        return sql;
    }

    /** With joins, the rows to delete are those of the base table that the joined select finds. */
    public static Sql delete(DeleteQuery query) {
        DeleteQueryImpl impl = (DeleteQueryImpl) query;
        Sql sql = new Sql();
        sql.text.append("DELETE FROM ").append(quote(impl.table));
        if (impl.joins.isEmpty()) {
            sql.where(impl.criteria);
            return sql;
        }
        sql.text.append(" WHERE _ROWID_ IN (SELECT ").append(quote(impl.table)).append("._ROWID_ FROM ");
        sql.from(new Table(impl.table), impl.joins);
        sql.where(impl.criteria);
        sql.text.append(')');
        return sql;
    }

    /** DELETE from the table named by the criteria's first column. */
    public static Sql delete(Criteria criteria) {
        Criteria first = criteria;
        while (first.left != null) {
            first = first.left;
        }
        DeleteQueryImpl query = new DeleteQueryImpl(first.column.table);
        query.setCriteria(criteria);
        return delete(query);
    }

    /** Per real table of the query, the plain columns it selects ("*" for all); used to build DataObjects. */
    public static Map<Table, Set<String>> selectedColumns(SelectQuery query) {
        SelectQueryImpl impl = (SelectQueryImpl) query;
        Map<Table, Set<String>> result = new LinkedHashMap<>();
        for (Table table : impl.getTableList()) {
            for (Column column : impl.columns) {
                if (!(table instanceof DerivedTable) && !(column instanceof CaseExpression) && column.function == null
                        && table.name.equalsIgnoreCase(column.table)) {
                    result.computeIfAbsent(table, t -> new LinkedHashSet<>()).add(column.name.toUpperCase(Locale.ROOT));
                }
            }
        }
        if (impl.columns.isEmpty()) {
            result.put(impl.base, Set.of("*"));
        }
        return result;
    }

    /**
     * Tests criteria against rows of {@code table}; a row is given as a lookup by column name. Numbers
     * and their string forms compare equal. A criterion on a column of another table is an error.
     */
    public static Predicate<Function<String, Object>> matcher(Criteria criteria, String table) {
        checkTable(criteria, table);
        return row -> matches(criteria, row);
    }

    public PreparedStatement prepare(Connection connection) throws SQLException {
        LOGGER.fine(() -> text + " " + params);
        PreparedStatement statement = connection.prepareStatement(text.toString());
        try {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            return statement;
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }

    /** A column value as JDBC gives it, with CLOBs read into Strings. */
    public static Object read(ResultSet resultSet, int index) throws SQLException {
        Object value = resultSet.getObject(index);
        return value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length()) : value;
    }

    private void select(SelectQueryImpl query, List<Column> columns) {
        text.append(columns.stream().anyMatch(c -> c.distinct) ? "SELECT DISTINCT " : "SELECT ");
        if (columns.isEmpty()) {
            text.append(quote(query.base.name)).append(".*");
        }
        String separator = "";
        for (Column column : columns) {
            text.append(separator);
            expression(column);
            String label = column.alias != null ? column.alias : column.castType != null ? column.name : null;
            if (label != null && !"*".equals(column.name)) {
                text.append(" AS ").append(quote(label));
            }
            separator = ", ";
        }
        text.append(" FROM ");
        from(query.base, query.joins);
        where(query.criteria);
        if (query.groupBy != null && !query.groupBy.columns.isEmpty()) {
            separator = " GROUP BY ";
            for (Column column : query.groupBy.columns) {
                text.append(separator);
                expression(column);
                separator = ", ";
            }
        }
        separator = " ORDER BY ";
        for (SortColumn sort : query.sortColumns) {
            text.append(separator);
            expression(sort.column);
            text.append(sort.ascending ? " ASC" : " DESC");
            separator = ", ";
        }
        if (query.range != null) {
            text.append(" LIMIT ? OFFSET ?");
            params.add(query.range.count);
            params.add(Math.max(query.range.start - 1, 0));
        }
    }

    /** Joins are added in an order where each one meets a table already in the FROM clause. */
    private void from(Table base, List<Join> joins) {
        table(base);
        List<Table> present = new ArrayList<>(List.of(base));
        List<Join> pending = new ArrayList<>(joins);
        while (!pending.isEmpty()) {
            Join join = pending.stream().filter(j -> present.contains(j.base) || present.contains(j.referenced))
                    .findFirst().orElse(pending.get(0));
            pending.remove(join);
            Table added = present.contains(join.referenced) && !present.contains(join.base) ? join.base : join.referenced;
            present.add(added);
            text.append(join.type == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
            table(added);
            for (int i = 0; i < join.baseColumns.length; i++) {
                text.append(i == 0 ? " ON " : " AND ").append(quote(join.base.name)).append('.').append(quote(join.baseColumns[i]))
                        .append(" = ").append(quote(join.referenced.name)).append('.').append(quote(join.referencedColumns[i]));
            }
        }
    }

    private void table(Table table) {
        if (table instanceof DerivedTable) {
            SelectQueryImpl query = (SelectQueryImpl) ((DerivedTable) table).query;
            text.append('(');
            select(query, query.columns);
            text.append(") AS ");
        }
        text.append(quote(table.name));
    }

    private void where(Criteria criteria) {
        if (criteria != null) {
            text.append(" WHERE ");
            condition(criteria);
        }
    }

    private void expression(Column column) {
        if (column.castType != null) {
            text.append("CAST(");
        }
        if (column instanceof CaseExpression) {
            CaseExpression caseExpression = (CaseExpression) column;
            text.append("CASE");
            for (int i = 0; i < caseExpression.conditions.size(); i++) {
                text.append(" WHEN ");
                condition(caseExpression.conditions.get(i));
                text.append(" THEN ");
                operand(caseExpression.results.get(i));
            }
            if (caseExpression.elseValue != null) {
                text.append(" ELSE ");
                operand(caseExpression.elseValue);
            }
            text.append(" END");
        } else if (column.function != null) {
            aggregate(column);
        } else if ("*".equals(column.name)) {
            text.append(quote(column.table)).append(".*");
        } else {
            text.append(quote(column.table)).append('.').append(quote(column.name));
        }
        if (column.castType != null) {
            text.append(" AS ").append(column.castType).append(')');
        }
    }

    /** COUNT gives an INTEGER, SUM keeps its argument's integer type and AVG gives a DOUBLE, as the host's values do. */
    private void aggregate(Column column) {
        String type = column.function.equals("COUNT") ? "INTEGER" : column.function.equals("SUM") ? integerType(column.argument)
                : column.function.equals("AVG") ? "DOUBLE PRECISION" : null;
        text.append(type != null ? "CAST(" : "").append(column.function).append('(').append(column.argument.distinct ? "DISTINCT " : "");
        expression(column.argument);
        text.append(')');
        if (type != null) {
            text.append(" AS ").append(type).append(')');
        }
    }

    private static String integerType(Column column) {
        String type = null;
        if (column instanceof CaseExpression) {
            List<Object> results = ((CaseExpression) column).results;
            Object first = results.isEmpty() ? null : results.get(0);
            return first instanceof Column ? integerType((Column) first) : parameterType(first);
        } else if (column.castType != null) {
            type = column.castType;
        } else if (column.function == null && column.table != null) {
            type = PersistenceImpl.columnType(column.table, column.name);
        }
        return "INTEGER".equals(type) || "SMALLINT".equals(type) || "TINYINT".equals(type) ? "INTEGER"
                : "BIGINT".equals(type) ? "BIGINT" : null;
    }

    /** A Column, or a constant bound as a parameter of its Java type. */
    private void operand(Object value) {
        if (value instanceof Column) {
            expression((Column) value);
            return;
        }
        String type = parameterType(value);
        text.append(type == null ? "?" : "CAST(? AS " + type + ")");
        params.add(value);
    }

    private static String parameterType(Object value) {
        return value instanceof Integer ? "INTEGER" : value instanceof Long ? "BIGINT" : value instanceof Boolean ? "BOOLEAN"
                : value instanceof Double ? "DOUBLE PRECISION" : value instanceof String ? "VARCHAR" : null;
    }

    private void condition(Criteria criteria) {
        if (criteria.left != null) {
            text.append('(');
            condition(criteria.left);
            text.append(criteria.and ? " AND " : " OR ");
            condition(criteria.right);
            text.append(')');
            return;
        }
        Object value = criteria.value;
        List<Object> values = values(value);
        boolean upper = !criteria.caseSensitive
                && (value instanceof String || values != null && !values.isEmpty() && values.get(0) instanceof String);
        int comparator = criteria.comparator;
        if (value == null) {
            expression(criteria.column);
            text.append(comparator == QueryConstants.EQUAL ? " IS NULL" : comparator == QueryConstants.NOT_EQUAL ? " IS NOT NULL" : unsupported(criteria));
        } else if (values != null) {
            boolean in = comparator == QueryConstants.IN || comparator == QueryConstants.EQUAL;
            if (!in && comparator != QueryConstants.NOT_IN && comparator != QueryConstants.NOT_EQUAL) {
                unsupported(criteria);
            }
            if (values.isEmpty()) {
                text.append(in ? "1=0" : "1=1");
                return;
            }
            column(criteria.column, upper);
            text.append(in ? " IN (" : " NOT IN (");
            for (int i = 0; i < values.size(); i++) {
                text.append(i == 0 ? "?" : ", ?");
                params.add(upper ? upper(values.get(i)) : values.get(i));
            }
            text.append(')');
        } else if (comparator == QueryConstants.LIKE || comparator == QueryConstants.CONTAINS) {
            column(criteria.column, upper);
            String escaped = String.valueOf(upper ? upper(value) : value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            text.append(" LIKE ? ESCAPE '\\'");
            params.add(comparator == QueryConstants.LIKE ? escaped.replace('*', '%') : "%" + escaped + "%");
        } else {
            column(criteria.column, upper);
            text.append(' ').append(operator(criteria)).append(' ');
            if (value instanceof Column) {
                column((Column) value, upper);
            } else {
                text.append('?');
                params.add(upper ? upper(value) : value);
            }
        }
    }

    private void column(Column column, boolean upper) {
        text.append(upper ? "UPPER(" : "");
        expression(column);
        text.append(upper ? ")" : "");
    }

    private static String operator(Criteria criteria) {
        switch (criteria.comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
                return "=";
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN:
                return "<>";
            case QueryConstants.GREATER_EQUAL:
                return ">=";
            case QueryConstants.GREATER_THAN:
                return ">";
            case QueryConstants.LESS_THAN:
                return "<";
            default:
                return unsupported(criteria);
        }
    }

    private static String unsupported(Criteria criteria) {
        throw new IllegalArgumentException("unsupported criteria " + criteria);
    }

    private static Object upper(Object value) {
        return value instanceof String ? ((String) value).toUpperCase(Locale.ROOT) : value;
    }

    /** The elements of an array or collection value, or null for a single value. */
    private static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value == null || !value.getClass().isArray()) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < Array.getLength(value); i++) {
            list.add(Array.get(value, i));
        }
        return list;
    }

    private static void checkTable(Criteria criteria, String table) {
        if (criteria.left != null) {
            checkTable(criteria.left, table);
            checkTable(criteria.right, table);
        } else if (criteria.column.table != null && !criteria.column.table.equalsIgnoreCase(table)) {
            throw new IllegalArgumentException("criteria on " + criteria.column + " cannot select rows of " + table);
        }
    }

    private static boolean matches(Criteria criteria, Function<String, Object> row) {
        if (criteria.left != null) {
            return criteria.and ? matches(criteria.left, row) && matches(criteria.right, row)
                    : matches(criteria.left, row) || matches(criteria.right, row);
        }
        Object actual = row.apply(criteria.column.name);
        Object expected = criteria.value instanceof Column ? row.apply(((Column) criteria.value).name) : criteria.value;
        List<Object> values = values(expected);
        boolean ignoreCase = !criteria.caseSensitive;
        switch (criteria.comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
                return values != null ? values.stream().anyMatch(v -> same(actual, v, ignoreCase)) : same(actual, expected, ignoreCase);
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN:
                return values != null ? values.stream().noneMatch(v -> same(actual, v, ignoreCase)) : !same(actual, expected, ignoreCase);
            case QueryConstants.LIKE:
                String regex = String.join(".*", Arrays.stream(String.valueOf(expected).split("\\*", -1)).map(Pattern::quote).toArray(String[]::new));
                return actual != null && Pattern.compile(regex, Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE : 0)).matcher(actual.toString()).matches();
            case QueryConstants.CONTAINS:
                return actual != null && Pattern.compile(Pattern.quote(String.valueOf(expected)), ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(actual.toString()).find();
            case QueryConstants.GREATER_EQUAL:
            case QueryConstants.GREATER_THAN:
            case QueryConstants.LESS_THAN:
                if (actual == null || expected == null) {
                    return false;
                }
                int order = compare(actual, expected);
                return criteria.comparator == QueryConstants.GREATER_EQUAL ? order >= 0 : criteria.comparator == QueryConstants.GREATER_THAN ? order > 0 : order < 0;
            default:
                unsupported(criteria);
                return false;
        }
    }

    private static boolean same(Object actual, Object expected, boolean ignoreCase) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        BigDecimal a = number(actual);
        BigDecimal b = number(expected);
        if (a != null && b != null && (actual instanceof Number || expected instanceof Number)) {
            return a.compareTo(b) == 0;
        }
        return ignoreCase ? actual.toString().equalsIgnoreCase(expected.toString()) : actual.toString().equals(expected.toString());
    }

    /** Numbers compare by value, anything else by its string form. */
    private static int compare(Object actual, Object expected) {
        BigDecimal a = number(actual);
        BigDecimal b = number(expected);
        return a != null && b != null ? a.compareTo(b) : actual.toString().compareTo(expected.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
