package ZenveRa;

import java.util.Map;
import java.util.TreeMap;

/**
 * What this data source offers replication: the column that dates each row's last change, whether
 * deleted rows can be listed (the ListDeleted / TxnDeleted queries), and the aggregate that finds
 * the earliest change. Names ignore case; an unset name reads as null.
 */
public class Settings {
    public static final Settings current = new Settings(Map.of(
        "ReplicationTimeCheckColumn", "TimeModified",
        "ReplicationSupportDeleted", "true",
        "ReplicationMinFunction", "MIN"));

    private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private Settings(Map<String, String> values) {
        this.values.putAll(values);
    }

    public String get(String name) {
        return values.get(name);
    }

    public String getString(String name, String def) {
        String value = values.get(name);
        return value == null ? def : value;
    }

    public boolean getBoolean(String name, boolean def) {
        return StringUtils.toBoolean(values.get(name), def);
    }
}
