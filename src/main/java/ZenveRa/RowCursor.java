package ZenveRa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A row of a server cursor, found again by the values its key columns had when it was fetched
 * (by all its columns when none is a key). The values go in parameters @key_0, @key_1 ... so that
 * they never meet the names of the columns an update sets.
 */
public class RowCursor implements CursorPosition {
    private final StringBuilder where = new StringBuilder();
    private final List<Parameter> keys = new ArrayList<>();

    public RowCursor(RowSource source, ColumnMeta[] columns) throws TdsException {
        boolean anyKey = false;
        for (ColumnMeta c : columns) {
            anyKey |= c.key;
        }
        try {
            for (int i = 0; i < columns.length; i++) {
                if (anyKey && !columns[i].key) {
                    continue;
                }
                Object value = source.getValue(i);
                where.append(where.length() > 0 ? " AND " : "").append(columns[i].name);
                if (value == null) {
                    where.append(" IS NULL");
                } else {
                    String name = "key_" + keys.size();
                    where.append("=@").append(name);
                    keys.add(new Parameter(name, value));
                }
            }
        } catch (Exception e) {
            throw new TdsException(16, StringUtils.toMessage(e));
        }
    }

    public String getWhereClause() {
        return where.toString();
    }

    public Collection<Parameter> getKeyParameters() {
        return keys;
    }
}
