/*
 * Parses a comma-separated list of @ or @@ variables into columns named by the variable text, each
 * labelled as written unless AS or a bare identifier gives an alias; the statement must end after
 * the last one.
 */
package ZenveRa;

/** SELECT @var [AS alias], @@name ...: each variable is a column named as written. */
class SelectVariableStatement extends SelectQuery {
  public SelectVariableStatement(SqlTokenizer tokenizer) throws Exception {
    while (true) {
      Token name = tokenizer.next();
      if (!name.text.startsWith("@")) {
        throw tokenizer.error(Messages.format("Expected a variable. Found '{0}'.", name.isEnd() ? "end of statement" : name.text));
      }
      ColumnDef column = new ColumnDef(name.text);
      column.alias = name.text;
      Token token = tokenizer.next();
      if (token.isKeyword("AS")) token = tokenizer.next();
      if (token.type == TokenType.Identifier && !token.isEnd()) {
        column.alias = token.text;
        token = tokenizer.next();
      }
      columns.add(column);
      // Anything but a comma after a variable or alias ends the list, and must be the statement's
      // end.
      if (!token.isSymbol(",")) break;
    }
    expectEnd(tokenizer);
  }
}
