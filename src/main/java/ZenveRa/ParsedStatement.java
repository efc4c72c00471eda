package ZenveRa;

/** A statement that describes what it asks for (SHOW): its kind, scope and database name. */
public interface ParsedStatement {
  int getKind();

  String getScope();

  String getName();

  void setName(String name);

  boolean isTableScoped();
}
