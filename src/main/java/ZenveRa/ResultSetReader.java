/*
 * Reads every row of a ResultSet into memory, then builds one ColumnMeta per column from the
 * result's metadata and the ColumnTypes entry for its type code. Decimal columns have their scale
 * raised to the largest scale among their non-null values. After construction, next moves forward
 * through the buffered rows and getValue reads the current one.
 */
package ZenveRa;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a statement the driver ran, described as TDS columns: the java.sql.Types code of
 * each column with its TDS size; a decimal column gets the largest scale among its values.
 */
public class ResultSetReader implements RowSource {
    private final ColumnMeta[] columns;
    private final TableName table;
    private final List<Object[]> rows = new ArrayList<>();
    /**
     * Starts before the first row, so next must return true before getValue is called.
     */
    private int index = -1;

    public ResultSetReader(ResultSet result, TableName table) throws SQLException {
        this.table = table;
        ResultSetMetaData meta = result.getMetaData();
        int n = meta.getColumnCount();
        // All rows are buffered before the columns are built because the decimal scan below needs
        // every value.
        while (result.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = result.getObject(i + 1);
            }
            rows.add(row);
        }
        columns = new ColumnMeta[n];
        ValueEncoder encoder = new ValueEncoder();
        for (int i = 0; i < n; i++) {
            ColumnMeta c = new ColumnMeta();
            c.name = meta.getColumnLabel(i + 1);
            c.type = (short) meta.getColumnType(i + 1);
            ColumnTypes type = ColumnTypes.of(c.type);
            c.size = (int) type.size;
            c.precision = type.precision;
            c.scale = type.scale;
            if (type == ColumnTypes.DECIMAL) {
                for (Object[] row : rows) {
                    if (row[i] != null) {
                        // The scale is capped at 38. For example, values 1.5 and 2.125 with a type
                        // scale of 0 end with scale 3.
                        c.scale = (short) Math.min(38, Math.max(c.scale, encoder.decimal(row[i]).scale()));
                    }
                }
            }
            columns[i] = c;
        }
    }

    public ColumnMeta[] getColumns() {
        return columns;
    }

    public TableName getTableInfo() {
        return table;
    }

    public boolean next() {
        // The index stops at rows.size(), so calls after the last row keep returning false and it
        // never grows further.
        if (index < rows.size()) {
            index++;
        }
        return index < rows.size();
    }

    public Object getValue(int column) {
        return rows.get(index)[column];
    }
}
