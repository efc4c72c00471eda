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

    /** Splits on the separator and trims each part; with removeEmpty, empty parts are left out. */
    public static String[] splitTrim(String s, boolean removeEmpty, char separator) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        for (String part : split(s, String.valueOf(separator))) {
            if (!removeEmpty || !part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts.toArray(new String[0]);
    }

    /** The whole number in text (trimmed), or def when text is null or not a whole number. */
    public static int toInt(String text, int def) {
        try {
            return text == null ? def : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The value as text; null stays null. */
    public static String toStringValue(Object value) {
        return value == null ? null : value.toString();
    }

    /** The date in a java.text.SimpleDateFormat pattern. */
    public static String formatDate(java.util.Date date, String pattern) {
        return new java.text.SimpleDateFormat(pattern).format(date);
    }

    /** a - b in the unit; "millisecond" is the one unit the callers use. */
    public static long dateDiff(java.util.Date a, java.util.Date b, String unit) {
        if (!unit.equalsIgnoreCase("millisecond")) {
            throw new IllegalArgumentException("Unsupported unit: " + unit);
        }
        return a.getTime() - b.getTime();
    }
}
