package ZenveRa;

import java.util.regex.Pattern;

/**
 * Text helpers of the script engine.
 */
public class TextUtil {

    /**
     * The text with &amp;, &lt;, &gt;, &quot; and &apos; escaped; "" for null.
     */
    public static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Whether the whole value matches a pattern where "*" stands for any text and "?" for one
     * character. A null value is matched as "".
     */
    public static boolean matchesPattern(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        int from = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*' || c == '?') {
                regex.append(Pattern.quote(pattern.substring(from, i))).append(c == '*' ? ".*" : ".");
                from = i + 1;
            }
        }
        regex.append(Pattern.quote(pattern.substring(from)));
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value == null ? "" : value).matches();
    }

    /**
     * A whole number without a decimal point (270, -21), any other as Double.toString gives it.
     */
    public static String formatNumber(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
    }
}
