package ZenveRa;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The daemon's service, started behind the licence check (DaemonBase.serve on a free port),
 * with Microsoft's JDBC driver for SQL Server as the client.
 */
class TdsDaemonTest {
  static int port;

  @BeforeAll
  static void startDaemon() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    new DaemonBase() {}.serve("Port=" + port + ";URL=http://127.0.0.1:1/");
  }

  static Connection connect(String options) throws SQLException {
    return DriverManager.getConnection("jdbc:sqlserver://127.0.0.1:" + port + ";encrypt=false;user=u;password=p" + options);
  }

  @Test
  void refusedStatementReachesTheClientAsAServerError() throws Exception {
    try (Connection c = connect("")) {
      SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT Name FROM Accounts"));
      assertEquals("Statements are not part of this build yet.", e.getMessage());
      assertEquals(TdsConnection.ERROR_NUMBER, e.getErrorCode());
    }
  }
}
