package ZenveRa;

/** What the driver reports about itself. */
public class ServerInfo {
  public static String productName = "QuickBooks JDBC";
}
