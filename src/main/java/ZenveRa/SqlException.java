package ZenveRa;

import java.sql.SQLException;

/**
 * An error of the driver, with a code naming where it arose (for example "OptionBuilder" or
 * "rsb:write_response") and optional details.
 */
public class SqlException extends SQLException {
    private final String code;
    private final String details;

    public SqlException(String code, String message) {
        this(code, message, "");
    }

    public SqlException(String code, String message, String details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    public String getCode() {
        return code;
    }

    public String getDetails() {
        return details;
    }
}
