/*
 * Parses CALL name with an optional parenthesized value list, storing the name as tableName and
 * one column per value, named @1, @2 by its position.
 */
package ZenveRa;

/** CALL procedure[(value, ...)]: the values are positional parameters named @1, @2, ... */
class CallStatement extends StoredProcedureCommand {
  public CallStatement(SqlTokenizer tokenizer) throws Exception {
    Token name = tokenizer.readColumn();
    if (name.isEnd()) throw tokenizer.error("Expected stored procedure name but statement ended prematurely.");
    tableToken = name;
    tableName = name.text;
    Token token = tokenizer.next();
    if (token.isSymbol("(")) {
      token = tokenizer.next();
      while (!token.isSymbol(")")) {
        if (token.isEnd()) throw tokenizer.error("Expected ')' but statement ended prematurely.");
        // A parameter marker takes its number from parameterIndex, which grows with each marker,
        // not from the value's position in the list.
        if (token.equals(Token.PARAMETER_MARKER)) token = new Token("@" + (parameterIndex++), TokenType.Identifier);
        columns.add(new ColumnDef("@" + (columns.size() + 1), "", token));
        token = tokenizer.next();
        // A comma moves on to the next value; a ')' ends the loop.
        if (token.isSymbol(",")) token = tokenizer.next();
        else if (!token.isSymbol(")")) throw tokenizer.error(Messages.format("Expected ',', found '{0}'", token.text));
      }
      // Reads the token after ')' so that expectEnd checks what follows the list.
      tokenizer.next();
    }
    expectEnd(tokenizer);
  }
}
