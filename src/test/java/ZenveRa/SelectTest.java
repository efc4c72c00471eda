/*
 * End-to-end JDBC tests: each statement goes through DriverManager with a
 * "jdbc:quickbooks:URL=..." string to the HTTP server started by QbRequestWorkerTest.start, whose
 * output lines collect in the standIn queue. rows() runs a prepared statement and returns each
 * row's columns joined by '|'; bodies() gathers the "request body " lines printed since rows
 * cleared the queue, so tests can check which qbXML filters a WHERE clause became. Tests compare
 * SELECT * columns with the Provider schema, then check criteria translation, ORDER BY, LIMIT,
 * JOIN, GROUP BY and column functions, paging, error messages, and logging at each verbosity.
 */
package ZenveRa;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SELECT through DriverManager against the Remote Connector stand-in and its company file.
 */
class SelectTest {
    /**
     * Receives every line the server prints; rows() clears it and bodies() drains it.
     */
    static final BlockingQueue<String> standIn = new LinkedBlockingQueue<>();
    static String url;

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // Reuses QbRequestWorkerTest's launcher, which also records the process in that class's
        // shared list.
        url = QbRequestWorkerTest.start(standIn);
    }

    @AfterAll
    static void stop() {
        // Destroys every process in that shared list, including any QbRequestWorkerTest started in
        // the same JVM.
        QbRequestWorkerTest.stop();
    }

    static Connection connect(String settings) throws SQLException {
        // Extra settings such as "Pagesize=2" or a log file follow the URL after ';'.
        return DriverManager.getConnection("jdbc:quickbooks:URL=" + url + ";" + settings);
    }

    /** The values of one column of a query's rows, as text. */
    static List<String> rows(Connection c, String sql, Object... parameters) throws SQLException {
        // Cleared before the query runs, so bodies() sees only this query's requests.
        standIn.clear();
        try (PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameters are numbered from 1.
                st.setObject(i + 1, parameters[i]);
            }
            List<String> rows = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    StringBuilder row = new StringBuilder(rs.getString(1));
                    for (int i = 2; i <= n; i++) {
                        row.append('|').append(rs.getString(i));
                    }
                    rows.add(row.toString());
                }
            }
            return rows;
        }
    }

    /** The request bodies the stand-in printed since the last query. */
    static String bodies() throws InterruptedException {
        // The pause gives the reader thread time to queue the server's lines; poll() then drains
        // without waiting.
        Thread.sleep(200);
        StringBuilder sb = new StringBuilder();
        for (String line; (line = standIn.poll()) != null; ) {
            if (line.startsWith("request body ")) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    static String failure(Connection c, String sql) {
        // The SQLException's message, for tests that match its text.
        return assertThrows(SQLException.class, () -> rows(c, sql)).getMessage();
    }

    @Test
    void selectStarGivesEachTableWithTheSchemasColumns() throws Exception {
        // Expected row counts per table in stubs/company.xml; the key set's size must also equal
        // the number of tables in the schema.
        Map<String, Integer> counts = Map.of("Accounts", 5, "Customers", 4, "Vendors", 2, "Items", 2, "Classes", 2,
            "Deposits", 2, "Invoices", 3, "ListDeleted", 2, "TxnDeleted", 1);
        Provider schema = new Provider("test");
        try (Connection c = connect("")) {
            assertEquals(counts.keySet().size(), schema.getTables().size());
            for (DataRow table : schema.getTables()) {
                String name = table.getValue("tablename");
                try (ResultSet rs = c.createStatement().executeQuery("SELECT * FROM " + name)) {
                    ResultSetMetaData md = rs.getMetaData();
                    int i = 0;
                    for (DataRow column : schema.getColumns(name)) {
                        // Hidden columns are left out of SELECT *, so i counts only visible ones
                        // and must end equal to the column count.
                        if (!"true".equals(column.getValue("ishidden"))) {
                            i++;
                            assertEquals(column.getValue("columnname"), md.getColumnLabel(i));
                            // sqlType turns the schema's datatype name into the java.sql.Types
                            // value the metadata reports.
                            assertEquals(QbQuery.sqlType(column.getValue("datatype")), md.getColumnType(i));
                        }
                    }
                    assertEquals(i, md.getColumnCount());
                    int n = 0;
                    while (rs.next()) {
                        n++;
                    }
                    assertEquals(counts.get(name), n, name);
                }
            }
            try (ResultSet rs = c.createStatement().executeQuery("SELECT * FROM Accounts")) {
                assertTrue(rs.next());
                // The first account has no parent, so ParentName reads as SQL NULL and wasNull is
                // true.
                assertNull(rs.getString("ParentName"));
                assertTrue(rs.wasNull());
                assertTrue(rs.next());
                assertEquals("Checking", rs.getString("ParentName"));
                assertEquals(new BigDecimal("250.00"), rs.getBigDecimal("Balance"));
                assertEquals(1, rs.getInt("Sublevel"));
                assertTrue(rs.getBoolean("IsActive"));
                assertEquals(Timestamp.valueOf("2024-02-10 11:30:00"), rs.getTimestamp("TimeModified"));
            }
        }
    }

    @Test
    void criteriaReachTheStandInAsQbXmlFilters() throws Exception {
        try (Connection c = connect("")) {
            // Name = 'Petty Cash' is sent as an EndsWith name filter, which finds the full name
            // "Checking:Petty Cash".
            assertEquals(List.of("Checking:Petty Cash"), rows(c, "SELECT FullName FROM Accounts WHERE Name = ?", "Petty Cash"));
            assertTrue(bodies().contains("<NameFilter><MatchCriterion>EndsWith</MatchCriterion><Name>Petty Cash</Name></NameFilter>"));
            // A named @full parameter is bound by position like a '?'.
            assertEquals(List.of("Acme Corp:Website"), rows(c, "SELECT FullName FROM Customers WHERE FullName = @full", "Acme Corp:Website"));

            assertEquals(List.of("Checking", "Consulting Income"), rows(c, "SELECT Name FROM Accounts WHERE Name LIKE 'C%'"));
            // LIKE 'C%' is sent as a StartsWith filter on "C".
            assertTrue(bodies().contains("<NameFilter><MatchCriterion>StartsWith</MatchCriterion><Name>C</Name></NameFilter>"));

            assertEquals(List.of("Petty Cash"), rows(c, "SELECT Name FROM Accounts WHERE TimeModified >= '2024-02-01' AND TimeModified < '2024-03-01'"));
            // Both bounds on TimeModified go into the request as modified-date filters at
            // midnight.
            assertTrue(bodies().contains("<FromModifiedDate>2024-02-01T00:00:00</FromModifiedDate><ToModifiedDate>2024-03-01T00:00:00</ToModifiedDate>"));

            assertEquals(List.of("Acme Corp|1200.00", "Baker & Sons|1200.00"), rows(c, "SELECT Name, Balance FROM Customers WHERE Balance >= 1000 AND Balance <= 1500"));
            // Only the >= bound appears as a total-balance filter; both matching customers have
            // 1200.00.
            assertTrue(bodies().contains("<TotalBalanceFilter><Operator>GreaterThanEqual</Operator><Amount>1000</Amount></TotalBalanceFilter>"));

            assertEquals(List.of("105-1700000105|1005"), rows(c, "SELECT ID, ReferenceNumber FROM TxnDeleted WHERE TxnDelType = ?", "Invoice"));
            // Equality on TxnDelType is sent as a TxnDelType element.
            assertTrue(bodies().contains("<TxnDelType>Invoice</TxnDelType>"));

            assertEquals(List.of("1002", "2001"), rows(c, "SELECT ReferenceNumber FROM Invoices WHERE Date >= ? AND Date <= '2024-03-31'", Date.valueOf("2024-02-01")));
            // The Date parameter and the literal upper bound both go into one TxnDateRangeFilter.
            assertTrue(bodies().contains("<TxnDateRangeFilter><FromTxnDate>2024-02-01</FromTxnDate><ToTxnDate>2024-03-31</ToTxnDate></TxnDateRangeFilter>"));

            // AccountType cannot be sent as a criterion, so the query fails with that message.
            assertTrue(failure(c, "SELECT Name FROM Accounts WHERE AccountType = 'Bank'").contains("AccountType is not recognized as a valid criteria column"));
        }
    }

    @Test
    void orderLimitJoinGroupAndColumnExpressions() throws Exception {
        try (Connection c = connect("")) {
            assertEquals(List.of("Checking", "Accounts Receivable"), rows(c, "SELECT Name FROM Accounts ORDER BY Balance DESC LIMIT 2"));
            assertEquals(List.of("Acme Corp|1001", "Website|1002", "Baker & Sons|2001"),
                rows(c, "SELECT c.Name, i.ReferenceNumber FROM Customers c JOIN Invoices i ON c.ID = i.CustomerId ORDER BY i.ReferenceNumber"));
            // One row per account type, with its count and summed balance, sorted by type.
            assertEquals(List.of("AccountsReceivable|1|3350.00", "Bank|3|12750.00", "Income|1|0.00"),
                rows(c, "SELECT AccountType, COUNT(*) AS n, SUM(Balance) AS total FROM Accounts GROUP BY AccountType ORDER BY AccountType"));
            // HAVING keeps only Bank; twice its total of 12750.00 gives 25500.
            assertEquals(List.of("Bank|25500"), rows(c, "SELECT AccountType, SUM(Balance * 2) FROM Accounts GROUP BY AccountType HAVING AccountType = 'Bank'"));
            // "Petty Cash" has capitals, so ISLOWER is false; 250.00 * 2 is 500, and + on text
            // joins strings.
            assertEquals(List.of("PETTY CASH|false|500|Checking:Petty Cash!"),
                rows(c, "SELECT UPPER(Name), ISLOWER(Name), Balance * 2, FullName + '!' FROM Accounts WHERE Name = 'Petty Cash'"));
            // Arithmetic inside a function's arguments, with and without a ',' after it
            assertEquals(List.of("CHECKING:PETTY CASH!|true|false"),
                rows(c, "SELECT UPPER(FullName + '!'), GREATERTHAN(Balance * 2, 400), GREATERTHAN(Balance, 400) FROM Accounts WHERE Name = 'Petty Cash'"));
            // ISLOWER: every letter lowercase and at least one letter; other characters pass.
            assertEquals(List.of("true|true|false"), rows(c, "SELECT ISLOWER('abc1'), ISLOWER('a b'), ISLOWER('123') FROM Accounts WHERE Name = 'Petty Cash'"));
        }
    }

    @Test
    void pagesEmptyAnswersAndErrors() throws Exception {
        try (Connection c = connect("Pagesize=2")) {
            // Five accounts at two per page take one Start request and two Continue requests: 2 +
            // 2 + 1 rows.
            assertEquals(5, rows(c, "SELECT ID FROM Accounts").size());
            String sent = bodies();
            // Splitting on a marker gives one more part than the number of times it occurs, so one
            // is subtracted.
            assertEquals(1, sent.split("iterator=\"Start\"").length - 1);
            assertEquals(2, sent.split("iterator=\"Continue\"").length - 1);

            try (ResultSet rs = c.createStatement().executeQuery("SELECT * FROM Accounts WHERE Name LIKE 'Zed%'")) {
                assertFalse(rs.next());
                // An empty result still reports all 14 columns of Accounts.
                assertEquals(14, rs.getMetaData().getColumnCount());
            }
            assertTrue(failure(c, "SELECT * FROM Nope").contains("Nope"));
            assertTrue(failure(c, "SELECT Name, Nope FROM Accounts").contains("Nope"));
            // An unparsable date in a criterion fails with this exact message.
            assertEquals("The date \"garbage\" is invalid.", failure(c, "SELECT * FROM Invoices WHERE Date >= 'garbage'"));
            assertTrue(failure(c, "METAQUERY SELECT * FROM Accounts").contains("not supported"));
        }
    }

    @Test
    void theLogHoldsWhatVerbosityAsksFor() throws Exception {
        String[] logs = new String[3];
        for (int verbosity = 0; verbosity < 3; verbosity++) {
            Path log = dir.resolve("v" + verbosity + ".log");
            // The third round uses Verbosity=3, the highest level these checks inspect.
            try (Connection c = connect("Logfile=" + log + ";Verbosity=" + (verbosity == 2 ? 3 : verbosity))) {
                rows(c, "SELECT Name FROM Classes");
            }
            // A log file that was never created counts as empty.
            logs[verbosity] = Files.exists(log) ? Files.readString(log) : "";
        }
        // Verbosity 0 writes nothing, 1 logs the post but no qbXML, and 3 logs both the request
        // and the response.
        assertEquals("", logs[0]);
        assertTrue(logs[1].contains("Posting data to Remote Connector."), logs[1]);
        assertFalse(logs[1].contains("<ClassQueryRq"), logs[1]);
        assertFalse(logs[1].contains("<ClassRet>"), logs[1]);
        assertTrue(logs[2].contains("<ClassQueryRq"), logs[2]);
        assertTrue(logs[2].contains("<ClassRet>"), logs[2]);
    }
}
