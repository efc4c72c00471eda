/*
 * Parses semicolon-separated Name=Value settings into a table and finds statement parameters by
 * marker. parse walks the text with one index, taking each name up to '=' and then either a quoted
 * value or plain text up to the next ';'. findParameter scans the list in order and returns the
 * first match.
 */
package ZenveRa;

import java.util.Hashtable;

/**
 * Reads setting lists of the form Name=Value;Name2=Value2. A value may be quoted with ' or ",
 * and a doubled quote inside stands for one.
 */
public class ParameterUtils {
    public static Hashtable parse(String text) throws SqlException {
        Hashtable<String, String> settings = new Hashtable<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            int eq = text.indexOf('=', i);
            int semi = text.indexOf(';', i);
            // A segment with no '=' before its ';' may only be blank, so "a=1;;b=2" passes but
            // "a=1;junk;b=2" fails.
            if (eq < 0 || (semi >= 0 && semi < eq)) {
                String rest = (semi < 0 ? text.substring(i) : text.substring(i, semi)).trim();
                if (!rest.isEmpty()) {
                    throw new SqlException("ParameterUtils", Messages.format("Expected Name=Value, found: {0}", rest));
                }
                i = semi < 0 ? n : semi + 1;
                continue;
            }
            String name = text.substring(i, eq).trim();
            i = eq + 1;
            // Only spaces after '=' are skipped; the name is trimmed, but a plain value keeps its
            // trailing spaces.
            while (i < n && text.charAt(i) == ' ') {
                i++;
            }
            StringBuilder value = new StringBuilder();
            if (i < n && (text.charAt(i) == '\'' || text.charAt(i) == '"')) {
                char quote = text.charAt(i++);
                while (true) {
                    if (i >= n) {
                        throw new SqlException("ParameterUtils", Messages.format("Unterminated quoted value of {0}.", name));
                    }
                    char c = text.charAt(i++);
                    // A doubled quote yields one quote, so 'it''s' gives it's.
                    if (c == quote && i < n && text.charAt(i) == quote) {
                        value.append(quote);
                        i++;
                    } else if (c == quote) {
                        break;
                    } else {
                        value.append(c);
                    }
                }
                // Anything between the closing quote and the next ';' is dropped.
                int end = text.indexOf(';', i);
                i = end < 0 ? n : end + 1;
            } else {
                int end = text.indexOf(';', i);
                value.append(end < 0 ? text.substring(i) : text.substring(i, end));
                i = end < 0 ? n : end + 1;
            }
            // A repeated name overwrites its earlier value.
            settings.put(name, value.toString());
        }
        return settings;
    }

    /**
     * The parameter a marker of the SQL text stands for: "@name" (or "?" numbered "@1", "@2" ... by
     * the parser) finds the parameter named "name" ("1", "2" ...), ignoring case; null when none.
     */
    public static Parameter findParameter(java.util.List<Parameter> parameters, String marker) {
        // The marker is tried both without and with its @, so "@id" matches a parameter named id
        // or @id.
        String name = marker.startsWith("@") ? marker.substring(1) : marker;
        for (Parameter p : parameters) {
            if (name.equalsIgnoreCase(p.name) || marker.equalsIgnoreCase(p.name)) {
                return p;
            }
        }
        return null;
    }
}
