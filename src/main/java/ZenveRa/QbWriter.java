package ZenveRa;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;

/**
 * INSERT, UPDATE, DELETE and UPSERT as the qbXML Add, Mod and ListDel / TxnDel requests of the
 * schema's table (its add, mod, deltype and key attributes; each column's element path,
 * other:columnname). UPDATE and DELETE act on the records that a SELECT with their WHERE finds; a
 * DELETE whose WHERE is key column = value deletes that id. A Mod carries the record's
 * EditSequence, read first, unless the statement sets one. UPSERT modifies the record its key
 * column names when there is one, else adds. A host error status raises an SqlException with the
 * host's message.
 */
class QbWriter {
    private final Provider provider;
    private final SqlStatement statement;
    private final List<Parameter> parameters;
    private final DataRow table;
    private final String keyColumn;
    /** The ids the statement added. */
    final List<Object[]> added = new ArrayList<>();

    QbWriter(Provider provider, SqlStatement statement, List<Parameter> parameters) throws SqlException {
        this.provider = provider;
        this.statement = statement;
        this.parameters = parameters;
        table = provider.getTable(statement.query.tableName);
        String key = null;
        for (DataRow column : provider.getColumns(statement.query.tableName)) {
            if (key == null && column.getValue("other:columnname").equals(table.getValue("key"))) {
                key = column.getValue("columnname");
            }
        }
        keyColumn = key;
    }

