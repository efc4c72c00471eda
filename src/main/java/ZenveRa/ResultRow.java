package ZenveRa;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * A named set of values of a script: a row of a result, an item such as "_httpheaders", or the
 * attributes of an operation's input. A value missing here is looked up in the parent row.
 */
public class ResultRow {
    final LinkedHashMap<String, String> values = new LinkedHashMap<>();
    private String name;
    private ResultRow parent;

    public ResultRow() {
    }

    public ResultRow(String name) {
        this.name = name;
    }

    /**
     * A copy of the row's name and values (null for null); the parent is kept only if keepParent.
     */
    public static ResultRow copyOf(ResultRow row, boolean keepParent) {
        if (row == null) {
            return null;
        }
        ResultRow copy = new ResultRow(row.name);
        copy.values.putAll(row.values);
        if (keepParent) {
            copy.parent = row.parent;
        }
        return copy;
    }

    public String getValue(String name) {
        return getValue(name, true);
    }

    /**
     * The value of name, or null; with inherit, a value this row lacks comes from its parent.
     */
    public String getValue(String name, boolean inherit) {
        String value = values.get(name);
        if (value == null && inherit && parent != null) {
            return parent.getValue(name, true);
        }
        return value;
    }

    /**
     * A null value removes the name.
     */
    public void set(String name, String value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    public void setParent(ResultRow parent) {
        this.parent = parent;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void clear() {
        values.clear();
    }

    /**
     * The names of this row that match a wildcard pattern such as "map:*", in the order set.
     */
    public String[] namesMatching(String pattern) {
        Vector<String> names = new Vector<>();
        for (String name : values.keySet()) {
            if (TextUtil.matchesPattern(name, pattern)) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }
}
