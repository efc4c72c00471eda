package ZenveRa;

import java.sql.Connection;

/**
 * The result of a statement that gives no rows; also makes the driver's Connection.
 */
public class EmptyResult extends Result {
    public static Connection createConnection(Provider provider) {
        return new DriverConnection(provider);
    }

    public static EmptyResult create() {
        return new EmptyResult();
    }
}
