/*
 * Starts the daemon on a free local port, pointed at the local service that QbRequestWorkerTest
 * starts, and drives it through the SQL Server JDBC driver. Results are compared with what the
 * direct jdbc driver URL gives for the same SQL. The service and daemon are started once for the
 * class, so the account change made by the cursor test is seen by any test that runs after it.
 * stop shuts the service down after all tests.
 */
package ZenveRa;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The daemon's service, started behind the licence check (DaemonBase.serve on a free port) over
 * the Remote Connector stand-in, with Microsoft's JDBC driver for SQL Server as the client.
 */
class TdsDaemonTest {
  /**
   * The account names in the order a plain SELECT returns them. The cursor test reads positions 2
   * to 5 from this list.
   */
  static final List<String> ACCOUNTS = List.of("Checking", "Petty Cash", "Accounts Receivable", "Consulting Income", "Old Savings");
  static String url;
  static int port;

  @BeforeAll
  static void start() throws Exception {
    // start returns the URL that both the daemon and the direct driver use, and the daemon then
    // gets its own free port.
    url = QbRequestWorkerTest.start(new LinkedBlockingQueue<>());
    port = QbRequestWorkerTest.freePort();
    // The daemon's settings are semicolon-separated key=value pairs. serve has to return after
    // starting, because the tests connect straight away.
    new DaemonBase() {}.serve("Port=" + port + ";URL=" + url);
  }

  @AfterAll
  static void stop() {
    QbRequestWorkerTest.stop();
  }

  static Connection connect(String options) throws SQLException {
    // options is appended as it is, so a non-empty value must begin with a semicolon;
    // encrypt=false keeps the driver from negotiating TLS.
    return DriverManager.getConnection("jdbc:sqlserver://127.0.0.1:" + port + ";encrypt=false;user=u;password=p" + options);
  }

  static List<String> names(ResultSet rs) throws SQLException {
    List<String> names = new ArrayList<>();
    while (rs.next()) names.add(rs.getString("Name"));
    return names;
  }

  @Test
  void selectGivesTheStandInsAccounts() throws Exception {
    try (Connection c = connect("")) {
      assertEquals(ACCOUNTS, names(c.createStatement().executeQuery("SELECT Name FROM Accounts")));
    }
  }

  /** Every column of every row, in the type its column has, is the one the driver gives itself. */
  @Test
  void valuesAndCountsArriveAsTheDriverGivesThem() throws Exception {
    // Both connections run the same SQL, and the direct connection's results are the expected
    // values.
    try (Connection direct = DriverManager.getConnection("jdbc:quickbooks:URL=" + url); Connection c = connect("")) {
      for (String sql : List.of("SELECT * FROM Accounts", "SELECT * FROM Invoices")) {
        ResultSet expected = direct.createStatement().executeQuery(sql);
        ResultSet actual = c.createStatement().executeQuery(sql);
        ResultSetMetaData meta = expected.getMetaData();
        assertEquals(meta.getColumnCount(), actual.getMetaData().getColumnCount());
        while (expected.next()) {
          assertTrue(actual.next());
          for (int i = 1; i <= meta.getColumnCount(); i++) {
            assertEquals(meta.getColumnName(i), actual.getMetaData().getColumnName(i));
            // Each column is read with the getter for the reference column's type, so decimals,
            // booleans, dates and timestamps must keep their values over the wire. INTEGER is
            // compared through getLong, and any other type as a string.
            switch (meta.getColumnType(i)) {
              case Types.DECIMAL: assertEquals(expected.getBigDecimal(i), actual.getBigDecimal(i)); break;
              case Types.BOOLEAN: assertEquals(expected.getBoolean(i), actual.getBoolean(i)); break;
              case Types.TIMESTAMP: assertEquals(expected.getTimestamp(i), actual.getTimestamp(i)); break;
              case Types.DATE: assertEquals(expected.getDate(i), actual.getDate(i)); break;
              case Types.INTEGER: assertEquals(expected.getLong(i), actual.getLong(i)); break;
              default: assertEquals(expected.getString(i), actual.getString(i));
            }
            // wasNull is checked after every getter, so a NULL must not arrive as zero, false or
            // empty.
            assertEquals(expected.wasNull(), actual.wasNull(), meta.getColumnName(i));
          }
        }
        // Once the expected rows are used up, the daemon's result must have no extra row.
        assertFalse(actual.next());
      }
      // The update count is 1 when a row matches and 0 when none does.
      assertEquals(1, c.createStatement().executeUpdate("UPDATE Accounts SET Description = 'closed' WHERE Name = 'Old Savings'"));
      assertEquals(0, c.createStatement().executeUpdate("UPDATE Accounts SET Description = 'x' WHERE Name = 'Nobody'"));
    }
  }

