/*
 * Runs a parsed SELECT in memory over rows read from the provider. addSource gives each table of
 * FROM and JOIN a slot in one wide row of `width` values, so every source must be added before
 * fetch, which sizes and places rows by the final width. run then chains fetch and join, filters
 * by WHERE through test, groups rows by lower-cased key, and evaluates HAVING, the output columns,
 * DISTINCT and sort keys per group before sorting and slicing. The static filter reuses test over
 * rows built by another caller, with one made-up source naming their columns.
 */
package ZenveRa;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Runs a SELECT (SelectQuery2). The rows of each table come from the accounting program: for a
 * query of one table, QbFilterQuery turns its criteria and columns into the QB… parameters of the
 * table's request (QbQuery), which may only narrow what comes back. Then the driver applies what
 * the statement holds: joins, WHERE, GROUP BY with COUNT/SUM/MIN/MAX/AVG, HAVING, the columns
 * (functions by name from Functions, arithmetic through Expression), DISTINCT, ORDER BY, OFFSET
 * and TOP/LIMIT.
 */
class SelectRunner {
    /**
     * Compared against upper-cased function names, both when deciding whether a query groups and
     * when evaluating a value.
     */
    private static final Set<String> AGGREGATES = Set.of("COUNT", "COUNT_DISTINCT", "SUM", "MIN", "MAX", "AVG");
    private final Provider provider;
    private final SqlStatement statement;
    private final SelectQuery query;
    private final List<Parameter> parameters;
    /**
     * Sources in FROM order, then one per join, matching the order of query.joins.
     */
    private final List<Source> sources = new ArrayList<>();
    /**
     * Total column count of all sources; every joined row has exactly this length.
     */
    private int width;

    /**
     * A table of the FROM clause, and where its columns start in a joined row.
     */
    private static final class Source {
        String table;
        String alias;
        List<DataRow> columns;
        /**
         * Sum of the column counts of the sources added before this one: with A of 3 columns then
         * B of 4, B starts at 3 and width becomes 7.
         */
        int offset;
    }

    /**
     * A column of the answer: a table column (index in the joined row) or a column to evaluate.
     */
    private static final class Output {
        String label;
        ColumnDef column;
        /**
         * -1 means the value is evaluated per group through value() rather than copied from the
         * joined row.
         */
        int index = -1;
        /**
         * Kept only for table columns; evaluated columns get their type from the answer in run.
         */
        int type = Types.VARCHAR;
    }

    SelectRunner(Provider provider, SqlStatement statement, List<Parameter> parameters) {
        this.provider = provider;
        this.statement = statement;
        this.query = statement.query;
        this.parameters = parameters;
    }

