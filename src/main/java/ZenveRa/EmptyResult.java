package ZenveRa;

import java.sql.Connection;

/**
 * Factories of the driver's JDBC objects.
 */
public class EmptyResult {
    public static Connection createConnection(Provider provider) {
        return new DriverConnection(provider);
    }
}
