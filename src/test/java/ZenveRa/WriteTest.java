package ZenveRa;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * INSERT / UPDATE / DELETE / UPSERT and the stored procedures through DriverManager against the
 * Remote Connector stand-in.
 */
class WriteTest {
    static final BlockingQueue<String> standIn = new LinkedBlockingQueue<>();
    static String url;

    @BeforeAll
    static void start() throws Exception {
        url = QbRequestWorkerTest.start(standIn);
    }

    @AfterAll
    static void stop() {
        QbRequestWorkerTest.stop();
    }

    static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:quickbooks:URL=" + url);
    }

    /** The rows of a query, each its columns' text joined by |. */
    static List<String> rows(Connection c, String sql, Object... parameters) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                st.setObject(i + 1, parameters[i]);
            }
            List<String> rows = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.append(i > 1 ? "|" : "").append(rs.getString(i));
                    }
                    rows.add(row.toString());
                }
            }
            return rows;
        }
    }

    static String failure(Connection c, String sql) {
        return assertThrows(SQLException.class, () -> c.createStatement().execute(sql)).getMessage();
    }

    @Test
    void insertUpdateDeleteAnAccount() throws Exception {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            assertEquals(1, st.executeUpdate("INSERT INTO Accounts (Name, AccountType, AccountNumber) VALUES ('Savings', 'Bank', '1300')", Statement.RETURN_GENERATED_KEYS));
            ResultSet keys = st.getGeneratedKeys();
            assertTrue(keys.next());
            String id = keys.getString("ID");
            assertEquals(List.of("Savings|Bank|1300"), rows(c, "SELECT FullName, AccountType, AccountNumber FROM Accounts WHERE ID = ?", id));

            assertEquals(1, st.executeUpdate("UPDATE Accounts SET Name = 'Reserve' WHERE ID = '" + id + "'"));
            assertEquals(List.of("Reserve"), rows(c, "SELECT Name FROM Accounts WHERE ID = ?", id));
            // A WHERE on other columns changes each record it selects; none selected, none changed.
            try (PreparedStatement ps = c.prepareStatement("UPDATE Accounts SET Description = ? WHERE Balance >= ? AND IsActive = true")) {
                ps.setString(1, "cash");
                ps.setInt(2, 250);
                assertEquals(3, ps.executeUpdate());
            }
            assertEquals(List.of("Checking|cash", "Checking:Petty Cash|cash", "Accounts Receivable|cash", "Consulting Income|null"),
                rows(c, "SELECT FullName, Description FROM Accounts WHERE Balance >= 0 AND IsActive = true"));
            assertEquals(0, st.executeUpdate("UPDATE Accounts SET Description = 'x' WHERE Name = 'Nobody'"));

            assertEquals(1, st.executeUpdate("DELETE FROM Accounts WHERE ID = '" + id + "'"));
            assertEquals(List.of(), rows(c, "SELECT Name FROM Accounts WHERE ID = ?", id));
            assertEquals(List.of("Account|Reserve"), rows(c, "SELECT ListDelType, FullName FROM ListDeleted WHERE ID = ?", id));

            try (PreparedStatement ps = c.prepareStatement("INSERT INTO Customers (Name, Phone, ParentName) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, "Branch");
                ps.setString(2, "555-0199");
                ps.setString(3, "Acme Corp");
                assertEquals(1, ps.executeUpdate());
                ResultSet generated = ps.getGeneratedKeys();
                assertTrue(generated.next());
                assertEquals(List.of("Acme Corp:Branch|555-0199"), rows(c, "SELECT FullName, Phone FROM Customers WHERE ID = ?", generated.getString(1)));
            }

            // UPSERT modifies the record its ID names, and adds one without an ID.
            assertEquals(1, st.executeUpdate("UPSERT INTO Classes (ID, Name) VALUES ('80000031-1700000031', 'Online')"));
            assertEquals(1, st.executeUpdate("UPSERT INTO Classes (Name) VALUES ('Retail')"));
            assertEquals(List.of("Online", "Retail", "Services"), rows(c, "SELECT Name FROM Classes ORDER BY Name"));
        }
    }

    @Test
    void hostErrorsBecomeSqlExceptions() throws Exception {
        try (Connection c = connect()) {
            String stale = failure(c, "UPDATE Vendors SET Phone = '555-0300', EditSequence = '1' WHERE ID = '80000020-1700000020'");
            assertEquals("The provided edit sequence \"1\" is out-of-date.", stale);
            assertEquals(List.of("555-0200"), rows(c, "SELECT Phone FROM Vendors WHERE ID = '80000020-1700000020'"));
            assertEquals("The name \"Checking\" of the list element is already in use.", failure(c, "INSERT INTO Accounts (Name, AccountType) VALUES ('Checking', 'Bank')"));
            assertEquals("Object \"80000099-1\" specified in the request cannot be found.", failure(c, "DELETE FROM Vendors WHERE ID = '80000099-1'"));
            assertEquals("The table Accounts has no column color.", failure(c, "INSERT INTO Accounts (Name, Color) VALUES ('A', 'red')"));
            assertTrue(failure(c, "DELETE FROM ListDeleted WHERE ID = '1'").contains("cannot be changed"));
        }
    }

    @Test
    void depositProcedureReturnsTheDepositAndItsLines() throws Exception {
        try (Connection c = connect()) {
            try (ResultSet rs = c.createStatement().executeQuery("EXEC GetDeposit id = '130-1700000130'")) {
                assertTrue(rs.next());
                assertEquals("130-1700000130", rs.getString("id"));
                assertEquals("Checking", rs.getString("deposittoaccount"));
                assertEquals("600.00", rs.getString("deposittotal"));
                assertEquals("1", rs.getString("itemcount"));
                assertEquals("Baker & Sons", rs.getString("itementityname#1"));
                assertEquals("131-1700000130", rs.getString("itemlineid#1"));
                assertFalse(rs.next());
            }
            try (PreparedStatement ps = c.prepareStatement("EXEC GetDeposit id = ?, outputitem = 'lineitem'")) {
                ps.setString(1, "140-1700000140");
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next());
                assertEquals("Cash float", rs.getString("memo"));
                assertEquals("Consulting Income", rs.getString("itemaccount"));
                assertEquals("80000030-1700000030", rs.getString("itemclassid"));
                assertEquals("250.00", rs.getString("itemamount"));
                assertFalse(rs.next());
            }
            // CALL gives the values in the order of the inputs.
            assertEquals(1, rows(c, "CALL GetDeposit(?, 'lineitem')", "130-1700000130").size());
            assertEquals("Please enter the ID of the Deposit you want to retrieve.", failure(c, "EXEC GetDeposit outputitem = 'lineitem'"));
        }
    }

    @Test
    void deleteProcedureDeletesTheNamedObject() throws Exception {
        try (Connection c = connect()) {
            try (ResultSet rs = c.createStatement().executeQuery("EXEC DeleteObject objectname = 'Customer', id = '80000013-1700000013'")) {
                assertTrue(rs.next());
                assertEquals("80000013-1700000013", rs.getString("id"));
                assertEquals("Closed Client", rs.getString("fullname"));
                assertEquals("Object deleted successfully.", rs.getString("message"));
            }
            assertEquals(List.of(), rows(c, "SELECT Name FROM Customers WHERE ID = '80000013-1700000013'"));
            assertEquals(List.of("Customer|Closed Client"), rows(c, "SELECT ListDelType, FullName FROM ListDeleted WHERE ID = '80000013-1700000013'"));
            try (ResultSet rs = c.createStatement().executeQuery("EXEC DeleteObject objectname = 'Invoice', objecttype = 'Txn', id = '120-1700000120'")) {
                assertTrue(rs.next());
                assertEquals("2001", rs.getString("refnumber"));
            }
            assertEquals(List.of("Invoice|2001"), rows(c, "SELECT TxnDelType, ReferenceNumber FROM TxnDeleted WHERE ID = '120-1700000120'"));
            // With rawxml the response is the output as it is, and no id is needed.
            String raw = rows(c, "EXEC DeleteObject rawxml = ?", QbRequestWorkerTest.ACCOUNTS).get(0);
            assertTrue(raw.contains("<AccountQueryRs") && raw.contains("<FullName>Checking:Petty Cash</FullName>"), raw);
            // The id is checked before anything is sent.
            standIn.clear();
            assertEquals("The id must be specified.", failure(c, "EXEC DeleteObject objectname = 'Customer'"));
            Thread.sleep(200);
            assertTrue(standIn.isEmpty(), standIn.toString());
        }
    }

    @Test
    void tablesProcedureListsTablesAndViewsByName() throws Exception {
        try (Connection c = connect()) {
            assertEquals(List.of("Accounts|table", "Classes|table", "Customers|table", "Deposits|table", "Invoices|table", "Items|table",
                "ListDeleted|view", "TxnDeleted|view", "Vendors|table"), rows(c, "EXEC GetTables"));
            assertEquals(List.of("ListDeleted|view", "TxnDeleted|view"), rows(c, "EXEC GetTables tableorview = 'VIEWS'"));
            assertEquals(9, rows(c, "EXEC GetTables dsn = ?", "URL=" + url).size());
            assertEquals("The URL setting is not an http or https address: ftp://127.0.0.1/", failure(c, "EXEC GetTables dsn = 'URL=ftp://127.0.0.1/'"));
        }
    }

    @Test
    void descriptorsGiveTheProcedureParameters() {
        assertEquals(List.of("DeleteObject", "GetDeposit", "GetTables"), new ArrayList<>(Procedures.getNames()));
        List<String[]> deposit = Procedures.getInputs("getdeposit");
        assertArrayEquals(new String[] {"id", "The Deposit ID.", "", "true"}, deposit.get(0));
        assertEquals("outputitem|transaction|false", String.join("|", deposit.get(1)[0], deposit.get(1)[2], deposit.get(1)[3]));
        List<String[]> delete = Procedures.getInputs("DeleteObject");
        assertEquals(List.of("objectname", "objecttype", "id", "rawxml"), delete.stream().map(i -> i[0]).toList());
        assertTrue(delete.get(1)[1].endsWith("transaction items have a TxnID property."), delete.get(1)[1]);
        assertEquals("List", delete.get(1)[2]);
        assertNull(Procedures.getInputs("Nothing"));
    }
}
