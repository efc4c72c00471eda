/*
 * Serves a server-side cursor for a single SELECT statement and answers each request with TDS
 * tokens. The constructor reads the SQL text and option values from RPC parameters and assigns a
 * cursor id. open runs the query and sends column, table and column-info metadata plus the output
 * values. fetch re-runs the SQL as an offset/limit page and streams the rows back.
 * executeOperation builds and runs INSERT or positioned UPDATE statements. Fetched rows are cached
 * in cursorRows, keyed by absolute 1-based row number, and currentRow is the base that positioned
 * operations add their relative row number to.
 */
package ZenveRa;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CursorCommand extends TdsCommand {

    /**
     * Shared by every instance; nextCursorId increments it, so ids run from 1 to 16777215 and then
     * start again at 1.
     */
    private static int lastCursorId = 0;
    private static int OP_NONE = 0;
    /**
     * Compared by exact equality in executeOperation: only OP_INSERT (4) and OP_UPDATE |
     * OP_SETPOSITION (0x21) are accepted.
     */
    private static int OP_UPDATE = 0x0001;
    private static int OP_DELETE = 0x0002;
    private static int OP_INSERT = 0x0004;
    private static int OP_REFRESH = 0x0008;
    private static int OP_LOCK = 0x0010;
    private static int OP_SETPOSITION = 0x0020;
    private static int OP_ABSOLUTE = 0x0040;

    /**
     * Scroll types and concurrency options use separate bits of one flag space, so a single int
     * can carry one of each.
     */
    public final static int TYPE_FORWARD_ONLY = 0x0001;
    public final static int TYPE_KEYSET = 0x0002;
    public final static int TYPE_DYNAMIC = 0x0004;
    public final static int TYPE_STATIC = 0x0008;
    public final static int CONCUR_READ_ONLY = 0x0010;
    public final static int CONCUR_UPDATABLE = 0x0020;
    public final static int CONCUR_SCROLL_LOCKS = 0x0080;
    public final static int CONCUR_OPTIMISTIC = 0x0100;
    public final static int OPT_AUTO_CLOSE = 0x0200;
    public final static int OPT_BATCH = 0x0400;
    /**
     * fetch accepts a request only when the FETCH_ABSOLUTE bit is set in the fetch type.
     */
    public final static int FETCH_FIRST = 0x0001;
    public final static int FETCH_NEXT = 0x0002;
    public final static int FETCH_PRIOR = 0x0004;
    public final static int FETCH_LAST = 0x0008;
    public final static int FETCH_ABSOLUTE = 0x0010;
    public final static int FETCH_RELATIVE = 0x1000;
    public final static int FETCH_REFRESH = 0x2000;
    public final static int FETCH_INFO = 0x4000;
    public final static int FETCH_BOOKMARK = 0x8000;
    public final static int ROW_COUNT = 0x00010000;
    public final static int ROW_LOCK = 0x00020000;
    public final static int PAGE_LOCK = 0x00040000;
    public final static int TABLE_LOCK = 0x00080000;
    public final static int DB_LOCK = 0x00100000;

    private TdsConnection connection;
    private int cursorId;
    private String sqlText;
    private int scrollOptions;
    private int concurrencyOptions;
    private int fetchSize;
    private long tdsVersion;
    /**
     * Absolute row number of the cursor position; -1 until a fetch or fetchAt sets it.
     * storeCursorRow and currentCursorRow both key on it, so it must be set before a row is
     * stored.
     */
    private int currentRow;
    /**
     * Caches a CursorPosition per absolute row number so that positioned updates can build their
     * WHERE clause without re-reading the row.
     */
    private Hashtable<Integer, CursorPosition> cursorRows;

    public CursorCommand(TdsConnection connection, RpcParameter[] params) throws TdsException {
        this.currentRow = -1;
        this.cursorRows = new Hashtable<Integer, CursorPosition>();
        this.connection = connection;
        // Reads params[1] to params[4] (params[0] is not read); more than five parameters fail
        // here. With fewer than five, the indexing fails inside the try block below and is
        // reported with code 16.
        if (params.length > 5) {
            throw new TdsException(16, "Parameters are invalid.");
        }
        try {
            this.tdsVersion = this.connection.getTdsVersion();
            this.cursorId = nextCursorId();
            this.sqlText = (String) params[1].value;
            // A null option value counts as 0; a non-Integer value fails the cast and is also
            // turned into a TdsException.
            this.scrollOptions = ((params[2].value == null) ? 0 : ((int) params[2].value));
            this.concurrencyOptions = ((params[3].value == null) ? 0 : ((int) params[3].value));
            this.fetchSize = ((params[4].value == null) ? 0 : ((int) params[4].value));
            this.currentRow = -1;
        } catch (Exception ex) {
            throw new TdsException(16, StringUtils.toMessage(ex));
        }
    }

    public void open() throws TdsException {
        try {
            SqlStatement2 statement = SqlStatement2.parse(this.sqlText);
            TableName table = SqlStatement2.parseTableName(statement.getStatement().tableName);
            DatabaseInfo databaseInfo = connection.getDatabase(table.database);
            // The query runs as TYPE_KEYSET, and its reader supplies both the column metadata and
            // the key flags that sendColumnInfo reports.
            ResultSetReader rowReader = executeQuery(connection, statement, TYPE_KEYSET, databaseInfo, null);

            PacketWriter writer = new PacketWriter();
            // The order matters: column metadata with ROWSTAT, then table names, then per-column
            // info. The helpers send with the last flag false; only the final send below passes
            // true.
            sendRowStatus(this.connection, rowReader, writer);
            sendTableInfo(this.connection, table, writer);
            sendColumnInfo(this.connection, rowReader, writer);
            TokenWriter.writeDoneInProc(writer, this.tdsVersion, (short) 17, (short) 193, 0x0000L);
            TokenWriter.writeReturnStatus(writer, 0);
            ColumnTypes dataType = ColumnTypes.INT;

            // Output value 0 carries the cursor id that the client passes back on later fetch and
            // operation calls.
            TokenWriter.writeReturnValue(writer, this.tdsVersion, (short) 0, null, (byte) 1, 0, (short) 0, dataType, cursorId);

            // Bit 0x20000 is tested first, so when both bits are set TYPE_KEYSET is reported. When
            // neither bit is set, output value 2 is not written at all.
            if ((this.scrollOptions & 0x20000) > 0) {
                TokenWriter.writeReturnValue(writer, this.tdsVersion, (short) 2, null, (byte) 1, 0, (short) 0, dataType, TYPE_KEYSET);
            } else if ((this.scrollOptions & 0x10000) > 0) {
                TokenWriter.writeReturnValue(writer, this.tdsVersion, (short) 2, null, (byte) 1, 0, (short) 0, dataType, TYPE_FORWARD_ONLY);
            }
            // Output value 3 is always TYPE_DYNAMIC (4), and output value 4 is always 0xffff,
            // whatever options were requested.
            TokenWriter.writeReturnValue(writer, this.tdsVersion, (short) 3, null, (byte) 1, 0, (short) 0, dataType, TYPE_DYNAMIC);
            TokenWriter.writeReturnValue(writer, this.tdsVersion, (short) 4, null, (byte) 1, 0, (short) 0, dataType, 0xffff);

            TokenWriter.writeDoneProc(writer, this.tdsVersion, (short) 0, (short) 0xe0, 0x0000L);
            sendPacket(this.connection, (short) 4, writer, true);
        }
        catch (Exception ex) {
            throw new TdsException(0, StringUtils.toMessage(ex));
        }
    }

    public void close() throws TdsException {
        try {
            // Does not release cursorRows or touch the database; it only answers with a zero
            // return status and a done-proc token.
            PacketWriter writer = new PacketWriter();
            TokenWriter.writeReturnStatus(writer, 0);
            TokenWriter.writeDoneProc(writer, this.tdsVersion, (short) 0, (short) 0xe0, 0x0000L);
            sendPacket(this.connection, (short) 4, writer, true);
        } catch (Exception ex) {
            throw new TdsException(0, StringUtils.toMessage(ex));
        }
    }

    public void fetch(RpcParameter[] params, boolean resultRequired) throws TdsException {
        try {
            // Null parameter values default to 0, so a missing fetch type has no FETCH_ABSOLUTE
            // bit and is rejected just below.
            int fetchType = (params[1].value == null) ? 0 : ((int) params[1].value);
            int rowNum = (params[2].value == null) ? 0 : ((int) params[2].value);
            int nRows = (params[3].value == null) ? 0 : ((int) params[3].value);
            SqlStatement2 statement = SqlStatement2.parse(this.sqlText);
            // fetchType & FETCH_ABSOLUTE is either 0 or 16, so this rejects every fetch type
            // without the absolute bit, including FETCH_NEXT alone.
            if ((fetchType & FETCH_ABSOLUTE) <= 1) {
                throw new TdsException(0, "Not support TDS Exception");
            }
            if (!(statement.getStatement() instanceof SelectQuery2)) {
                throw new TdsException(0, "Not support TDS Exception");
            }
            // rowNum is 1-based. For example, rowNum 11 with nRows 10 becomes offset 10 and limit
            // 10, returning rows 11 to 20.
            SqlStatement2 pageStatement = SqlStatement2.parse(buildCursorSql((SelectQuery2) statement.getStatement(), nRows, rowNum));
            TableName table = SqlStatement2.parseTableName(statement.getStatement().tableName);
            DatabaseInfo databaseInfo = connection.getDatabase(table.database);
            ResultSetReader rowReader = executeQuery(connection, pageStatement, 0, databaseInfo, null);
            PacketWriter writer = new PacketWriter();
            sendRows(this.connection, rowReader, writer, rowNum, resultRequired);
            // sendRows leaves currentRow at the last row sent, so it is reset to the first row of
            // the block. Relative row numbers in executeOperation then count from here: after
            // fetching at 11, relative row 3 maps to key 13.
            this.setCursorRow(rowNum);
            TokenWriter.writeDoneInProc(writer, this.tdsVersion, (short) 17, (short) 0xc1, 0x0000L);
            TokenWriter.writeReturnStatus(writer, 0);
            TokenWriter.writeDoneProc(writer, this.tdsVersion, (short) 0, (short) 0xe0, 0x0000L);
            sendPacket(this.connection, (short) 4, writer, true);
        } catch (Exception ex) {
            throw new TdsException(0, StringUtils.toMessage(ex));
        }
    }

    public void executeOperation(RpcParameter[] params) throws TdsException {
        try {
            PacketWriter writer = new PacketWriter();
            // No null defaults here, so a null operation, row number or table name fails the cast
            // or the parse and comes back as a TdsException with code 0.
            int operation = (int) params[1].value;
            int rowNum = (int) params[2].value;
            // Only table.name goes into the generated SQL; table.database just selects the
            // DatabaseInfo to run against.
            TableName table = SqlStatement2.parseTableName((String) params[3].value);
            DatabaseInfo databaseInfo = connection.getDatabase(table.database);
            if (operation == OP_INSERT) {
                if (params.length < 5) {
                    throw new TdsException(0, "Invalid parameters of cursor operation insert.");
                }
                List<Parameter> updateParams = new ArrayList<Parameter>();
                StringBuffer values = new StringBuffer();
                StringBuffer sql = new StringBuffer();
                sql.append("INSERT INTO ").append(table.name).append(" (");
                for (int i = 4; i < params.length; i++) {
                    // substring(1) drops the first character of each parameter name, so "@Price"
                    // becomes column "Price" and placeholder "@Price". Parameters from index 4
                    // onward become the column list, e.g. "INSERT INTO t (A,B) VALUES (@A,@B)".
                    String fieldName = params[i].name.substring(1);
                    Object fieldValue = params[i].value;
                    updateParams.add(new Parameter(fieldName, fieldValue));
                    sql.append(fieldName);
                    if (i < params.length - 1) {
                        sql.append(",");
                    }
                    values.append("@").append(fieldName);
                    if (i < params.length - 1) {
                        values.append(",");
                    }
                }
                sql.append(") VALUES (").append(values.toString()).append(")");
                SqlTextBuilder parsedStmt = SqlTextBuilder.parseSingle(sql.toString());
                int[] rowsAffected = new int[1];
                this.executeUpdate(parsedStmt, databaseInfo, updateParams, rowsAffected);
                TokenWriter.writeDoneInProc(writer, this.tdsVersion, (short) 17, (short) 195, rowsAffected[0]);
            } else if (operation == (OP_UPDATE | OP_SETPOSITION)) {
                if (params.length < 5) {
                    throw new TdsException(0, "Invalid parameters of cursor operation update.");
                }
                // Converts the 1-based relative row into an absolute key: base currentRow 11 with
                // rowNum 3 gives key 13.
                CursorPosition row = this.cursorRows.get(this.getCursorRow() + rowNum - 1);
                if (row == null) {
                    // fetchAt loads one row and moves currentRow to that absolute position, so
                    // currentCursorRow reads it back and later positioned operations count from
                    // the new base.
                    fetchAt(this.connection, this.getCursorRow() + rowNum - 1, 1);
                    row = currentCursorRow();
                }
                if (row == null) {
                    throw new TdsException(0, "Invalid cursor state.");
                }
                List<Parameter> updateParams = new ArrayList<Parameter>();
                StringBuffer sql = new StringBuffer();
                sql.append("UPDATE ").append(table.name).append(" SET ");
                for (int i = 4; i < params.length; i++) {
                    String fieldName = params[i].name.substring(1);
                    Object fieldValue = params[i].value;
                    updateParams.add(new Parameter(fieldName, fieldValue));
                    sql.append(fieldName);
                    sql.append("=@").append(fieldName);
                    if (i < params.length - 1) {
                        sql.append(",");
                    }
                }
                // Every parameter except the last is followed by a comma, giving e.g. "UPDATE t
                // SET A=@A,B=@B WHERE ..."; the cached row supplies the key condition and its
                // bound values.
                sql.append(" WHERE ");
                sql.append(row.getWhereClause());
                updateParams.addAll(row.getKeyParameters());
                SqlTextBuilder parsedStmt = SqlTextBuilder.parseSingle(sql.toString());
                // A one-element array serves as an out-parameter for the affected row count, which
                // is then reported in the done-in-proc token.
                int[] rowsAffected = new int[1];
                executeUpdate(parsedStmt, databaseInfo, updateParams, rowsAffected);
                TokenWriter.writeDoneInProc(writer, this.tdsVersion, (short) 17, (short) 195, rowsAffected[0]);
            } else {
                throw new TdsException(0, "Unsupported cursor command.");
            }
            TokenWriter.writeReturnStatus(writer, 0);
            TokenWriter.writeDoneProc(writer, this.tdsVersion, (short) 0, (short) 0xe0, 0x0000L);
            sendPacket(this.connection, (short) 4, writer, true);
        }
        catch (Exception ex) {
            throw new TdsException(0, StringUtils.toMessage(ex));
        }
    }

    @Override
    public void prepare(TdsConnection connection, SqlStatement2 statement, Object[] parameters) throws TdsException {
    }

    /**
     * Returns the id written as output value 0 by open.
     */
    public int getCursorId() {
        return this.cursorId;
    }

    // Writes the column metadata with an extra ROWSTAT column appended.
    private void sendRowStatus(TdsConnection conn, RowSource dataSource, PacketWriter writer) throws IOException, TdsException {
        ColumnMeta[] columns = dataSource.getColumns();
        int nColumns = columns.length;
        // One extra slot is added for ROWSTAT.
        ColumnMeta[] cursorColumns = new ColumnMeta[nColumns + 1];
        for (int i = 0; i < nColumns; i++) {
            cursorColumns[i] = columns[i];
        }
        ColumnMeta column = new ColumnMeta();
        column.name = "ROWSTAT";
        column.type = ColumnTypes.INT.code;
        column.size = (int) ColumnTypes.INT.size;
        column.key = false;
        column.precision = ColumnTypes.INT.precision;
        column.scale = ColumnTypes.INT.scale;
        // ROWSTAT sits at index nColumns, matching column number nColumns + 1 in sendColumnInfo
        // and the trailing INT value that sendRows writes for each row.
        cursorColumns[nColumns] = column;
        writeColumnMetadata(conn, dataSource.getTableInfo(), cursorColumns, writer);
    }

    private int sendRows(TdsConnection conn, RowSource dataSource, PacketWriter writer, int startRow, boolean resultRequired) throws IOException, TdsException {
        long tdsVersion = conn.getTdsVersion();
        ValueEncoder encoder = conn.getEncoder();
        int rowCount = 0;
        ColumnMeta[] columns = dataSource.getColumns();
        int nColumns = columns.length;
        // Rows are written only when a result is requested; otherwise this method throws, and the
        // exception is rethrown by fetch.
        if (resultRequired) {
            writer.writeByte(-127);
            writer.writeShort(65535);
            try {
                while (dataSource.next()) {
                    writer.writeByte(-47);
                    Object[] row = new Object[nColumns];
                    // currentRow must be set before storeCursorRow, because the position is stored
                    // under currentRow; row k of the block goes under startRow + k.
                    this.setCursorRow(startRow + rowCount);
                    storeCursorRow(createCursorRow(dataSource, columns));
                    for (int j = 0; j < nColumns; ++j) {
                        row[j] = dataSource.getValue(j);
                        // Values are encoded with the per-column type, size, precision and scale
                        // arrays, indexed in the same order as dataSource.getColumns().
                        TokenWriter.writeValue(writer, tdsVersion, columnTypes[j], encoder, columnSizes[j], columnPrecisions[j], columnScales[j], row[j]);
                    }
                    // Appends the ROWSTAT value 1 after the real columns, so each row has nColumns
                    // + 1 values, matching the metadata.
                    TokenWriter.writeValue(writer, tdsVersion, ColumnTypes.INT.code, encoder, (int) ColumnTypes.INT.size, ColumnTypes.INT.precision, ColumnTypes.INT.scale, 1);
                    ++rowCount;
                    // A partial packet is sent after each row, so large blocks are streamed rather
                    // than buffered whole.
                    this.sendPartialPacket(conn, (short) 4, writer, 0);
                }
            }
            catch (Exception ex) {
                throw new TdsException(16, StringUtils.toMessage(ex));
            }
            return rowCount;
        }
        throw new TdsException(0, "Unsupported fetch command");
    }

    private void sendTableInfo(TdsConnection conn, TableName table, PacketWriter writer) throws TdsException {
        String[] tableNames = { table.database, table.schema, table.name };
        TokenWriter.writeTableName(writer, this.connection.getTdsVersion(), tableNames);
        sendPacket(conn, (short) 4, writer, false);
    }

    private void sendColumnInfo(TdsConnection conn, RowSource dataSource, PacketWriter writer) throws TdsException {
        try {
            ColumnMeta[] columns = dataSource.getColumns();
            int nColumns = columns.length;
            writer.writeByte(-91);
            // Each entry written by writeColumnInfo takes three bytes (column number, table
            // number, status), so the length is (nColumns + 1) * 3; two columns give 9.
            writer.writeShort((nColumns + 1) * 3);
            for (int i = 0; i < nColumns; ++i) {
                // Key columns get status 8 and others 0, all tied to table 1. The ROWSTAT entry
                // below uses table 0 and status 20.
                int status = columns[i].key ? 8 : 0;
                TokenWriter.writeColumnInfo(writer, (byte) (i + 1), (byte) 1, (byte) status);
            }
            TokenWriter.writeColumnInfo(writer, (byte) (nColumns + 1), (byte) 0, (byte) 20);
            sendPacket(conn, (short) 4, writer, false);
        }
        catch (Exception ex) {
            throw new TdsException(0, StringUtils.toMessage(ex));
        }
    }

    private String buildCursorSql(SelectQuery2 query, int fetchSize, int rowNum) throws TdsException {
        try {
            // offset and limit are set on the result of query.copy() rather than on query; rowNum
            // 1 gives offset 0.
            SelectQuery2 copySelect = (SelectQuery2) query.copy();
            copySelect.offset = rowNum - 1;
            copySelect.limit = fetchSize;
            return SqlTextBuilder.fromCommand(copySelect).getSql();
        }
        catch (Exception ex) {
            throw new TdsException(0, StringUtils.toMessage(ex));
        }
    }

    /**
     * Runs the same paged query as fetch, but only to refill cursorRows; nothing is sent to the
     * client. currentRow ends at the last row read, or stays unchanged if no row comes back.
     */
    private void fetchAt(TdsConnection connection, int rowNum, int fetchSize) throws TdsException {
        try {
            SqlStatement2 statement = SqlStatement2.parse(this.sqlText);
            if (!(statement.getStatement() instanceof SelectQuery2)) {
                throw new TdsException(0, "Not support TDS Exception");
            }
            SqlStatement2 pageStatement = SqlStatement2.parse(buildCursorSql((SelectQuery2) statement.getStatement(), fetchSize, rowNum));
            DatabaseInfo databaseInfo = connection.getDatabase(SqlStatement2.parseTableName(statement.getStatement().tableName).database);
            ResultSetReader rowReader = executeQuery(this.connection, pageStatement, 0, databaseInfo, null);
            int index = 0;
            ColumnMeta[] columns = rowReader.getColumns();
            while (rowReader.next()) {
                this.setCursorRow(rowNum + index);
                this.storeCursorRow(this.createCursorRow(rowReader, columns));
                ++index;
            }
        } catch (Exception ex) {
            throw new TdsException(0, StringUtils.toMessage(ex));
        }
    }

    private static int nextCursorId() {
        // Wraps at 16777215, so the id after 16777215 is 1 and 0 is never returned.
        if (CursorCommand.lastCursorId == 16777215) {
            CursorCommand.lastCursorId = 0;
        }
        CursorCommand.lastCursorId++;
        return lastCursorId;
    }

    private void executeUpdate(SqlTextBuilder preparedStmt, DatabaseInfo databaseInfo, List<Parameter> updateParams, int[] rowsAffected) throws TdsException {
        try {
            Session s = new Session();
            s.setDatabase(databaseInfo);
            // The session and the builder are created fresh for each update, and the parameters
            // are added before execute so that the @name placeholders resolve.
            s.setMode(1);
            s.setStatement(preparedStmt);
            QueryBuilder qb = new QueryBuilder(databaseInfo);
            qb.session = s;
            qb.mode = 0;
            qb.provider = s.getConnection();
            if (updateParams != null) {
                for (Parameter p : updateParams) {
                    qb.getParameters().add(p);
                }
            }
            qb.execute(preparedStmt);
            // The affected count is read from the builder's provider after execute and is written
            // only when the caller passes a non-empty array.
            if (rowsAffected != null && rowsAffected.length > 0) {
                rowsAffected[0] = qb.provider.getAffectedRows();
            }
        }
        catch (Exception ex) {
            // Every failure inside the update, including SQL errors, is reported with code 15.
            throw new TdsException(15, StringUtils.toMessage(ex));
        }
    }

    private void storeCursorRow(CursorPosition position) {
        // Replaces any position already cached for currentRow, so refetching a row overwrites its
        // old entry.
        if (this.cursorRows.containsKey(this.currentRow)) {
            this.cursorRows.remove(this.currentRow);
        }
        this.cursorRows.put(this.currentRow, position);
    }

    /**
     * Returns null when nothing is cached for currentRow; executeOperation treats that as an
     * invalid cursor state.
     */
    private CursorPosition currentCursorRow() {
        if (this.cursorRows.containsKey(this.currentRow)) {
            return this.cursorRows.get(this.currentRow);
        }
        return null;
    }

    private int getCursorRow() {
        return this.currentRow;
    }

    private void setCursorRow(int rowNum) {
        this.currentRow = rowNum;
    }

    /**
     * Wraps the current row of dataSource, and the update path later takes its WHERE clause and
     * key parameters from the result.
     */
    private CursorPosition createCursorRow(RowSource dataSource, ColumnMeta[] columns) throws TdsException {
        return new RowCursor(dataSource, columns);
    }
}
