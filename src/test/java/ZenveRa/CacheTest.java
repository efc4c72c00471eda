/*
 * Runs the driver's cache statements end to end through JDBC. Each server is a separate Java
 * process that serves a company XML file over HTTP on a free port. Tests connect through
 * DriverManager with that server's URL and, where they need it, an H2 database given as
 * CacheConnection, then read the H2 tables directly to check what was written. The server started
 * in @BeforeAll on the unchanged file is shared through url. The replication test copies the file
 * into the temp directory and starts its own servers. Every process started is recorded in
 * QbRequestWorkerTest.started and stopped after all tests.
 */
package ZenveRa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.*;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cache statements through DriverManager against the Remote Connector stand-in, with the
 * cache in H2.
 */
class CacheTest {
    /**
     * URL of the server started once on the unchanged company file; every test that does not
     * modify data uses it.
     */
    static String url;

    /**
     * One temporary directory for the whole class, since the field is static; it holds the H2
     * files, the widened schemas and the modified company copy.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        url = start(Paths.get("stubs/company.xml"));
    }

    @AfterAll
    static void stop() {
        // Stops every process that start recorded, including the ones the replication test started
        // itself.
        QbRequestWorkerTest.stop();
    }

    /** Starts the stand-in on a company file and returns its URL. */
    static String start(Path company) throws Exception {
        int port = QbRequestWorkerTest.freePort();
        // Launching java on a .java file runs that source file directly. stderr is merged so that
        // a startup failure shows in the readiness message.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RemoteConnectorStandIn.java",
            String.valueOf(port), company.toString()).redirectErrorStream(true).start();
        // Recorded before waiting, so the process is stopped even when the readiness check fails.
        QbRequestWorkerTest.started.add(p);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // The reader thread keeps draining the process output into the queue, so the process never
        // blocks on a full pipe, and the first line can be awaited with a timeout.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
        // Waits up to 60 seconds for the first output line. A timeout (null), or a first line
        // without "serving", fails the test and shows that line.
        String ready = lines.poll(60, TimeUnit.SECONDS);
        assertTrue(ready != null && ready.contains("serving"), "stand-in did not start: " + ready);
        return "http://127.0.0.1:" + port + "/";
    }

    static Connection connect(String standIn, String cache) throws SQLException {
        // cache is the JDBC URL of the H2 database that holds the cached tables.
        return DriverManager.getConnection("jdbc:quickbooks:URL=" + standIn + ";CacheConnection=" + cache);
    }

    static int update(Connection c, String sql) throws SQLException {
        try (Statement st = c.createStatement()) {
            return st.executeUpdate(sql);
        }
    }

    /** The rows of a query, each as its values joined by '|'. */
    static List<String> rows(Connection c, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                // String.valueOf and StringBuilder.append both write a null column as "null",
                // which the assertions below rely on.
                StringBuilder row = new StringBuilder(String.valueOf(rs.getString(1)));
                // Columns start at 2 because column 1 opened the builder.
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append('|').append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** A replica under another name than its source table. */
    static final String COPY = "REPLICATE AcctCopy SELECT ID, Name, Balance, TimeModified FROM Accounts";

    @Test
    void replicateFillsTheCacheAndThenBringsInOnlyTheChanges() throws Exception {
        Path company = dir.resolve("company.xml");
        Files.copy(Paths.get("stubs/company.xml"), company);
        String cache = "jdbc:h2:" + dir.resolve("replicate");
        String standIn = start(company);
        try (Connection c = connect(standIn, cache)) {
            // The first runs copy all five accounts, into Accounts and into AcctCopy.
            assertEquals(5, update(c, "REPLICATE Accounts"));
            assertEquals(5, update(c, COPY));
        }
        try (Connection h2 = DriverManager.getConnection(cache)) {
            assertEquals(5, rows(h2, "SELECT ID FROM Accounts").size());
            // One status row per replica name, sorted by name, and both have status S.
            assertEquals(List.of("Accounts|S", "AcctCopy|S"), rows(h2, "SELECT TableName, Status FROM CDATA_SYNC_STATUS ORDER BY TableName"));
        }
        // The stand-in gains a changed account and a deleted one (its data file changed, then restarted).
        String now = LocalDateTime.now().plusSeconds(1).truncatedTo(ChronoUnit.SECONDS) + "-05:00";
        // The first replace renames account 80000004 and moves its modified time. The replaceAll
        // turns the whole record of 80000005 into a deleted-list record; the non-greedy .*? stops
        // at the first closing tag, so only that one account is replaced.
        String data = Files.readString(company)
            .replace("<TimeModified>2024-03-01T08:00:00-05:00</TimeModified><EditSequence>1700000004</EditSequence><Name>Consulting Income",
                "<TimeModified>" + now + "</TimeModified><EditSequence>1700000004</EditSequence><Name>Consulting Revenue")
            .replaceAll("<AccountRet><ListID>80000005-1700000005</ListID>.*?</AccountRet>",
                "<ListDeletedRet><ListDelType>Account</ListDelType><ListID>80000005-1700000005</ListID><TimeCreated>2024-01-02T09:20:00-05:00</TimeCreated>"
                + "<TimeDeleted>" + now + "</TimeDeleted><FullName>Old Savings</FullName></ListDeletedRet>");
        Files.writeString(company, data);
        // After 1.5 seconds the clock has passed the stamp, which was at most 1 second ahead, so
        // the changes are no longer in the future.
        Thread.sleep(1500);
        // A new process reads the changed file; the earlier one keeps running until @AfterAll.
        standIn = start(company);
        try (Connection c = connect(standIn, cache)) {
            // Each incremental run returns 1. Afterwards, as checked below, 80000005 is gone and
            // 80000004 carries its new name.
            assertEquals(1, update(c, "REPLICATE Accounts"));
            assertEquals(1, update(c, COPY));
        }
        try (Connection h2 = DriverManager.getConnection(cache)) {
            assertEquals(List.of("80000001-1700000001|Checking", "80000002-1700000002|Petty Cash", "80000003-1700000003|Accounts Receivable",
                "80000004-1700000004|Consulting Revenue"), rows(h2, "SELECT ID, Name FROM Accounts ORDER BY ID"));
            // The replica under another name ends with the same rows as Accounts.
            assertEquals(rows(h2, "SELECT ID, Name FROM Accounts ORDER BY ID"), rows(h2, "SELECT ID, Name FROM AcctCopy ORDER BY ID"));
        }
    }

    @Test
    void replicateByColumnBatchesLoadsEveryColumnWithTheKey() throws Exception {
        // Classes widened to 126 and then 127 columns besides its key (none hidden, as SELECT * makes
        // the cache table): one batch of 126, then two.
        String schema = new String(Provider.class.getResourceAsStream("schema.xml").readAllBytes(), "UTF-8").replace(" ishidden=\"true\"", "");
        // The total column count is 10 + extra, so 117 gives 126 columns besides the key and 118
        // gives 127.
        for (int extra : new int[] {117, 118}) {
            StringBuilder columns = new StringBuilder();
            for (int i = 0; i < extra; i++) {
                // The added columns are varchar columns named C0 up to C(extra-1).
                columns.append("<column columnname=\"C" + i + "\" datatype=\"varchar\" other:columnname=\"C" + i + "\"/>");
            }
            Path location = dir.resolve("wide" + extra + ".xml");
            // The columns are appended to the table element just before Deposits, which the column
            // count below shows is Classes; this relies on the schema text matching that string
            // exactly.
            Files.writeString(location, schema.replace("</table>\n  <table tablename=\"Deposits\"", columns + "</table><table tablename=\"Deposits\""));
            // Location points the provider at the widened schema, and each width gets its own H2
            // database.
            Provider provider = ProviderUtil.fromDsn("URL=" + url + ";Location=" + location + ";CacheConnection=jdbc:h2:" + dir.resolve("wide" + extra));
            provider.connect();
            Replicator replicator = new Replicator(provider, SqlTextBuilder.parseSingle("REPLICATE Classes"));
            // Both widths return 2, and the cache table ends with the two rows Services and Web.
            assertEquals(2, replicator.replicateColumns(null, null, false));
            assertEquals(10 + extra, provider.getColumns("Classes").size());
            try (Connection h2 = DriverManager.getConnection("jdbc:h2:" + dir.resolve("wide" + extra))) {
                // The last added column exists in the cache table and reads back as null, so the
                // later columns reached the same rows.
                assertEquals(List.of("Services|null", "Web|null"), rows(h2, "SELECT Name, C" + (extra - 1) + " FROM Classes ORDER BY Name"));
            }
        }
    }

    @Test
    void cacheWritesOnlyTheSelectedRowsAndCheckCacheListsTheRest() throws Exception {
        String cache = "jdbc:h2:" + dir.resolve("cache1");
        try (Connection c = connect(url, cache)) {
            // The filter Balance > 100 keeps 3 of the 5 accounts, and only those rows are written.
            assertEquals(3, update(c, "CACHE Accounts SELECT * FROM Accounts WHERE Balance > 100"));
            try (Connection h2 = DriverManager.getConnection(cache)) {
                assertEquals(List.of("Accounts Receivable", "Checking", "Petty Cash"), rows(h2, "SELECT Name FROM Accounts ORDER BY Name"));
                // Changing TimeModified makes Checking differ from the source, and X-1 exists only
                // in the cache.
                update(h2, "UPDATE Accounts SET TimeModified = TIMESTAMP '2020-01-01 00:00:00' WHERE Name = 'Checking'");
                update(h2, "INSERT INTO Accounts (ID, Name) VALUES ('X-1', 'Gone')");
            }
            // Checking reports as Changed, X-1 as Deleted, and the two accounts the filter
            // excluded as Missing.
            assertEquals(List.of("80000001-1700000001|Changed", "X-1|Deleted", "80000004-1700000004|Missing", "80000005-1700000005|Missing"),
                rows(c, "CHECKCACHE Accounts"));
        }
    }

    @Test
    void getDeletedListsTheDeletedObjectsOfTheTableOnly() throws Exception {
        try (Connection c = connect(url, "jdbc:h2:" + dir.resolve("cache2"))) {
            List<String> accounts = rows(c, "GETDELETED FROM Accounts");
            assertEquals(1, accounts.size());
            // A deleted row starts with its type, its ID and its full name.
            assertTrue(accounts.get(0).startsWith("Account|80000006-1700000006|Temporary Account|"), accounts.get(0));
            // The earlier bound finds the one deleted customer and the later bound finds none, so
            // the WHERE filters on the deletion time.
            assertEquals(1, rows(c, "GETDELETED FROM Customers WHERE TimeModified >= '2024-01-15'").size());
            assertEquals(0, rows(c, "GETDELETED FROM Customers WHERE TimeModified >= '2024-02-15'").size());
        }
    }

    @Test
    void dropRemovesTheCacheTable() throws Exception {
        String cache = "jdbc:h2:" + dir.resolve("cache3");
        try (Connection c = connect(url, cache); Connection h2 = DriverManager.getConnection(cache)) {
            // CACHE without a SELECT copies the whole table, both of its rows.
            assertEquals(2, update(c, "CACHE Classes"));
            assertEquals(2, rows(h2, "SELECT * FROM Classes").size());
            update(c, "DROP TABLE Classes");
            // DROP TABLE through the driver removes the H2 table, as the separate H2 connection
            // sees.
            assertThrows(SQLException.class, () -> rows(h2, "SELECT * FROM Classes"));
            // IF EXISTS on a table that is already gone does not fail.
            update(c, "DROP TABLE IF EXISTS Classes");
        }
    }

    @Test
    void memoryQueriesReadTheHeldRowsUntilReset() throws Exception {
        // No CacheConnection is given, because memory queries need none.
        try (Connection c = DriverManager.getConnection("jdbc:quickbooks:URL=" + url)) {
            // The 5 loaded rows are held by the connection, and MEMORYQUERY filters and sorts
            // them.
            assertEquals(5, update(c, "LOADMEMORYQUERY SELECT * FROM Accounts"));
            assertEquals(List.of("Checking", "Petty Cash"), rows(c, "MEMORYQUERY SELECT Name FROM Accounts WHERE AccountType = 'Bank' AND IsActive = true ORDER BY Name"));
            // RESET reports the 5 held rows; afterwards MEMORYQUERY fails with a message naming
            // LOADMEMORYQUERY.
            assertEquals(5, update(c, "RESET Accounts"));
            assertTrue(assertThrows(SQLException.class, () -> rows(c, "MEMORYQUERY SELECT Name FROM Accounts")).getMessage().contains("LOADMEMORYQUERY"));
        }
    }

    @Test
    void aCacheStatementWithoutACacheDatabaseSaysWhatToSet() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:quickbooks:URL=" + url)) {
            // The error message names the CacheConnection property that has to be set.
            String message = assertThrows(SQLException.class, () -> update(c, "REPLICATE Accounts")).getMessage();
            assertTrue(message.contains("CacheConnection"), message);
        }
    }
}
