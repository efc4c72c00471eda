/*
 * Parses an UPDATE statement: the table, then one or more column = value pairs, then an optional
 * WHERE clause and the statement end.
 */
package ZenveRa;

/** UPDATE table SET column = value, ... [WHERE criteria]. */
class UpdateStatement extends TableBoundQuery {
  public UpdateStatement(SqlTokenizer tokenizer) throws Exception {
    parseTable(tokenizer);
    tokenizer.expect("SET");
    do {
      Token name = readColumnName(tokenizer);
      tokenizer.expect("=");
      addValue(name, readValue(tokenizer));
    } while (tokenizer.peek().isSymbol(",") && tokenizer.next() != null);
    parseWhere(tokenizer, false);
    expectEnd(tokenizer);
  }
}
