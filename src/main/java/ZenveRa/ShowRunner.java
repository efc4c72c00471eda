/*
 * Answers a SHOW or DESCRIBE statement by building an in-memory result. run() first picks the
 * kind, looks up that kind's column list in COLUMNS and fills rows from the provider, the
 * procedure list or the session, then applies any LIKE or WHERE criteria to those rows. Each row
 * is an Object array that row() sizes to the column count, so a kind may fill only its leading
 * columns and leave the rest null. table() turns a column list into names and SQL types, and isKey
 * and isView read the provider's table and column rows.
 */
package ZenveRa;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs SHOW (ShowStatement) and DESCRIBE. The kinds whose answer the driver knows come from the
 * schema, the stored procedures and the session; the others (engines, grants, logs, ...) answer no
 * rows, with the columns a client expects of them. LIKE keeps the rows whose Name (or else first)
 * column matches; WHERE reads the answer's columns.
 */
class ShowRunner {
    /**
     * The columns of each kind of SHOW, by its number in ShowStatement; a name ending in # is a
     * number. TABLES is named after its database.
     */
    private static final String[] COLUMNS = {
        "Log_name,File_size#",
        "Log_name,Pos#,Event_type,Server_id#,End_log_pos#,Info",
        "Charset,Description,Default collation,Maxlen#",
        "Collation,Charset,Id#,Default,Compiled,Sortlen#",
        "Field,Type,Null,Key,Default,Extra",
        "Database,Create Database",
        "Function,sql_mode,Create Function,character_set_client,collation_connection,Database Collation",
        "Procedure,sql_mode,Create Procedure,character_set_client,collation_connection,Database Collation",
        "Table,Create Table",
        "View,Create View,character_set_client,collation_connection",
        "Database",
        "Type,Name,Status",
        "Engine,Support,Comment,Transactions,XA,Savepoints",
        "Level,Code#,Message",
        "Pos#,Instruction",
        "Db,Name,Type,Definer,Modified,Created,Security_type,Comment,character_set_client,collation_connection,Database Collation",
        "Grants",
        "Table,Non_unique#,Key_name,Seq_in_index#,Column_name,Collation,Cardinality#,Sub_part#,Packed,Null,Index_type,Comment,Index_comment",
        "Type,Name,Status",
        "File,Type,Status",
        "File,Position#,Binlog_Do_DB,Binlog_Ignore_DB",
        "Type,Name,Status",
        "Database,Table,In_use#,Name_locked#",
        "Privilege,Context,Comment",
        "Pos#,Instruction",
        "Db,Name,Type,Definer,Modified,Created,Security_type,Comment,character_set_client,collation_connection,Database Collation",
        "Id#,User,Host,db,Command,Time#,State,Info",
        "Status,Duration",
        "Query_ID#,Duration,Query",
        "Server_id#,Host,Port#,Master_id#",
        "Slave_IO_State,Master_Host,Master_User,Master_Port#,Connect_Retry#,Master_Log_File,Read_Master_Log_Pos#,Relay_Log_File,Relay_Log_Pos#,Relay_Master_Log_File,Slave_IO_Running,Slave_SQL_Running",
        "Variable_name,Value",
        "Name,Engine,Version#,Row_format,Rows#,Avg_row_length#,Data_length#,Max_data_length#,Index_length#,Data_free#,Auto_increment#,Create_time,Update_time,Check_time,Collation,Checksum#,Create_options,Comment",
        "Tables_in_{0}",
        "Trigger,Event,Table,Statement,Timing,Created,sql_mode,Definer,character_set_client,collation_connection,Database Collation",
        "Variable_name,Value",
        "Level,Code#,Message",
    };

