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

    void setValue(String key, String value) {
        values.put(key, value);
    }
}
