package ZenveRa;

/**
 * String helpers shared by the driver.
 */
public class StringUtils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * The message of an exception, or its class name when it has none.
     */
    public static String toMessage(Throwable ex) {
        String message = ex.getMessage();
        return isNullOrEmpty(message) ? ex.getClass().getSimpleName() : message;
    }

    /** Splits on the literal separator; empty parts are kept. */
    public static String[] split(String s, String separator) {
        return s.split(java.util.regex.Pattern.quote(separator), -1);
    }
}