    /**
     * Rows under columns named by a list "A,B#,C?" (# a number column, ? a true/false one).
     */
    static ResultRows table(String columns, List<Object[]> rows) {
        String[] names = columns.split(",");
        int[] types = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // The trailing marker sets the type and is then stripped: "Level,Code#,Message" gives
            // names Level, Code, Message with types VARCHAR, INTEGER, VARCHAR.
            types[i] = names[i].endsWith("#") ? Types.INTEGER : names[i].endsWith("?") ? Types.BOOLEAN : Types.VARCHAR;
            names[i] = names[i].replaceAll("[#?]$", "");
        }
        return new ResultRows(names, types, rows);
    }

    private final Provider provider;
    private final SqlStatement statement;
    /**
     * The statement's parameters, handed on to SelectRunner.filter when the criteria are
     * evaluated.
     */
    private final List<Parameter> parameters;

    ShowRunner(Provider provider, SqlStatement statement, List<Parameter> parameters) {
        this.provider = provider;
        this.statement = statement;
        this.parameters = parameters;
    }

    ResultRows run() throws SQLException {
        SelectQuery query = statement.query;
        ShowStatement show = query instanceof ShowStatement ? (ShowStatement) query : null;
        // Any query that is not a ShowStatement (DESCRIBE) is answered as the COLUMNS kind.
        int kind = show == null ? ShowStatement.COLUMNS : show.getKind();
        // Without a schema in the statement, the session catalog names the database, which also
        // fills the {0} in Tables_in_{0}.
        String database = show == null || show.getSchema() == null ? provider.session.catalog : show.getSchema();
        boolean full = show != null && "FULL".equals(show.getScope());
        // SHOW FULL TABLES gets an extra Table_type column; width is counted after it is added, so
        // row() keeps or drops the type value to match.
        String columns = Messages.format(COLUMNS[kind], database) + (kind == ShowStatement.TABLES && full ? ",Table_type" : "");
        int width = columns.split(",").length;
        DataRow table = null;
        List<DataRow> tableColumns = new ArrayList<>();
        // Only these three kinds read one table, named by query.tableName; table stays null for
        // every other kind.
        if (kind == ShowStatement.COLUMNS || kind == ShowStatement.INDEXES || kind == ShowStatement.TABLE_CREATE) {
            tableColumns = provider.getColumns(query.tableName);
            table = provider.getTable(query.tableName);
        }
        List<Object[]> rows = new ArrayList<>();
        switch (kind) {
            case ShowStatement.TABLES:
            case ShowStatement.TABLE_STATUS:
                for (DataRow t : provider.getTables()) {
                    String type = isView(provider, t) ? "VIEW" : "BASE TABLE";
                    // Without FULL the width is 1, so row() drops the type; with FULL it is 2 and
                    // "VIEW" or "BASE TABLE" fills Table_type. TABLE_STATUS fills only Name and
                    // leaves its other columns null.
                    rows.add(kind == ShowStatement.TABLES ? row(width, t.getValue("tablename"), type) : row(width, t.getValue("tablename")));
                }
                break;
            case ShowStatement.PROCEDURE_STATUS:
                for (String name : Procedures.getNames()) {
                    // Each procedure is listed under Db (the session catalog), Name and Type.
                    rows.add(row(width, provider.session.catalog, name, "PROCEDURE"));
                }
                break;
            case ShowStatement.COLUMNS:
                for (DataRow column : tableColumns) {
                    String name = column.getValue("columnname");
                    boolean key = isKey(table, column);
                    // DESCRIBE t col: the columns that col matches.
                    if (query.columns.isEmpty() || SelectRunner.like(name, query.columns.get(0).name, null)) {
                        // A key column reads NO under Null and PRI under Key, any other column YES
                        // and empty; Default is always null and Extra empty.
                        rows.add(row(width, name, column.getValue("datatype"), key ? "NO" : "YES", key ? "PRI" : "", null, ""));
                    }
                }
                break;
            case ShowStatement.INDEXES:
                for (DataRow column : tableColumns) {
                    // Only key columns are reported, each as a PRIMARY index with Non_unique 0,
                    // Seq_in_index 1 and Collation A; the later columns stay null.
                    if (isKey(table, column)) {
                        rows.add(row(width, table.getValue("tablename"), 0, "PRIMARY", 1, column.getValue("columnname"), "A"));
                    }
                }
                break;
            case ShowStatement.TABLE_CREATE:
                List<String> lines = new ArrayList<>();
                for (DataRow column : tableColumns) {
                    String name = SqlDialect.DEFAULT.quote(column.getValue("columnname"));
                    // A key column gets NOT NULL, and its PRIMARY KEY line is added right after
                    // its own line, so it sits among the column lines rather than at the end.
                    lines.add(name + " " + column.getValue("datatype") + (isKey(table, column) ? " NOT NULL" : ""));
                    if (isKey(table, column)) {
                        lines.add("PRIMARY KEY (" + name + ")");
                    }
                }
                String tableName = table.getValue("tablename");
                // For a table Customer with key ListID and a column Name this gives CREATE TABLE
                // "Customer" ( followed, one per line, by "ListID" with its type and NOT NULL,
                // PRIMARY KEY ("ListID"), "Name" with its type, and a closing parenthesis.
                rows.add(row(width, tableName, "CREATE TABLE " + SqlDialect.DEFAULT.quote(tableName) + " (\n  " + String.join(",\n  ", lines) + "\n)"));
                break;
            case ShowStatement.DATABASES:
                // Only the session's own catalog is listed.
                rows.add(row(width, provider.session.catalog));
                break;
            case ShowStatement.VARIABLES:
                // The flag passed is true only for the GLOBAL scope.
                for (Map.Entry<String, String> e : provider.session.variables("GLOBAL".equals(show.getScope())).entrySet()) {
                    rows.add(row(width, e.getKey(), e.getValue()));
                }
                break;
            // Every other kind answers no rows, yet still carries its columns.
            default:
                break;
        }
        ResultRows answer = table(columns, rows);
        CriteriaNode criteria = query.criteria;
        // A comparison with no column (the LIKE form) is rebuilt against Name, or the first
        // column: SHOW TABLES LIKE 'Cust%' has no Name column, so it compares Tables_in_<db> like
        // 'Cust%'.
        if (criteria instanceof Comparison && ((Comparison) criteria).column.text.isEmpty()) {
            String column = java.util.Arrays.asList(answer.names).contains("Name") ? "Name" : answer.names[0];
            criteria = new Comparison(new Token(column, TokenType.Identifier), "like", ((Comparison) criteria).value);
        }
        // Filtering runs on the built rows with the answer's column names, so WHERE may use any of
        // them; names and types stay as built.
        return criteria == null ? answer : new ResultRows(answer.names, answer.types, SelectRunner.filter(statement, parameters, criteria, answer.names, rows));
    }

    /**
     * Whether a column of a table is its key (the ListID or TxnID element).
     */
    static boolean isKey(DataRow table, DataRow column) {
        // The table's "key" value is compared, ignoring case, with the column's
        // "other:columnname", not with its "columnname".
        return StringUtils.equalsIgnoreCase(table.getValue("key"), column.getValue("other:columnname"));
    }

    /**
     * Whether a table is one of the lists that cannot be changed, which the schema objects call
     * views.
     */
    static boolean isView(Provider provider, DataRow table) throws SQLException {
        // The provider is asked once for each table, so SHOW TABLES makes one schema lookup per
        // table listed.
        return !provider.getSchemaObjects(SchemaType.ST_VIEW, table.getValue("tablename"), true, true).isEmpty();
    }

    /**
     * Pads with null up to width and drops values past it: width 3 with values (a, b) gives [a, b,
     * null]; width 1 with (a, b) gives [a].
     */
    private static Object[] row(int width, Object... values) {
        Object[] row = new Object[width];
        System.arraycopy(values, 0, row, 0, Math.min(width, values.length));
        return row;
    }
}
