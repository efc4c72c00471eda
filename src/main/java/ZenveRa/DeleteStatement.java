/*
 * Parses DELETE: an optional FROM, the table, an optional WHERE clause, then the statement's end.
 */
package ZenveRa;

/** DELETE [FROM] table [WHERE criteria]. */
class DeleteStatement extends TableBoundQuery {
  public DeleteStatement(SqlTokenizer tokenizer) throws Exception {
    if (tokenizer.peek().isKeyword("FROM")) tokenizer.next();
    parseTable(tokenizer);
    parseWhere(tokenizer, false);
    expectEnd(tokenizer);
  }
}
