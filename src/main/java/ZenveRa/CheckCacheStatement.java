package ZenveRa;

/** CHECKCACHE table: compares a cache table with its source. */
class CheckCacheStatement extends TableBoundQuery {
  public CheckCacheStatement(SqlTokenizer tokenizer) throws Exception {
    parseTable(tokenizer);
    tokenizer.next();
    expectEnd(tokenizer);
  }
}
