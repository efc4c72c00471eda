package ZenveRa;

/** A statement on one table, which may name the table's schema (schema.table). */
abstract class TableBoundQuery extends SelectQuery {
  private String schema;

  public String getSchema() {
    return schema;
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }

  /** Reads a table name into tableName (tableToken keeps its token). */
  protected void parseTable(SqlTokenizer tokenizer) throws Exception {
    Token token = tokenizer.readColumn();
    if (token.isEnd() || token.type != TokenType.Identifier) {
      throw tokenizer.error(Messages.format("Expected a table name. Found '{0}'.", token.isEnd() ? "end of statement" : token.text));
    }
    tableToken = token;
    tableName = token.text;
  }

  /** Reads a value: a literal (with its sign), a name, or a ? marker, which becomes @1, @2, ... */
  protected Token readValue(SqlTokenizer tokenizer) throws Exception {
    Token value = tokenizer.next();
    if (value.isEnd()) throw tokenizer.error("Expected a value, but the statement ended prematurely.");
    if (value.equals(Token.PARAMETER_MARKER)) return new Token("@" + (parameterIndex++), TokenType.Identifier);
    if ((value.isSymbol("-") || value.isSymbol("+")) && tokenizer.peek().type == TokenType.Number) {
      return new Token(value.text + tokenizer.next().text, TokenType.Number);
    }
    return value;
  }

  /** Adds a name = value item as a column. */
  protected void addValue(Token name, Token value) {
    ColumnDef column = new ColumnDef(name.text);
    column.nameToken = name;
    column.constantValue = value;
    columns.add(column);
  }

  /** Reads a column name. */
  protected Token readColumnName(SqlTokenizer tokenizer) throws Exception {
    Token name = tokenizer.readColumn();
    if (name.type != TokenType.Identifier || name.isEnd()) {
      throw tokenizer.error(Messages.format("Expected a column name. Found '{0}'.", name.isEnd() ? "end of statement" : name.text));
    }
    return name;
  }
}
