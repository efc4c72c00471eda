package ZenveRa;

import java.text.MessageFormat;

/**
 * Formats the driver's messages: "{0}"-style placeholders are replaced by the arguments.
 */
public class Messages {
    public static String format(String message, Object... args) {
        if (args == null || args.length == 0) {
            return message;
        }
        return new MessageFormat(message.replace("'", "''"), LocaleSettings.locale).format(args);
    }

    /**
     * An exception with the given code and formatted message.
     */
    public static SqlException exception(String code, String message, Object[] args) {
        return new SqlException(code, format(message, args));
    }
}
