package ZenveRa;

/** UPSERT INTO table (column, ...) VALUES (value, ...): an INSERT that updates an existing row. */
class UpsertStatement extends InsertStatement {
  public UpsertStatement(SqlTokenizer tokenizer) throws Exception {
    super(tokenizer);
  }
}