  @Test
  void serverCursorReadsByAbsolutePositionAndUpdatesTheAccount() throws Exception {
    // selectMethod=cursor makes the driver use a server cursor, and the scroll-sensitive updatable
    // statement asks for one that can be positioned and updated.
    try (Connection c = connect(";selectMethod=cursor");
        Statement st = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
      ResultSet rs = st.executeQuery("SELECT ID, Name, Description, AccountNumber FROM Accounts");
      List<String> read = new ArrayList<>();
      for (int row = 2; row <= ACCOUNTS.size(); row++) {
        assertTrue(rs.absolute(row));
        read.add(rs.getString("Name"));
      }
      assertEquals(ACCOUNTS.subList(1, ACCOUNTS.size()), read);
      // Position 3 is Accounts Receivable, and updateRow sends both column changes in one step.
      rs.absolute(3);
      rs.updateString("Description", "Customers owe");
      rs.updateString("AccountNumber", "1210");
      rs.updateRow();
      // Fetches other than absolute ones (first, next past the fetched rows ...) are refused.
      assertThrows(SQLException.class, rs::first);
      rs.close();
      rs = st.executeQuery("SELECT AccountType, COUNT(*) AS n FROM Accounts GROUP BY AccountType HAVING COUNT(*) > 1");
      assertFalse(rs.absolute(2)); // the fetch keeps HAVING: the Bank row alone
      rs.close();
    }
    // The change is read back through the direct driver, which shows that updateRow reached the
    // service.
    try (Connection c = DriverManager.getConnection("jdbc:quickbooks:URL=" + url)) {
      ResultSet rs = c.createStatement().executeQuery("SELECT Description, AccountNumber FROM Accounts WHERE Name = 'Accounts Receivable'");
      assertTrue(rs.next());
      assertEquals("Customers owe|1210", rs.getString(1) + "|" + rs.getString(2));
    }
  }

  @Test
  void refusedStatementOrLoginReachesTheClientAsAServerError() throws Exception {
    String sql = "SELECT Name FROM Accounts WHERE AccountType = 'Bank'";
    String message;
    // The direct driver refuses this SQL, and its message becomes the text the daemon must pass on
    // unchanged.
    try (Connection c = DriverManager.getConnection("jdbc:quickbooks:URL=" + url)) {
      message = assertThrows(SQLException.class, () -> c.createStatement().executeQuery(sql)).getMessage();
    }
    try (Connection c = connect("")) {
      SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery(sql));
      assertEquals(message, e.getMessage());
      // The driver's error code is the daemon's TdsConnection.ERROR_NUMBER.
      assertEquals(TdsConnection.ERROR_NUMBER, e.getErrorCode());
    }
    // Without the Remote Connector's URL in the daemon's settings, the login fails with the driver's reason.
    int other = QbRequestWorkerTest.freePort();
    // A second daemon on another port has no URL setting, so the failure happens at login rather
    // than at a statement.
    new DaemonBase() {}.serve("Port=" + other);
    SQLException e = assertThrows(SQLException.class,
        () -> DriverManager.getConnection("jdbc:sqlserver://127.0.0.1:" + other + ";encrypt=false;user=u;password=p"));
    assertTrue(e.getMessage().contains("The URL setting is required"), e.getMessage());
  }
}
