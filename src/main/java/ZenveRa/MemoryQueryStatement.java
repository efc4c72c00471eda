package ZenveRa;

/** MEMORYQUERY SELECT ...: a query answered from rows held in memory. */
class MemoryQueryStatement extends SelectQuery2 {
  public MemoryQueryStatement(SqlTokenizer tokenizer) throws Exception {
    tokenizer.expect("SELECT");
    parse(tokenizer, false);
  }
}
