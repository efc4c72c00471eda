/*
 * Parses a DECLARE list into one ColumnDef per variable, with its type text and an optional
 * initial token, until the token after a variable is not a comma.
 */
package ZenveRa;

/** DECLARE @name [AS] type[(size)] [= value], ...: each variable is a column with its data type. */
class DeclareStatement extends SelectQuery {
  public DeclareStatement(SqlTokenizer tokenizer) throws Exception {
    do {
      Token name = tokenizer.next();
      if (!name.text.startsWith("@")) {
        throw tokenizer.error(Messages.format("Expected a variable. Found '{0}'.", name.isEnd() ? "end of statement" : name.text));
      }
      Token type = tokenizer.next();
      if (type.isKeyword("AS")) type = tokenizer.next();
      if (type.type != TokenType.Identifier || type.isEnd()) throw tokenizer.error(Messages.format("Expected a data type for {0}.", name.text));
      ColumnDef column = new ColumnDef(name.text);
      column.dataType = type.text;
      if (tokenizer.peek().isSymbol("(")) {
        StringBuilder size = new StringBuilder();
        // The first token read is '(' itself, so 'varchar(20)' collects '(' and '20', stops at
        // ')', then appends ')' to give 'varchar(20)'.
        for (Token t = tokenizer.next(); !t.isSymbol(")"); t = tokenizer.next()) {
          if (t.isEnd()) throw tokenizer.error("Expected ')' but statement ended prematurely.");
          size.append(t.text);
        }
        column.dataType += size.append(")");
      }
      if (tokenizer.peek().isSymbol("=")) {
        tokenizer.next();
        // The initial value is only the single token after '='.
        column.constantValue = tokenizer.next();
      }
      columns.add(column);
    } while (tokenizer.peek().isSymbol(",") && tokenizer.next() != null);
    tokenizer.next();
    expectEnd(tokenizer);
  }
}
