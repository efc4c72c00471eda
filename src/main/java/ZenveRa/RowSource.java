package ZenveRa;

/**
 * Rows read forward, with the columns that describe them and the table they come from.
 */
public interface RowSource {
    ColumnMeta[] getColumns();

    TableName getTableInfo();

    boolean next() throws Exception;

    /** The value of the current row's column, counted from 0. */
    Object getValue(int column) throws Exception;
}
