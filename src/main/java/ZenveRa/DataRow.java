package ZenveRa;

import java.util.Map;
import java.util.TreeMap;

/**
 * One row of the schema: the attributes of a table or of one of its columns, by name ignoring
 * case ("tablename", "columnname", "datatype", "other:selectcolumnname" ...).
 */
public class DataRow {
    private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * null for an attribute the row does not have.
     */
    public String getValue(String key) {
        return values.get(key);
    }

    /**
     * The attribute's value; an attribute the row does not have raises an SqlException.
     */
    public String get(String key) throws SqlException {
        String value = values.get(key);
        if (value == null) {
            throw new SqlException("DataRow", Messages.format("No such attribute: {0}.", key));
        }
        return value;
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    Map<String, String> getValues() {
        return values;
    }
}
