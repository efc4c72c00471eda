package ZenveRa;

import java.sql.SQLException;

/**
 * An error the driver reports to its JDBC caller.
 */
public class DriverException extends SQLException {
    public DriverException(String message) {
        super(message);
    }
}
