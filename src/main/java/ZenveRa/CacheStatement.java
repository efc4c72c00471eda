package ZenveRa;

import java.util.Vector;

/**
 * CACHE [table] [ALTER SCHEMA] [SCHEMA ONLY] [SELECT ... | GETDELETED FROM table [WHERE ...]]:
 * copies the rows of the query into the cache table, or removes the deleted ones from it.
 */
class CacheStatement extends TableBoundQuery {
  /** The query whose rows are cached, or null to cache the whole table. */
  public SelectQuery query;

  public CacheStatement(SqlTokenizer tokenizer) throws Exception {
    if (!tokenizer.peek().isKeyword("SELECT") && !tokenizer.peek().isEnd()) parseTable(tokenizer);
    while (tokenizer.peek().isKeyword("ALTER") || tokenizer.peek().isKeyword("SCHEMA")) {
      if (tokenizer.next().isKeyword("ALTER")) {
        tokenizer.expect("SCHEMA");
        alterSchema = true;
      } else {
        tokenizer.expect("ONLY");
        schemaOnly = true;
      }
    }
    if (tokenizer.peek().isKeyword("GETDELETED")) {
      tokenizer.next();
      getDeleted = new GetDeletedStatement(tokenizer);
    } else if (tokenizer.peek().isKeyword("SELECT")) {
      tokenizer.next();
      query = new SelectQuery2(tokenizer);
      if (tableName.isEmpty()) tableName = query.tableName;
    } else {
      tokenizer.next();
      expectEnd(tokenizer);
    }
    if (tableName.isEmpty()) throw tokenizer.error("Expected a table name or a SELECT statement.");
  }

  /** ALTER SCHEMA: the cache table gains the query's columns it lacks. */
  public boolean alterSchema;
  /** SCHEMA ONLY: the cache table is made (or altered) and no rows are copied. */
  public boolean schemaOnly;
  /** GETDELETED FROM ...: the rows to remove from the cache table; null otherwise. */
  public GetDeletedStatement getDeleted;
  /** Read by Replicator; no clause of this statement sets them. */
  public boolean timeCheck;
  public boolean extendedSettings;
  public boolean skipDeleted;
  public Vector<String> omittedColumns = new Vector<String>();
}
