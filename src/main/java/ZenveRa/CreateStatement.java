/*
 * Parses CREATE kind name with an optional column list, keeping each column's type as text rebuilt
 * from its tokens.
 */
package ZenveRa;

/** CREATE kind name [(column type ..., ...)], as in CREATE TABLE t (id INT, name VARCHAR(20)). */
class CreateStatement extends TableBoundQuery {
  /** TABLE, VIEW, INDEX, ... in upper case. */
  public String objectType;

  public CreateStatement(SqlTokenizer tokenizer) throws Exception {
    objectType = SqlParserUtil.nextKeyword(tokenizer).toUpperCase();
    parseTable(tokenizer);
    Token token = tokenizer.next();
    if (token.isSymbol("(")) {
      do {
        Token name = readColumnName(tokenizer);
        StringBuilder type = new StringBuilder();
        int depth = 0;
        // Reads type tokens until a comma or ')' at depth 0, so a comma inside parentheses, as in
        // DECIMAL(10, 2), stays part of the type.
        for (token = tokenizer.next(); depth > 0 || !(token.isSymbol(",") || token.isSymbol(")")); token = tokenizer.next()) {
          if (token.isEnd()) throw tokenizer.error("Expected ')' but statement ended prematurely.");
          depth += token.isSymbol("(") ? 1 : token.isSymbol(")") ? -1 : 0;
          // Words are separated by spaces, but no space goes before a parenthesis or after '(', so
          // VARCHAR ( 20 ) becomes VARCHAR(20), and NOT NULL keeps its space.
          if (type.length() > 0 && !token.isSymbol("(") && !token.isSymbol(")") && !token.isSymbol(",") && type.charAt(type.length() - 1) != '(') type.append(' ');
          type.append(token.isSymbol(",") ? ", " : token.text);
        }
        ColumnDef column = new ColumnDef(name.text);
        column.nameToken = name;
        column.dataType = type.toString();
        columns.add(column);
      } while (token.isSymbol(","));
      tokenizer.next();
    }
    expectEnd(tokenizer);
  }
}
