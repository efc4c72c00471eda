package ZenveRa;

/** METAQUERY SELECT ...: a query on the driver's metadata tables. */
class MetaQueryStatement extends SelectQuery2 {
  public MetaQueryStatement(SqlTokenizer tokenizer) throws Exception {
    tokenizer.expect("SELECT");
    parse(tokenizer, false);
  }
}
