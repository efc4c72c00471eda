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

    /**
     * The number in text (trimmed), or def when text is null or not a number.
     */
    public static double toDouble(String text, double def) {
        try {
            return text == null ? def : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * def for null or empty text; otherwise true for "true", "yes" or "1" (ignoring case).
     */
    public static boolean toBoolean(String text, boolean def) {
        if (isNullOrEmpty(text)) {
            return def;
        }
        String t = text.trim();
        return t.equalsIgnoreCase("true") || t.equalsIgnoreCase("yes") || t.equals("1");
    }

    /**
     * The text's UTF-8 bytes in base 64.
     */
    public static String base64Encode(String text) {
        return java.util.Base64.getEncoder().encodeToString(Encoding.toBytes(text));
    }

    /**
     * The simple name of the object's class, as the code of the errors it raises.
     */
    public static String getClassName(Object o) {
        return o.getClass().getSimpleName();
    }

    /** Splits on the literal separator; empty parts are kept. */
    public static String[] split(String s, String separator) {
        return s.split(java.util.regex.Pattern.quote(separator), -1);
    }
}
