/*
 * Opens a driver connection before each test and checks answers the driver builds itself: SHOW and
 * DESCRIBE results, session variables set with SET and DECLARE and read back with SELECT, USE
 * changing the catalog, transaction statements that return an update count of 0, and
 * DatabaseMetaData calls with name patterns. Results are compared as lists of strings made by
 * rows, which joins the chosen columns of each row with | and turns SQL NULL into the text null,
 * so each expected value fixes column order and nulls.
 */
package ZenveRa;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SHOW, DESCRIBE, the session statements and DatabaseMetaData through DriverManager; none of them
 * sends a request, so the URL names a free port of this machine.
 */
class MetadataTest {
    /**
     * Replaced before each test by connect.
     */
    Connection c;

    @BeforeEach
    void connect() throws Exception {
        int port;
        // Port 0 lets the operating system pick a free port; try-with-resources closes the socket
        // before the connection opens, so nothing listens there.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        c = DriverManager.getConnection("jdbc:quickbooks:URL=http://127.0.0.1:" + port + "/");
    }

    /** The rows of a result, each its columns (1..n, or the one given) joined by |. */
    static List<String> rows(ResultSet rs, int... columns) throws SQLException {
        List<String> rows = new ArrayList<>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            // Runs over the given columns, or all n when none are given; rows(rs, 3, 4) yields
            // "value3|value4" for each row.
            for (int i = 1; i <= (columns.length > 0 ? columns.length : n); i++) {
                // StringBuilder appends a null String as the text null, which is why expected rows
                // contain null.
                row.append(i > 1 ? "|" : "").append(rs.getString(columns.length > 0 ? columns[i - 1] : i));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    List<String> query(String sql, int... columns) throws SQLException {
        return rows(c.createStatement().executeQuery(sql), columns);
    }

    @Test
    void showListsWhatTheSchemaHolds() throws Exception {
        List<String> tables = query("SHOW TABLES");
        // Nine entries: seven tables and the two views that the other tests list.
        assertEquals(9, tables.size());
        assertTrue(tables.containsAll(List.of("Accounts", "Deposits", "TxnDeleted")));
        assertEquals(List.of("Accounts"), query("SHOW TABLES LIKE 'A%'"));
        List<String> columns = query("SHOW COLUMNS FROM Accounts");
        // Six columns per row: name, type, nullability, key, a null default and an empty last
        // column, hence the trailing |.
        assertEquals("ID|varchar|NO|PRI|null|", columns.get(0));
        // Balance is the tenth column of Accounts, so index 9.
        assertEquals("Balance|decimal|YES||null|", columns.get(9));
        assertEquals(columns, query("DESCRIBE Accounts"));
        assertEquals(List.of("QuickBooks"), query("SHOW DATABASES"));
        ResultSet engines = c.createStatement().executeQuery("SHOW ENGINES");
        assertEquals("Engine", engines.getMetaData().getColumnName(1));
        // SHOW ENGINES has named columns but no rows.
        assertFalse(engines.next());
        SQLException e = assertThrows(SQLException.class, () -> query("SHOW FOO"));
        assertTrue(e.getMessage().contains("Syntax error"), e.getMessage());
    }

    @Test
    void showFiltersAndItsOtherKinds() throws Exception {
        // WHERE refers to the SHOW result's own column names, and OR joins the two conditions.
        assertEquals(List.of("Vendors|BASE TABLE", "ListDeleted|VIEW", "TxnDeleted|VIEW"),
            query("SHOW FULL TABLES WHERE Tables_in_QuickBooks = 'Vendors' OR Table_type = 'VIEW'"));
        // 'get%' matches GetDeposit and GetTables regardless of case, leaving DeleteObject out.
        assertEquals(List.of("QuickBooks|GetDeposit|PROCEDURE", "QuickBooks|GetTables|PROCEDURE"), query("SHOW PROCEDURE STATUS LIKE 'get%'", 1, 2, 3));
        assertEquals(List.of("TimeCreated", "TimeModified"), query("SHOW COLUMNS FROM Deposits LIKE 'time%'", 1));
        assertEquals(List.of("Sublevel|int"), query("SHOW COLUMNS FROM Accounts WHERE Type = 'int'", 1, 2));
        assertEquals(List.of("Name"), query("DESCRIBE Classes Name", 1));
        // The second FROM names the schema; the parse check below shows the parser keeps it even
        // with no context.
        assertEquals(List.of("Deposits|0|PRIMARY|1|ID"), query("SHOW INDEX FROM Deposits FROM QuickBooks", 1, 2, 3, 4, 5));
        assertEquals("db", ((ShowStatement) SqlStatement.parse("SHOW KEYS FROM t FROM db", (QueryContext) null).query).getSchema());
        String create = query("SHOW CREATE TABLE Classes", 2).get(0);
        // The DDL is in column 2 and quotes identifiers with ", the same string
        // getIdentifierQuoteString reports.
        assertTrue(create.startsWith("CREATE TABLE \"Classes\" (\n  \"ID\" varchar NOT NULL,\n  PRIMARY KEY (\"ID\"),"), create);
        assertEquals(List.of("Accounts|null"), query("SHOW TABLE STATUS LIKE 'acc%'", 1, 2));
        // Without a filter, TABLE STATUS still has its full 18 columns.
        assertEquals(18, c.createStatement().executeQuery("SHOW TABLE STATUS").getMetaData().getColumnCount());
        assertEquals(List.of(), query("SHOW GRANTS"));
        SQLException e = assertThrows(SQLException.class, () -> query("SHOW COLUMNS FROM Nothing"));
        assertTrue(e.getMessage().contains("Nothing"), e.getMessage());
    }

    @Test
    void sessionStatementsAndTheirReadBack() throws Exception {
        Statement st = c.createStatement();
        // SET reports an update count of 0.
        assertEquals(0, st.executeUpdate("SET @a = 5"));
        ResultSet rs = st.executeQuery("SELECT @a");
        assertTrue(rs.next());
        assertEquals(5, rs.getInt(1));
        // Both statements of a batch run; the last one's rows are the answer.
        assertEquals(List.of("6"), query("SET @a = 6; SELECT @a"));
        st.execute("SET NAMES latin1, @b = 'x'");
        assertEquals(List.of("x|null"), query("SELECT @b, @nothing"));
        // SET NAMES changed the session's client and connection character sets, while GLOBAL reads
        // still show utf8.
        assertEquals(List.of("character_set_client|latin1", "character_set_connection|latin1"), query("SHOW VARIABLES LIKE 'character_set_c%'"));
        assertEquals(List.of("character_set_client|utf8"), query("SHOW GLOBAL VARIABLES LIKE 'character_set_client'"));
        // Afterwards collation_connection is utf8mb4_bin, CHARACTER SET ascii sets client and
        // results to ascii, and connection keeps utf8mb4 from SET NAMES.
        st.execute("SET NAMES utf8mb4 COLLATE utf8mb4_bin, CHARACTER SET ascii");
        assertEquals(List.of("utf8mb4_bin|ascii|utf8mb4|ascii"),
            query("SELECT @@collation_connection, @@session.character_set_client, @@character_set_connection, @@character_set_results"));
        st.execute("SET GLOBAL g = 1, SESSION s = 2");
        // s was set only for the session, so @@GLOBAL.s is null while @@s is 2.
        assertEquals(List.of("1|null|2"), query("SELECT @@GLOBAL.g, @@GLOBAL.s, @@s"));
        st.execute("DECLARE @d INT = 7, @e VARCHAR(10)");
        // AS gives the label d, and @e, declared without a value, reads as null.
        rs = st.executeQuery("SELECT @d AS d, @e");
        assertEquals("d", rs.getMetaData().getColumnLabel(1));
        assertEquals(List.of("7|null"), rows(rs));

        assertEquals(0, st.executeUpdate("USE Other"));
        assertEquals("Other", c.getCatalog());
        // After USE, getTables reports the new catalog in column 1 while the schema stays the
        // same.
        assertEquals(List.of("Other|QuickBooks|Accounts"), rows(c.getMetaData().getTables(null, null, "Accounts", null), 1, 2, 3));
        assertEquals(List.of("Other"), query("SHOW DATABASES"));
        for (String sql : new String[] {"COMMIT", "ROLLBACK", "LOCK TABLES Accounts READ", "UNLOCK TABLES", "START TRANSACTION"}) {
            assertEquals(0, st.executeUpdate(sql), sql);
        }
        // commit and rollback on the connection must not throw.
        c.commit();
        c.rollback();
    }

    @Test
    void databaseMetaData() throws Exception {
        DatabaseMetaData md = c.getMetaData();
        assertEquals("QuickBooks", md.getDatabaseProductName());
        assertEquals("13.0", md.getDatabaseProductVersion());
        assertEquals(13, md.getDatabaseMajorVersion());
        assertEquals("15.0.5998.0", md.getDriverVersion());
        assertEquals("\"", md.getIdentifierQuoteString());
        // Columns 3 and 4 are TABLE_NAME and TABLE_TYPE.
        assertEquals(List.of("Accounts|TABLE"), rows(md.getTables(null, null, "A%", null), 3, 4));
        assertEquals(List.of("ListDeleted|VIEW", "TxnDeleted|VIEW"), rows(md.getTables(null, null, "%", new String[] {"VIEW"}), 3, 4));
        assertEquals(List.of(), rows(md.getTables("Elsewhere", null, "%", null)));
        // The schema pattern matches, a null table pattern means every table, and type TABLE drops
        // the two views: 9 − 2 = 7.
        assertEquals(7, rows(md.getTables("QuickBooks", "Quick%", null, new String[] {"TABLE"})).size());
        // _ matches one character, so Cust_mers finds Customers; columns 5, 6 and 17 are DATA_TYPE
        // (12 is Types.VARCHAR), TYPE_NAME and ORDINAL_POSITION.
        assertEquals(List.of("Customers|FullName|12|varchar|3", "Customers|FirstName|12|varchar|8"),
            rows(md.getColumns(null, null, "Cust_mers", "F%Name"), 3, 4, 5, 6, 17));
        // The escaped underscore matches a literal _, so only column names containing one are
        // listed, across every table.
        assertEquals(List.of("BillAddress_Addr1", "BillAddress_City"), rows(md.getColumns(null, null, null, "%\\_%"), 4));
        ResultSet balance = md.getColumns(null, null, "Vendors", "Balance");
        assertTrue(balance.next());
        assertEquals(Types.DECIMAL, balance.getInt("DATA_TYPE"));
        // A lower-case name still finds Deposits, but Dep% finds nothing, so this name is matched
        // as a name, not as a pattern.
        assertEquals(List.of("Deposits|ID|1"), rows(md.getPrimaryKeys(null, null, "deposits"), 3, 4, 5));
        assertEquals(List.of(), rows(md.getPrimaryKeys(null, null, "Dep%")));
        // One row: schema and catalog carry the same name.
        assertEquals(List.of("QuickBooks|QuickBooks"), rows(md.getSchemas()));
        assertEquals(List.of(), rows(md.getSchemas(null, "X%")));
        assertEquals(List.of("QuickBooks"), rows(md.getCatalogs()));
        assertEquals(List.of("TABLE", "VIEW"), rows(md.getTableTypes()));
        assertEquals(List.of("DeleteObject", "GetDeposit", "GetTables"), rows(md.getProcedures(null, null, "%"), 3));
        assertEquals(List.of(), rows(md.getProcedures(null, "Other", null)));
        // Columns 5, 12, 14 and 18 are COLUMN_TYPE (1 is procedureColumnIn), NULLABLE, COLUMN_DEF
        // and ORDINAL_POSITION.
        assertEquals(List.of("GetDeposit|id|1|12|0|null|1", "GetDeposit|outputitem|1|12|1|transaction|2"),
            rows(md.getProcedureColumns(null, null, "GetDep%", null), 3, 4, 5, 6, 12, 14, 18));
        // d_n matches dsn through the one-character wildcard.
        assertEquals(List.of("GetTables|dsn"), rows(md.getProcedureColumns(null, null, null, "d_n"), 3, 4));
        // Types come in DATA_TYPE order, each code a java.sql.Types value: DECIMAL 3, INTEGER 4,
        // VARCHAR 12, BOOLEAN 16, DATE 91, TIMESTAMP 93.
        assertEquals(List.of("decimal|3", "int|4", "varchar|12", "bool|16", "date|91", "datetime|93"), rows(md.getTypeInfo(), 1, 2));
    }
}
