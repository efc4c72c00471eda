package ZenveRa;

/** A name split into database, schema and table. */
public class TableName {
  public String database;
  public String schema;
  public String name;
}
