package ZenveRa;

/**
 * A column as the daemon describes it to a TDS client: its name, its java.sql.Types code (see
 * ColumnTypes), the size, precision and scale of its TDS type, and whether it is part of the key
 * of its table.
 */
public class ColumnMeta {
    public String name;
    public short type;
    public int size;
    public boolean key;
    public short precision;
    public short scale;
}