    /**
     * Runs the statement; returns the count of records it changed.
     */
    int run() throws SQLException {
        String kind = statement.getType();
        if (kind.equals("DELETE") ? table.getValue("deltype") == null : table.getValue(kind.equals("UPDATE") ? "mod" : "add") == null) {
            throw new SqlException("QbWriter", Messages.format("The table {0} cannot be changed by {1}.", table.getValue("tablename"), kind));
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (ColumnDef c : statement.query.columns) {
            values.put(c.name.toLowerCase(), value(c.constantValue));
        }
        Object id = values.remove(keyColumn.toLowerCase());
        if (kind.equals("INSERT") || (kind.equals("UPSERT") && id == null)) {
            add(values);
            return 1;
        }
        List<Object[]> records;
        CriteriaNode where = statement.query.criteria;
        if (kind.equals("UPSERT")) {
            List<Parameter> key = new ArrayList<>();
            key.add(new Parameter("1", id));
            records = find(quote(keyColumn) + " = ?", key);
            if (records.isEmpty()) {
                add(values);
                return 1;
            }
        } else if (kind.equals("DELETE") && where instanceof Comparison && isKey((Comparison) where)) {
            records = new ArrayList<>();
            records.add(new Object[] {value(((Comparison) where).value), null});
        } else {
            StringBuilder sb = new StringBuilder();
            if (where != null) {
                where.appendSql(sb, SqlDialect.DEFAULT);
            }
            records = find(sb.toString(), parameters);
        }
        for (Object[] record : records) {
            if (kind.equals("DELETE")) {
                String type = table.getValue("key").startsWith("Txn") ? "Txn" : "List";
                send(type + "DelRq", QuickbooksOperation.element(type + "DelType", table.getValue("deltype").split(" ")[0])
                    + QuickbooksOperation.element(table.getValue("key"), text(record[0], null)));
            } else {
                Object sequence = values.containsKey("editsequence") ? values.get("editsequence") : record[1];
                Map<String, Object> fields = new LinkedHashMap<>(values);
                fields.remove("editsequence");
                String mod = table.getValue("mod");
                send(mod, "<" + mod.substring(0, mod.length() - 2) + ">" + QuickbooksOperation.element(table.getValue("key"), text(record[0], null))
                    + QuickbooksOperation.element("EditSequence", text(sequence, null)) + fields(fields) + "</" + mod.substring(0, mod.length() - 2) + ">");
            }
        }
        return records.size();
    }

    /**
     * The generated keys of the statement: the key column of each record it added.
     */
    ResultRows keys() {
        return new ResultRows(new String[] {keyColumn}, new int[] {Types.VARCHAR}, added);
    }

    private boolean isKey(Comparison c) {
        return c.leftFormula == null && c.rightFormula == null && "=".equals(c.operator) && c.column.text.equalsIgnoreCase(keyColumn);
    }

    private void add(Map<String, Object> values) throws SQLException {
        String add = table.getValue("add");
        Element rs = send(add, "<" + add.substring(0, add.length() - 2) + ">" + fields(values) + "</" + add.substring(0, add.length() - 2) + ">");
        for (Element ret : QuickbooksOperation.children(rs)) {
            for (Element field : QuickbooksOperation.children(ret)) {
                if (field.getTagName().equals(table.getValue("key"))) {
                    added.add(new Object[] {field.getTextContent()});
                }
            }
        }
    }

    /**
     * The key and EditSequence of the table's records that the condition (SQL, "" for all) finds.
     */
    private List<Object[]> find(String condition, List<Parameter> values) throws SQLException {
        String sql = "SELECT " + quote(keyColumn) + ", " + quote("EditSequence") + " FROM " + quote(table.getValue("tablename"))
            + (condition.isEmpty() ? "" : " WHERE " + condition);
        return ((ResultRows) provider.execute(sql, values)).rows;
    }

    private Element send(String rq, String content) throws SqlException {
        return QuickbooksOperation.answer(provider.send(QuickbooksOperation.document(provider, rq, content)));
    }

    /**
     * The fields as qbXML elements in the schema's column order: each column's value at its
     * element path (a path a/b nests b in a).
     */
    private String fields(Map<String, Object> values) throws SqlException {
        Map<String, Object> tree = new LinkedHashMap<>();
        List<String> known = new ArrayList<>();
        for (DataRow column : provider.getColumns(table.getValue("tablename"))) {
            String name = column.getValue("columnname").toLowerCase();
            known.add(name);
            if (values.containsKey(name) && !column.getValue("other:columnname").isEmpty()) {
                Map<String, Object> node = tree;
                String[] path = column.getValue("other:columnname").split("/");
                for (int i = 0; i < path.length - 1; i++) {
                    node = (Map<String, Object>) node.computeIfAbsent(path[i], k -> new LinkedHashMap<String, Object>());
                }
                node.put(path[path.length - 1], text(values.get(name), column.getValue("datatype")));
            }
        }
        for (String name : values.keySet()) {
            if (!known.contains(name)) {
                throw new SqlException("QbWriter", Messages.format("The table {0} has no column {1}.", table.getValue("tablename"), name));
            }
        }
        return xml(tree);
    }

    private static String xml(Map<String, Object> tree) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : tree.entrySet()) {
            sb.append(e.getValue() instanceof Map ? "<" + e.getKey() + ">" + xml((Map<String, Object>) e.getValue()) + "</" + e.getKey() + ">"
                : QuickbooksOperation.element(e.getKey(), (String) e.getValue()));
        }
        return sb.toString();
    }

    /**
     * A value as qbXML writes it for a column of that datatype (date: yyyy-MM-dd, datetime:
     * yyyy-MM-ddTHH:mm:ss, decimal: plain digits).
     */
    private static String text(Object v, String datatype) throws SqlException {
        if (v == null) {
            return "";
        }
        try {
            if ("date".equals(datatype) || "datetime".equals(datatype)) {
                return ResultRows.toTimestamp(v).toLocalDateTime().format(DateTimeFormatter.ofPattern(datatype.equals("date") ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss"));
            }
        } catch (SQLException e) {
            throw new SqlException("QbWriter", e.getMessage());
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    private Object value(Token t) throws SqlException {
        if (t.isParameter()) {
            Parameter p = ParameterUtils.findParameter(parameters, t.text);
            if (p == null) {
                throw new SqlException("QbWriter", Messages.format("No value was given for the parameter {0}.", t.text));
            }
            return p.value;
        }
        return !t.quoted && t.type == TokenType.Identifier && t.text.equalsIgnoreCase("NULL") ? null : t.text;
    }

    private static String quote(String name) {
        return SqlDialect.DEFAULT.quote(name);
    }
}