    ResultRows run() throws SQLException {
        // Every source is added before any fetch, because fetch lays rows out at the final width.
        if (!StringUtils.isNullOrEmpty(query.tableName)) {
            addSource(query.tableName, query.tableAlias);
        }
        for (JoinClause join : query.joins) {
            addSource(join.table, join.alias);
        }
        List<Object[]> rows = new ArrayList<>();
        if (sources.isEmpty()) {
            // With no FROM, one empty row lets a SELECT of constants or variables answer exactly
            // one row.
            rows.add(new Object[0]);
        } else {
            // Only a lone table gets the QB filters, since with joins the criteria can name
            // columns of other tables.
            rows = fetch(sources.get(0), query.joins.isEmpty());
            for (int i = 0; i < query.joins.size(); i++) {
                // Joins fold left to right: the rows built so far meet the next source's rows
                // under the next join clause.
                rows = join(rows, fetch(sources.get(i + 1), false), query.joins.get(i), sources.get(i + 1));
            }
        }
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows) {
            // WHERE runs on the joined rows, with no group, so aggregates in it see only the row
            // itself.
            if (query.criteria == null || test(query.criteria, row, null)) {
                kept.add(row);
            }
        }
        List<Output> outputs = outputs();
        // Any of GROUP BY, HAVING or an aggregate anywhere in a selected column turns grouping on.
        boolean grouped = !query.groupKeys.isEmpty() || query.havingCriteria != null;
        for (Output o : outputs) {
            grouped |= hasAggregate(o.column);
        }
        List<List<Object[]>> groups = new ArrayList<>();
        if (grouped) {
            Map<List<Object>, List<Object[]>> byKey = new LinkedHashMap<>();
            for (Object[] row : kept) {
                List<Object> key = new ArrayList<>();
                for (Token t : query.groupKeys) {
                    Object v = row[resolve(t.text)];
                    // Text keys are lower-cased so "Acme" and "ACME" share a group; the group's
                    // first row, in fetch order, supplies the displayed values.
                    key.add(v instanceof String ? ((String) v).toLowerCase() : v);
                }
                byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
            groups.addAll(byKey.values());
            // An aggregate without GROUP BY over no rows still answers one row, so COUNT(*) gives
            // 0; with GROUP BY, no rows answer none.
            if (groups.isEmpty() && query.groupKeys.isEmpty()) {
                groups.add(new ArrayList<>());
            }
        } else {
            for (Object[] row : kept) {
                // Ungrouped, each row becomes its own one-row group so the loop below handles both
                // cases alike.
                groups.add(Collections.singletonList(row));
            }
        }
        List<Object[]> answer = new ArrayList<>();
        List<Object[]> sortValues = new ArrayList<>();
        Set<List<Object>> seen = new LinkedHashSet<>();
        boolean distinct = query.distinct || (query instanceof SelectQuery2 && ((SelectQuery2) query).distinct2);
        for (List<Object[]> group : groups) {
            // An empty group reads from an all-null row of full width, so plain columns come out
            // null.
            Object[] first = group.isEmpty() ? new Object[width] : group.get(0);
            // A null group makes aggregates in value() read only the given row.
            List<Object[]> aggregate = grouped ? group : null;
            if (query.havingCriteria != null && !test(query.havingCriteria, first, aggregate)) {
                continue;
            }
            Object[] out = new Object[outputs.size()];
            for (int i = 0; i < out.length; i++) {
                Output o = outputs.get(i);
                // Table columns are copied from the group's first row; everything else is
                // evaluated against it and the group.
                out[i] = o.index >= 0 ? first[o.index] : value(o.column, first, aggregate);
            }
            // Duplicates are dropped before sorting and before OFFSET and LIMIT, so those count
            // distinct rows; the row compares by the equals of its values.
            if (distinct && !seen.add(Arrays.asList(out))) {
                continue;
            }
            Object[] keys = new Object[query.sortKeys.size()];
            for (int k = 0; k < keys.length; k++) {
                int at = find(outputs, query.sortKeys.get(k).name);
                // A sort key matches an output label or written column name first; otherwise it
                // reads the group's first row, so ORDER BY can use an unselected column, and an
                // unknown one raises.
                keys[k] = at >= 0 ? out[at] : first[resolve(query.sortKeys.get(k).name)];
            }
            answer.add(out);
            sortValues.add(keys);
        }
        if (!query.sortKeys.isEmpty()) {
            // Indices are sorted instead of rows so each answer row stays paired with its sort
            // values.
            Integer[] order = new Integer[answer.size()];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            // Arrays.sort on objects is stable, so rows that tie on every key keep their group
            // order.
            Arrays.sort(order, (a, b) -> {
                for (int k = 0; k < query.sortKeys.size(); k++) {
                    int c = compare(sortValues.get(a)[k], sortValues.get(b)[k]);
                    if (c != 0) {
                        // Desc negates the comparison, so nulls, which compare first, end up last.
                        return query.sortKeys.get(k).order == SortOrder.Desc ? -c : c;
                    }
                }
                return 0;
            });
            List<Object[]> sorted = new ArrayList<>();
            for (Integer i : order) {
                sorted.add(answer.get(i));
            }
            answer = sorted;
        }
        // A negative offset counts as 0 and one past the end gives no rows.
        int from = Math.min(answer.size(), Math.max(query.offset, 0));
        // A negative limit means no limit; with 10 rows, offset 8 and limit 5, from is 8 and to is
        // min(10, 13) = 10, leaving 2 rows.
        int to = query.limit >= 0 ? Math.min(answer.size(), from + query.limit) : answer.size();
        // Copied so the answer no longer depends on the unsliced list.
        answer = new ArrayList<>(answer.subList(from, to));
        String[] names = new String[outputs.size()];
        int[] types = new int[outputs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = outputs.get(i).label;
            // Evaluated columns take their type from the first non-null value left after slicing;
            // none gives VARCHAR.
            types[i] = outputs.get(i).index >= 0 ? outputs.get(i).type : typeOf(answer, i);
        }
        return new ResultRows(names, types, answer);
    }

