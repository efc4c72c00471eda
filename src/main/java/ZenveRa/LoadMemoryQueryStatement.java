package ZenveRa;

/** LOADMEMORYQUERY SELECT ...: loads the rows of a query into memory. */
class LoadMemoryQueryStatement extends SelectQuery2 {
  public LoadMemoryQueryStatement(SqlTokenizer tokenizer) throws Exception {
    tokenizer.expect("SELECT");
    parse(tokenizer, false);
  }
}
