package ZenveRa;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one parsed statement for a provider: the cache statements against the cache database
 * (DataConnection), REPLICATE through Replicator, anything else through the provider.
 */
public class QueryBuilder {
    /** The statements that run against the cache database (or through Replicator). */
    static final java.util.Set<SqlTextBuilder.StatementType> CACHE_STATEMENTS = java.util.EnumSet.of(SqlTextBuilder.StatementType.CACHE,
        SqlTextBuilder.StatementType.REPLICATE, SqlTextBuilder.StatementType.CHECKCACHE, SqlTextBuilder.StatementType.GETDELETED,
        SqlTextBuilder.StatementType.RESET, SqlTextBuilder.StatementType.DROP, SqlTextBuilder.StatementType.CREATE);
    public Session session;
    public Provider provider;
    public int mode;
    public int offset;
    private List<Parameter> parameters = new ArrayList<>();

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters == null ? new ArrayList<>() : parameters;
    }

    public Result execute(SqlTextBuilder query) throws Exception {
        if (query.getError() != null) {
            throw query.getError();
        }
        switch (query.getType()) {
            case REPLICATE:
                return new Replicator(provider, query).replicate();
            case CACHE:
                return cache(query.asCache());
            case GETDELETED:
                return getDeleted(query.asGetDeleted());
            case CHECKCACHE:
                return checkCache(query.asCheckCache().tableName);
            case RESET:
                provider.setRowCount(provider.forgetMemoryRows(StringUtils.isNullOrEmpty(query.asReset().tableName) ? null : query.asReset().tableName));
                return EmptyResult.create();
            case DROP:
                DropStatement drop = query.asDrop();
                return update("DROP " + drop.objectType + (drop.ifExists ? " IF EXISTS " : " ") + "[" + drop.tableName + "]");
            case CREATE:
                return create(query.asCreate());
            default:
                return provider.execute(query.getText(), parameters);
        }
    }

    /** The key column of a table of the schema; null when it has none. */
    private String keyColumn(String table) throws Exception {
        for (DataRow column : provider.getColumns(table)) {
            if (StringUtils.toBoolean(column.getValue("iskey"), false)) {
                return column.getValue("columnname");
            }
        }
        return null;
    }

    /** Runs SQL written with [bracketed] names on the cache database; the count is the result. */
    private Result update(String sql, Parameter... values) throws Exception {
        DataConnection db = provider.getDataConnection();
        try {
            db.open();
            provider.setRowCount(db.executeUpdate(db.getDialect().translate(SqlTextBuilder.parse(sql, true)), List.of(values)));
            return new DeletedRowsResult();
        } finally {
            db.close();
        }
    }

    /**
     * CACHE: the rows of the query (the whole table without one) are written to the cache table,
     * made from the query's columns when missing (keyed by the table's key when it is selected);
     * a row with a cached key replaces it. ALTER SCHEMA adds the columns the table lacks; SCHEMA
     * ONLY writes no rows. The count is the rows written.
     */
    private Result cache(CacheStatement statement) throws Exception {
        if (statement.getDeleted != null) {
            return uncache(statement.tableName, statement.getDeleted.tableName, getDeleted(statement.getDeleted));
        }
        String source = statement.query != null ? statement.query.tableName : statement.tableName;
        ResultRows rows = (ResultRows) provider.execute(statement.query != null ? statement.query.toSql()
            : "SELECT * FROM [" + source + "]", parameters);
        String key = keyColumn(source);
        int keyIndex = -1;
        for (int i = 0; i < rows.names.length; i++) {
            if (rows.names[i].equalsIgnoreCase(key)) {
                keyIndex = i;
            }
        }
        DataConnection db = provider.getDataConnection();
        try {
            db.open();
            String table = db.quoteIdentifier(statement.tableName);
            Map<String, String> columns = new LinkedHashMap<>();
            for (int i = 0; i < rows.names.length; i++) {
                columns.put(db.quoteIdentifier(rows.names[i]), db.getDialect().getType(rows.types[i]));
            }
            if (!db.tableExists(statement.tableName)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (");
                columns.forEach((name, type) -> sql.append(name).append(' ').append(type).append(", "));
                sql.setLength(sql.length() - 2);
                db.executeUpdate(sql.append(keyIndex < 0 ? ")" : ", PRIMARY KEY (" + db.quoteIdentifier(key) + "))").toString(), null);
            } else if (statement.alterSchema) {
                try (ResultSet rs = db.executeQuery("SELECT * FROM " + table + " WHERE 0=1", 0, null, 3)) {
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        columns.remove(db.quoteIdentifier(rs.getMetaData().getColumnName(i)));
                    }
                }
                for (Map.Entry<String, String> column : columns.entrySet()) {
                    db.executeUpdate("ALTER TABLE " + table + " ADD " + column.getKey() + " " + column.getValue(), null);
                }
            }
            int count = 0;
            while (!statement.schemaOnly && rows.next()) {
                List<Parameter> values = new ArrayList<>();
                StringBuilder set = new StringBuilder();
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < rows.names.length; i++) {
                    values.add(new Parameter(String.valueOf(i + 1), value(rows, i + 1)));
                    set.append(i == 0 ? "" : ", ").append(db.quoteIdentifier(rows.names[i])).append(" = ?");
                    names.append(i == 0 ? "" : ", ").append(db.quoteIdentifier(rows.names[i]));
                }
                if (keyIndex >= 0) {
                    values.add(new Parameter(String.valueOf(values.size() + 1), values.get(keyIndex).value));
                }
                if (keyIndex < 0 || db.executeUpdate("UPDATE " + table + " SET " + set + " WHERE " + db.quoteIdentifier(key) + " = ?", values) == 0) {
                    db.executeUpdate("INSERT INTO " + table + " (" + names + ") VALUES (" + "?, ".repeat(rows.names.length - 1) + "?)",
                        values.subList(0, rows.names.length));
                }
                count++;
            }
            provider.setRowCount(count);
            return new DeletedRowsResult();
        } finally {
            db.close();
        }
    }

    /**
     * GETDELETED: the table's deleted objects (ListDeleted or TxnDeleted rows of its ListDelType /
     * TxnDelType values) that the criteria keep; their TimeModified is the time they were deleted.
     */
    private ResultRows getDeleted(GetDeletedStatement statement) throws Exception {
        DataRow table = provider.getTable(statement.tableName);
        if (table == null || table.getValue("deltype") == null) {
            throw new SqlException("QueryBuilder", Messages.format("The table {0} has no deleted objects to list.", statement.tableName));
        }
        String list = deletedList(table);
        StringBuilder sql = new StringBuilder("SELECT * FROM [" + list + "] WHERE (");
        for (String type : table.getValue("deltype").split(" ")) {
            // The schema's own values: QbFilterQuery sends them as written.
            sql.append(sql.charAt(sql.length() - 1) == '(' ? "" : " OR ").append("[" + provider.getTable(list).getValue("deltypefilter") + "] = '" + type + "'");
        }
        sql.append(")");
        if (statement.criteria != null) {
            statement.criteria.appendSql(sql.append(" AND ("), SqlDialect.DEFAULT);
            sql.append(")");
        }
        return (ResultRows) provider.execute(sql.toString(), parameters);
    }

    /** The list of a table's deleted objects: TxnDeleted for transactions, else ListDeleted. */
    private static String deletedList(DataRow table) {
        return "TxnID".equals(table.getValue("key")) ? "TxnDeleted" : "ListDeleted";
    }

    /**
     * CACHE ... GETDELETED: the deleted objects' rows of the source table leave the cache table;
     * the count is theirs.
     */
    private Result uncache(String table, String source, ResultRows deleted) throws Exception {
        String key = keyColumn(source);
        String deletedKey = keyColumn(deletedList(provider.getTable(source)));
        DataConnection db = provider.getDataConnection();
        try {
            int count = 0;
            boolean cached = db.tableExists(table);
            while (cached && deleted.next()) {
                count += db.executeUpdate("DELETE FROM " + db.quoteIdentifier(table) + " WHERE " + db.quoteIdentifier(key) + " = ?",
                    List.of(new Parameter("1", deleted.getString(deletedKey))));
            }
            provider.setRowCount(count);
            return new DeletedRowsResult();
        } finally {
            db.close();
        }
    }

    /** A value of the driver's rows in the Java type of its column. */
    private static Object value(ResultRows rows, int column) throws Exception {
        if (rows.getObject(column) == null) {
            return null;
        }
        switch (rows.types[column - 1]) {
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return rows.getTimestamp(column);
            case Types.DATE: return rows.getDate(column);
            case Types.BOOLEAN: case Types.BIT: return rows.getBoolean(column);
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIGINT: return rows.getLong(column);
            case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return rows.getBigDecimal(column);
            default: return rows.getString(column);
        }
    }

    /**
     * CHECKCACHE: the keys where the cache table is out of step with the table: Missing (not
     * cached), Changed (another TimeModified) and Deleted (cached, gone from the table).
     */
    private Result checkCache(String table) throws Exception {
        String key = keyColumn(table);
        boolean timed = false;
        for (DataRow column : provider.getColumns(table)) {
            timed |= column.getValue("columnname").equalsIgnoreCase("TimeModified");
        }
        String columns = "[" + key + "]" + (timed ? ", [TimeModified]" : "");
        Map<String, Object> source = new LinkedHashMap<>();
        ResultRows rows = (ResultRows) provider.execute("SELECT " + columns + " FROM [" + table + "]", new ArrayList<>());
        while (rows.next()) {
            source.put(rows.getString(1), timed ? rows.getTimestamp(2) : null);
        }
        List<Object[]> out = new ArrayList<>();
        DataConnection db = provider.getDataConnection();
        try {
            db.open();
            String sql = db.getDialect().translate(SqlTextBuilder.parse("SELECT " + columns + " FROM [" + table + "]", true));
            try (ResultSet rs = db.executeQuery(sql, 0, null, 3)) {
                while (rs.next()) {
                    String id = rs.getString(1);
                    if (!source.containsKey(id)) {
                        out.add(new Object[] {id, "Deleted"});
                    } else if (timed && !java.util.Objects.equals(source.get(id), rs.getTimestamp(2))) {
                        out.add(new Object[] {id, "Changed"});
                    }
                    source.remove(id);
                }
            }
        } finally {
            db.close();
        }
        for (String id : source.keySet()) {
            out.add(new Object[] {id, "Missing"});
        }
        return new ResultRows(new String[] {key, "Status"}, new int[] {Types.VARCHAR, Types.VARCHAR}, out);
    }

    /** CREATE: the object is made in the cache database, with the columns as written. */
    private Result create(CreateStatement create) throws Exception {
        StringBuilder sql = new StringBuilder("CREATE " + create.objectType + " [" + create.tableName + "]");
        for (int i = 0; i < create.columns.size(); i++) {
            sql.append(i == 0 ? " (" : ", ").append('[').append(create.columns.get(i).name).append("] ").append(create.columns.get(i).dataType);
        }
        return update(sql.append(create.columns.isEmpty() ? "" : ")").toString());
    }

    public QueryBuilder() {
    }

    /** A builder for the provider of the database a TDS client logged in to. */
    public QueryBuilder(DatabaseInfo database) {
        this.provider = database.getProvider();
    }

    /** The parameters the statement's @names take; callers may add to them. */
    public List<Parameter> getParameters() {
        return parameters;
    }
}