    /**
     * Must run for all sources before fetch or join, since each offset and the width come from the
     * calls made so far.
     */
    private void addSource(String table, String alias) throws SQLException {
        Source s = new Source();
        s.table = table;
        s.alias = alias;
        s.columns = provider.getColumns(table);
        s.offset = width;
        width += s.columns.size();
        sources.add(s);
    }

    /**
     * The rows of one table. Alone in its statement, its request carries what QbFilterQuery makes
     * of the criteria (validated first); a criteria with OR only gets validated, since the
     * filters taken from it would drop rows.
     */
    private List<Object[]> fetch(Source s, boolean alone) throws SQLException {
        DataRow table = provider.getTable(s.table);
        Map<String, String> qb = new HashMap<>();
        // MEMORYQUERY statements send no QB parameters at all; the rows come from memory instead
        // of a request.
        boolean memory = "MEMORYQUERY".equals(statement.getType());
        if (alone && !memory) {
            QbFilterQuery handler = new QbFilterQuery();
            QueryContext context = new QueryContext(statement, parameters, provider.getSettings(), table, s.columns);
            handler.getQueryParameter("QBValidateQuery", context);
            // Each criteria field that QbFilterQuery reports becomes a request parameter holding
            // its computed value.
            if (!hasOr(query.criteria)) {
                for (String key : handler.getCriteriaFieldNames()) {
                    qb.put(key, handler.getQueryParameter(key, context));
                }
            }
            // Set for every lone table read from the host, widened so columns used only outside
            // the select list still come back.
            qb.put("QBSelectedColumns", selectedColumns(handler.getQueryParameter("QBSelectedColumns", context), s));
        }
        // MEMORYQUERY reads the rows that LOADMEMORYQUERY holds for the table.
        List<Object[]> rows = memory ? provider.getMemoryRows(s.table) : new QbQuery(provider, table).read(qb, s.columns);
        // Each table row is widened to full width with its values at the source's offset and nulls
        // elsewhere: for B at offset 3 with 4 columns in width 7, positions 3 to 6.
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = new Object[width];
            System.arraycopy(rows.get(i), 0, row, s.offset, s.columns.size());
            rows.set(i, row);
        }
        return rows;
    }

    /**
     * Recursive, so an aggregate nested in a function, as in ROUND(SUM(x)), still counts; token
     * arguments are not formulas and give false.
     */
    private static boolean hasAggregate(Object column) {
        if (!(column instanceof FormulaColumn)) {
            return false;
        }
        boolean found = AGGREGATES.contains(((FormulaColumn) column).name.toUpperCase());
        for (Object argument : ((FormulaColumn) column).arguments) {
            found |= hasAggregate(argument);
        }
        return found;
    }

    /**
     * True when an OR appears at any depth; a comparison or a null node gives false.
     */
    private static boolean hasOr(CriteriaNode node) {
        return node instanceof CompoundCondition && (((CompoundCondition) node).operator == Operator.Or
            || hasOr(((CompoundCondition) node).left) || hasOr(((CompoundCondition) node).right));
    }

    /**
     * QbFilterQuery's list of the selected columns' elements, with the elements of the columns that
     * the criteria, GROUP BY, HAVING and ORDER BY read; "" (every element) stays "".
     */
    private String selectedColumns(String selected, Source s) {
        // An empty list means every element, and adding names to it would narrow the reply.
        if (selected.isEmpty()) {
            return selected;
        }
        // A linked set keeps the handler's order and skips elements already listed.
        Set<String> names = new LinkedHashSet<>(Arrays.asList(selected.split(",")));
        List<String> used = new ArrayList<>();
        columnNames(query.criteria, used);
        columnNames(query.havingCriteria, used);
        for (Token t : query.groupKeys) {
            used.add(t.text);
        }
        for (OrderItem o : query.sortKeys) {
            used.add(o.name);
        }
        for (DataRow c : s.columns) {
            // Column names are matched ignoring case against columnname; only columns with an
            // other:selectcolumnname add an element.
            if (used.stream().anyMatch(u -> u.equalsIgnoreCase(c.getValue("columnname"))) && !StringUtils.isNullOrEmpty(c.getValue("other:selectcolumnname"))) {
                names.add(c.getValue("other:selectcolumnname"));
            }
        }
        return String.join(",", names);
    }

    /**
     * Collects the texts of both sides of every comparison and the columns inside their formulas;
     * value texts only matter where they equal a column name.
     */
    private static void columnNames(CriteriaNode node, List<String> names) {
        if (node instanceof CompoundCondition) {
            columnNames(((CompoundCondition) node).left, names);
            columnNames(((CompoundCondition) node).right, names);
        } else if (node instanceof Comparison) {
            Comparison c = (Comparison) node;
            names.add(c.column.text);
            names.add(c.value.text);
            for (FormulaColumn f : new FormulaColumn[] {c.leftFormula, c.rightFormula}) {
                if (f != null) {
                    for (ColumnDef d : f.getColumns()) {
                        names.add(d.name);
                    }
                }
            }
        }
    }

    /**
     * A nested-loop join: INNER (and CROSS or a comma without ON) keeps the pairs the condition
     * holds for; LEFT keeps unmatched left rows, RIGHT unmatched right rows, FULL both.
     */
    private List<Object[]> join(List<Object[]> left, List<Object[]> right, JoinClause join, Source s) throws SQLException {
        // A null kind becomes "", which adds no unmatched rows, as for INNER.
        String kind = join.kind == null ? "" : join.kind.toUpperCase();
        List<Object[]> rows = new ArrayList<>();
        boolean[] rightMatched = new boolean[right.size()];
        for (Object[] l : left) {
            boolean matched = false;
            for (int j = 0; j < right.size(); j++) {
                // The left row is cloned and the right source's slot copied into the same
                // positions, which are still null in the left row.
                Object[] row = l.clone();
                System.arraycopy(right.get(j), s.offset, row, s.offset, s.columns.size());
                // Without a condition every pairing is kept, giving the cross product.
                if (join.condition == null || test(join.condition, row, null)) {
                    rows.add(row);
                    matched = rightMatched[j] = true;
                }
            }
            // Prefix checks let LEFT OUTER and FULL OUTER behave as LEFT and FULL; an unmatched
            // left row keeps nulls in the right slot.
            if (!matched && (kind.startsWith("LEFT") || kind.startsWith("FULL"))) {
                rows.add(l);
            }
        }
        for (int j = 0; j < right.size(); j++) {
            if (!rightMatched[j] && (kind.startsWith("RIGHT") || kind.startsWith("FULL"))) {
                // Unmatched right rows get nulls for all earlier sources' columns.
                Object[] row = new Object[width];
                System.arraycopy(right.get(j), s.offset, row, s.offset, s.columns.size());
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The answer's columns; * (or t.*) stands for the columns of every table (of t) that are not
     * hidden.
     */
    private List<Output> outputs() throws SQLException {
        List<Output> outputs = new ArrayList<>();
        for (ColumnDef c : query.columns) {
            if (c.kind == ColumnKind.Column && (c.name.equals("*") || c.name.endsWith(".*"))) {
                // For t.*, the qualifier is the text before ".*" and matches a source's alias or
                // table name ignoring case.
                String qualifier = c.name.equals("*") ? null : c.name.substring(0, c.name.length() - 2);
                for (Source s : sources) {
                    if (qualifier != null && !qualifier.equalsIgnoreCase(s.alias) && !qualifier.equalsIgnoreCase(s.table)) {
                        continue;
                    }
                    for (int i = 0; i < s.columns.size(); i++) {
                        // A column without an ishidden value counts as visible.
                        if (!StringUtils.toBoolean(s.columns.get(i).getValue("ishidden"), false)) {
                            Output o = new Output();
                            o.label = s.columns.get(i).getValue("columnname");
                            o.index = s.offset + i;
                            o.type = QbQuery.sqlType(s.columns.get(i).getValue("datatype"));
                            outputs.add(o);
                        }
                    }
                }
                // The star itself adds no output beyond the columns it expanded to.
                continue;
            }
            Output o = new Output();
            o.column = c;
            // Without an alias the label is the name as written in the statement.
            o.label = StringUtils.isNullOrEmpty(c.alias) ? c.name : c.alias;
            if (c.kind == ColumnKind.Column) {
                // Plain columns resolve here, so an unknown one raises before any row is
                // evaluated.
                o.index = resolve(c.name);
                o.type = QbQuery.sqlType(column(o.index).getValue("datatype"));
            }
            outputs.add(o);
        }
        return outputs;
    }

    /**
     * Returns the first output whose label or written name equals the key ignoring case, or -1:
     * ORDER BY Total finds SUM(Amount) AS Total by its label.
     */
    private static int find(List<Output> outputs, String name) {
        for (int i = 0; i < outputs.size(); i++) {
            Output o = outputs.get(i);
            if (name.equalsIgnoreCase(o.label) || (o.column != null && name.equalsIgnoreCase(o.column.name))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index in a joined row of a column named "column" or "table.column" (the table by name
     * or alias); an unknown one raises an SqlException naming it.
     */
    private int resolve(String name) throws SqlException {
        // lastIndexOf keeps dots in the qualifier, so "a.b.c" looks for column c in table a.b;
        // with no dot the whole name is the column.
        int dot = name.lastIndexOf('.');
        String qualifier = dot < 0 ? null : name.substring(0, dot);
        String column = name.substring(dot + 1);
        // Sources are searched in order, so an unqualified name found in two tables resolves to
        // the earlier one.
        for (Source s : sources) {
            if (qualifier != null && !qualifier.equalsIgnoreCase(s.alias) && !qualifier.equalsIgnoreCase(s.table)) {
                continue;
            }
            for (int i = 0; i < s.columns.size(); i++) {
                if (column.equalsIgnoreCase(s.columns.get(i).getValue("columnname"))) {
                    return s.offset + i;
                }
            }
        }
        throw new SqlException("SelectRunner", Messages.format("Column not found: {0}.", name));
    }

    /**
     * Finds the first source whose range reaches the index; an index at or past the width gives
     * null.
     */
    private DataRow column(int index) {
        for (Source s : sources) {
            if (index < s.offset + s.columns.size()) {
                return s.columns.get(index - s.offset);
            }
        }
        return null;
    }

    /**
     * Types follow the first non-null value, so COUNT's Integer gives INTEGER and SUM's BigDecimal
     * gives DECIMAL.
     */
    private static int typeOf(List<Object[]> rows, int i) {
        for (Object[] row : rows) {
            Object v = row[i];
            if (v != null) {
                return v instanceof Integer ? Types.INTEGER : v instanceof BigDecimal ? Types.DECIMAL : v instanceof Boolean ? Types.BOOLEAN
                    : v instanceof java.sql.Date ? Types.DATE : v instanceof Timestamp ? Types.TIMESTAMP : Types.VARCHAR;
            }
        }
        return Types.VARCHAR;
    }

    /**
     * Whether a condition holds for a row (and its group, for aggregates in HAVING). A comparison
     * with null holds only for IS (NOT) NULL; texts compare ignoring case.
     */
    private boolean test(CriteriaNode node, Object[] row, List<Object[]> group) throws SQLException {
        if (node instanceof CompoundCondition) {
            CompoundCondition c = (CompoundCondition) node;
            // AND and OR short-circuit: the right side is evaluated only when the left does not
            // decide.
            boolean left = test(c.left, row, group);
            return c.operator == Operator.Or ? left || test(c.right, row, group) : left && test(c.right, row, group);
        }
        Comparison c = (Comparison) node;
        Object left = c.leftFormula != null ? value(c.leftFormula, row, group) : literal(c.column, row);
        String op = c.operator == null ? "" : c.operator.toUpperCase();
        if (op.isEmpty()) {
            // A condition with no operator holds when its value compares equal to TRUE, as a
            // boolean column or a true function result.
            return left != null && compare(left, Boolean.TRUE) == 0;
        }
        if (op.startsWith("IS")) {
            // IS holds for a null value and IS NOT for a non-null one.
            return (left == null) == op.equals("IS");
        }
        // IN and NOT IN are false for a null left value; null list items never match, so 2 NOT IN
        // (1, NULL) holds.
        if (op.endsWith("IN") && c.value instanceof ValueList) {
            ValueList list = (ValueList) c.value;
            boolean found = false;
            for (int i = 0; i < list.size() && !found; i++) {
                Object v = literal(list.get(i), row);
                found = left != null && v != null && compare(left, v) == 0;
            }
            return left != null && found != op.startsWith("NOT");
        }
        Object right = c.rightFormula != null ? value(c.rightFormula, row, group) : literal(c.value, row);
        // Every other operator is false when either side is null, including != and NOT LIKE.
        if (left == null || right == null) {
            return false;
        }
        if (op.endsWith("LIKE")) {
            return like(text(left), text(right), c.escape) != op.startsWith("NOT");
        }
        int cmp = compare(left, right);
        switch (op) {
            case "=": return cmp == 0;
            case "!=": case "<>": return cmp != 0;
            case "<": return cmp < 0;
            case "<=": return cmp <= 0;
            case ">": return cmp > 0;
            case ">=": return cmp >= 0;
            default: throw new SqlException("SelectRunner", Messages.format("Unknown operator: {0}.", c.operator));
        }
    }

    static boolean like(String value, String pattern, String escape) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            // The escape's first character makes the next one literal; an escape at the pattern's
            // end is kept as a literal character.
            if (escape != null && !escape.isEmpty() && ch == escape.charAt(0) && i + 1 < pattern.length()) {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else {
                // % matches any run of characters and _ exactly one; every other character is
                // quoted to match itself.
                regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
            }
        }
        // DOTALL lets % span line breaks, and matches() needs the whole value to fit: "10\%%" with
        // escape "\" matches "10% off".
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    /**
     * Compares two values: as numbers when either is one, as time stamps when either is a date, as
     * booleans, or else as texts ignoring case; null comes first.
     */
    static int compare(Object a, Object b) {
        // A null sorts before any value and two nulls are equal.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            if (a instanceof Number || b instanceof Number) {
                // Numbers compare through BigDecimal text, so 2 equals 2.00; text that is not a
                // number, like "abc", falls back to a text comparison.
                return new BigDecimal(text(a)).compareTo(new BigDecimal(text(b)));
            }
            if (a instanceof java.util.Date || b instanceof java.util.Date) {
                return ResultRows.toTimestamp(a).compareTo(ResultRows.toTimestamp(b));
            }
            if (a instanceof Boolean || b instanceof Boolean) {
                // Booleans compare through their text, with anything StringUtils.toBoolean cannot
                // read counting as false.
                return Boolean.compare(StringUtils.toBoolean(text(a), false), StringUtils.toBoolean(text(b), false));
            }
        } catch (NumberFormatException | SQLException e) {
            // Values of different kinds compare as texts.
        }
        return text(a).compareToIgnoreCase(text(b));
    }

    private static String text(Object v) {
        // toPlainString avoids exponent notation, so BigDecimal 1E+3 gives "1000" for functions,
        // LIKE and comparisons.
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    /**
     * The value of a token: a parameter's value, a number, a string, NULL, TRUE or FALSE, or else
     * the column it names.
     */
    private Object literal(Token t, Object[] row) throws SQLException {
        if (t.isParameter()) {
            // Parameters are found by the token's text.
            Parameter p = ParameterUtils.findParameter(parameters, t.text);
            if (p == null) {
                throw new SqlException("SelectRunner", Messages.format("No value was given for the parameter {0}.", t.text));
            }
            return p.value;
        }
        if (t.type == TokenType.Number) {
            return new BigDecimal(t.text);
        }
        // Only unquoted identifiers can be NULL, TRUE or FALSE; quoted ones always name columns.
        if (t.type == TokenType.Identifier && !t.quoted) {
            if (t.text.equalsIgnoreCase("NULL")) {
                return null;
            }
            if (t.text.equalsIgnoreCase("TRUE") || t.text.equalsIgnoreCase("FALSE")) {
                // Boolean.valueOf ignores case, so "True" and "TRUE" both give true.
                return Boolean.valueOf(t.text);
            }
        }
        // Remaining identifiers read the named column of the row; string tokens give their text
        // unchanged.
        return t.type == TokenType.Identifier ? row[resolve(t.text)] : t.text;
    }

    /**
     * The value of a column of the statement for a row; aggregates read the row's group.
     */
    private Object value(ColumnDef c, Object[] row, List<Object[]> group) throws SQLException {
        if (c.kind == ColumnKind.Constant) {
            return literal(c.constantValue, row);
        }
        if (!(c instanceof FormulaColumn)) {
            return row[resolve(c.name)];
        }
        FormulaColumn f = (FormulaColumn) c;
        String name = f.name.toUpperCase();
        if (AGGREGATES.contains(name)) {
            // Outside grouping, an aggregate covers just the given row.
            return aggregate(name, f, group == null ? Collections.singletonList(row) : group);
        }
        List<Object> args = arguments(f, row, group);
        if (name.isEmpty()) {
            // A formula with no name yields its first argument's value, or null when it has none.
            return args.isEmpty() ? null : args.get(0);
        }
        String[] texts = new String[args.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = text(args.get(i));
        }
        // Function arguments are passed as texts, nulls staying null.
        return Functions.call(f.name, texts);
    }

    private Object aggregate(String name, FormulaColumn f, List<Object[]> group) throws SQLException {
        Object arg = f.arguments.isEmpty() ? null : f.arguments.get(0);
        // COUNT(*) counts every row of the group, even rows whose columns are all null.
        boolean star = arg instanceof ColumnDef && ((ColumnDef) arg).name.equals("*");
        List<Object> values = new ArrayList<>();
        for (Object[] row : group) {
            // Only the first argument is used; null values are left out, as in COUNT(x).
            Object v = star ? Boolean.TRUE : arguments(f, row, null).get(0);
            if (v != null) {
                values.add(v);
            }
        }
        switch (name) {
            case "COUNT": return values.size();
            // Distinct values compare by lower-cased text, so "a", "A" and "b" count 2.
            case "COUNT_DISTINCT": return (int) values.stream().map(v -> text(v).toLowerCase()).distinct().count();
            // Both use compare, so mixed kinds follow its rules; an all-null or empty group gives
            // null.
            case "MIN": return values.stream().min(SelectRunner::compare).orElse(null);
            case "MAX": return values.stream().max(SelectRunner::compare).orElse(null);
            default:
                // SUM and AVG of no values give null, while COUNT gives 0.
                if (values.isEmpty()) {
                    return null;
                }
                BigDecimal sum = BigDecimal.ZERO;
                for (Object v : values) {
                    sum = sum.add(new BigDecimal(text(v)));
                }
                // AVG divides to 16 significant digits: a sum of 10 over 3 values gives
                // 3.333333333333333.
                return name.equals("SUM") ? sum : sum.divide(BigDecimal.valueOf(values.size()), MathContext.DECIMAL64);
        }
    }

    /**
     * The values of a function's arguments. Its parts are columns, functions, literals and
     * operators; an operand after an operand begins the next argument, and an argument with
     * operators (Balance * 2) is evaluated by Expression.
     */
    private List<Object> arguments(FormulaColumn f, Object[] row, List<Object[]> group) throws SQLException {
        List<List<Object>> split = new ArrayList<>();
        boolean afterOperand = false;
        for (Object part : f.arguments) {
            // A parameter token counts as an operand even when typed as an operator.
            boolean operator = part instanceof Token && ((Token) part).type == TokenType.Operator && !((Token) part).isParameter();
            // An operand after an operand starts a new argument, while one after an operator joins
            // it: Balance, *, 2, Name split into [Balance * 2] and [Name].
            if (split.isEmpty() || (afterOperand && !operator)) {
                split.add(new ArrayList<>());
            }
            split.get(split.size() - 1).add(part);
            afterOperand = !operator;
        }
        List<Object> values = new ArrayList<>();
        for (List<Object> parts : split) {
            // A lone part is read directly; several parts form an expression for Expression.
            values.add(parts.size() == 1 ? operand(parts.get(0), row, group) : arithmetic(parts, row, group));
        }
        return values;
    }

    private Object operand(Object part, Object[] row, List<Object[]> group) throws SQLException {
        return part instanceof ColumnDef ? value((ColumnDef) part, row, group) : literal((Token) part, row);
    }

    private Object arithmetic(List<Object> parts, Object[] row, List<Object[]> group) throws SQLException {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof Token && ((Token) part).type == TokenType.Operator && !((Token) part).isParameter()) {
                text.append(' ').append(((Token) part).text).append(' ');
                continue;
            }
            Object v = operand(part, row, group);
            // Any null operand makes the whole expression null, without evaluating it.
            if (v == null) {
                return null;
            }
            // Numbers go in as plain digits; other values become quoted strings with backslashes
            // and quotes escaped.
            text.append(v instanceof Number ? text(v) : "'" + text(v).replace("\\", "\\\\").replace("'", "\\'") + "'");
        }
        try {
            String result = Expression.parse(text.toString(), Expression.FLAG_RAW_OUTPUT).evaluate(null);
            try {
                // A result that reads as a number becomes a BigDecimal; anything else stays text.
                return new BigDecimal(result);
            } catch (NumberFormatException e) {
                return result;
            }
        } catch (ParseException e) {
            // Parse errors become SqlExceptions naming the expression text that failed.
            throw new SqlException("Expression", Messages.format("Cannot evaluate {0}: {1}", text.toString().trim(), StringUtils.toMessage(e)));
        }
    }

    /**
     * The rows, under the given column names, that a condition holds for: SHOW's LIKE and WHERE.
     */
    static List<Object[]> filter(SqlStatement statement, List<Parameter> parameters, CriteriaNode criteria, String[] names, List<Object[]> rows) throws SQLException {
        // No provider is needed, since only test, literal and resolve run here.
        SelectRunner runner = new SelectRunner(null, statement, parameters);
        // The made-up source has no table or alias, so only unqualified column names resolve;
        // qualified ones raise.
        Source s = new Source();
        s.columns = new ArrayList<>();
        for (String name : names) {
            DataRow column = new DataRow();
            column.set("columnname", name);
            s.columns.add(column);
        }
        runner.sources.add(s);
        // Each given row must hold names.length values in the order of names.
        runner.width = names.length;
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows) {
            if (runner.test(criteria, row, null)) {
                kept.add(row);
            }
        }
        return kept;
    }
}
