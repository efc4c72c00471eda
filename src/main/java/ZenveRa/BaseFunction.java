package ZenveRa;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Base of the functions whose value comes from the database system rather than from arguments:
 * the current time stamp, as yyyy-MM-dd HH:mm:ss.
 */
public abstract class BaseFunction {
    public abstract String getDescription();

    public String evaluate(String[] values, String[] args) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
