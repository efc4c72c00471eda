package ZenveRa;

/** REPLICATE [table] [SELECT ...]: like CACHE, keeping the cache table in step with the source. */
class ReplicateStatement extends CacheStatement {
  public ReplicateStatement(SqlTokenizer tokenizer) throws Exception {
    super(tokenizer);
  }
}
