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
     * The parts of text between occurrences of separator (taken literally), empty parts kept.
     */
    public static String[] split(String text, String separator) {
        java.util.ArrayList<String> parts = new java.util.ArrayList<>();
        int from = 0;
        for (int at; (at = text.indexOf(separator, from)) >= 0; from = at + separator.length()) {
            parts.add(text.substring(from, at));
        }
        parts.add(text.substring(from));
        return parts.toArray(new String[0]);
    }
}
