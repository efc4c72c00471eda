package ZenveRa;

/** CACHE [table] [SELECT ...]: copies the rows of the query into the cache table. */
class CacheStatement extends TableBoundQuery {
  /** The query whose rows are cached, or null to cache the whole table. */
  public SelectQuery query;

  public CacheStatement(SqlTokenizer tokenizer) throws Exception {
    if (!tokenizer.peek().isKeyword("SELECT") && !tokenizer.peek().isEnd()) parseTable(tokenizer);
    if (tokenizer.peek().isKeyword("SELECT")) {
      tokenizer.next();
      query = new SelectQuery2(tokenizer);
      if (tableName.isEmpty()) tableName = query.tableName;
    } else {
      tokenizer.next();
      expectEnd(tokenizer);
    }
    if (tableName.isEmpty()) throw tokenizer.error("Expected a table name or a SELECT statement.");
  }
}
