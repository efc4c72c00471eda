package ZenveRa;

/** GETDELETED FROM table [WHERE criteria]: the rows deleted from a table. */
class GetDeletedStatement extends TableBoundQuery {
  public GetDeletedStatement(SqlTokenizer tokenizer) throws Exception {
    tokenizer.expect("FROM");
    parseTable(tokenizer);
    parseWhere(tokenizer, false);
    expectEnd(tokenizer);
  }
}
