package ZenveRa;

/**
 * One token of SQL text. Keywords are identifiers: equals(String) compares the text ignoring case.
 * The end of the text and the ';' that ends a statement are both end tokens.
 */
public class Token {
  /** The end of the text. */
  public static final Token EMPTY = new Token("", TokenType.Operator);

  /** The ';' that ends a statement. */
  public static final Token END = new Token(";", TokenType.Operator);

  /** The '?' parameter marker. */
  public static final Token PARAMETER_MARKER = new Token("?", TokenType.Operator);

  /** The '{' that opens an ODBC escape before a table reference, as in {oj ...}. */
  public static final Token PREFIX = new Token("{", TokenType.Operator);

  public String text;
  public TokenType type;
  /** True for a quoted string or a quoted identifier; text holds the value without the quotes. */
  public boolean quoted;

  public Token(String text, TokenType type) {
    this.text = text;
    this.type = type;
  }

  public Token(String text, TokenType type, boolean quoted) {
    this(text, type);
    this.quoted = quoted;
  }

  public boolean equals(String s) {
    return text.equalsIgnoreCase(s);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Token)) return false;
    Token t = (Token) o;
    return type == t.type && quoted == t.quoted && (quoted ? text.equals(t.text) : text.equalsIgnoreCase(t.text));
  }

  @Override
  public int hashCode() {
    return text.toLowerCase().hashCode();
  }

  public boolean isTerminator() {
    return !quoted && type == TokenType.Operator && text.equals(";");
  }

  /** True at the end of the text or of the statement. */
  public boolean isEnd() {
    return !quoted && type == TokenType.Operator && (text.isEmpty() || text.equals(";"));
  }

  public boolean isEmpty() {
    return isEnd();
  }

  /** A '?' marker or an @name parameter. */
  public boolean isParameter() {
    return !quoted && (text.equals("?") || (type == TokenType.Identifier && text.startsWith("@") && !text.startsWith("@@")));
  }

  public boolean isKeyword(String keyword) {
    return !quoted && type == TokenType.Identifier && text.equalsIgnoreCase(keyword);
  }

  public boolean isSymbol(String symbol) {
    return !quoted && type == TokenType.Operator && text.equals(symbol);
  }

  /** The token as SQL text: strings in single quotes, quoted identifiers quoted by the dialect. */
  public String toSql(SqlDialect dialect) {
    if (quoted && type == TokenType.Str) return "'" + text.replace("'", "''") + "'";
    if (quoted && type == TokenType.Identifier) return dialect.quote(text);
    return text;
  }

  @Override
  public String toString() {
    return text;
  }
}
