package ZenveRa;

import java.util.Map;
import java.util.TreeMap;

/** One row of the schema, a column's or a table's: named attributes such as columnname, ignoring case. */
public class ColumnInfo {
  private final Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  public ColumnInfo(Map<String, String> values) {
    this.values.putAll(values);
  }

  public String get(String name) throws SqlException {
    String value = values.get(name);
    if (value == null) throw new SqlException("ColumnInfo", Messages.format("No such column attribute: {0}.", name));
    return value;
  }

  public void set(String name, String value) {
    values.put(name, value);
  }

  Map<String, String> getValues() {
    return values;
  }
}
