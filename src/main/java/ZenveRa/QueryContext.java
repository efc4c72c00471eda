package ZenveRa;

/** Where unqualified table names are looked up: the schemas and the catalog of a connection. */
public interface QueryContext {
  String[] getSchemas();

  String getCatalog();
}
