/*
 * Parses DESCRIBE: the table, optionally one column name kept as a ColumnDef, then the statement's
 * end.
 */
package ZenveRa;

/** DESCRIBE table [column]. */
class DescribeStatement extends TableBoundQuery {
  public DescribeStatement(SqlTokenizer tokenizer) throws Exception {
    parseTable(tokenizer);
    if (tokenizer.peek().type == TokenType.Identifier) columns.add(new ColumnDef(tokenizer.readColumn().text));
    tokenizer.next();
    expectEnd(tokenizer);
  }
}
