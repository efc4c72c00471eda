package ZenveRa;

import java.util.ArrayList;

/** Keyword and name readers shared by the statement parsers. */
public class SqlParserUtil {
  /** Transaction statements that are accepted and do nothing: the host has no transactions. */
  private static final String[] PASS_THROUGH = {"BEGIN", "START", "SAVEPOINT", "RELEASE"};

  /** MySQL hints after SELECT that change nothing in the result. */
  private static final String[] SELECT_HINTS = {"HIGH_PRIORITY", "STRAIGHT_JOIN", "SQL_SMALL_RESULT",
      "SQL_BIG_RESULT", "SQL_BUFFER_RESULT", "SQL_CACHE", "SQL_NO_CACHE", "SQL_CALC_FOUND_ROWS"};

  public static Token readKeyword(SqlTokenizer tokenizer) throws SqlException {
    return tokenizer.next();
  }

  /** The text of the next token; "" at the end of the statement. */
  public static String nextKeyword(SqlTokenizer tokenizer) throws SqlException {
    Token token = tokenizer.next();
    return token.isEnd() ? "" : token.text;
  }

  /** The next token's text if it is a name, else null and nothing is read. */
  public static String readIdentifier(SqlTokenizer tokenizer, boolean unquote) throws SqlException {
    Token token = tokenizer.peek();
    if (token.type != TokenType.Identifier) return null;
    tokenizer.next();
    return unquote || !token.quoted ? token.text : SqlDialect.DEFAULT.quote(token.text);
  }

  /** The next value or operator; null at the end of the statement. Strings keep their quotes unless unquote. */
  public static String readValue(SqlTokenizer tokenizer, boolean unquote) throws SqlException {
    Token token = tokenizer.next();
    if (token.isEnd()) return null;
    return unquote ? token.text : token.toSql(SqlDialect.DEFAULT);
  }

  /** "db.table" gives ["db", "table"]. */
  public static String[] splitName(String name) {
    return name.split("\\.");
  }

  public static void skipSelectModifiers(SqlTokenizer tokenizer) throws SqlException {
    while (isOneOf(tokenizer.peek(), SELECT_HINTS)) tokenizer.next();
  }

  public static boolean isPassThrough(Token keyword) {
    return isOneOf(keyword, PASS_THROUGH);
  }

  /**
   * Splits schema.table (a leading catalog part is dropped); without a schema in the name, the
   * first of the given schemas is used. Returns [schema, table].
   */
  public static String[] resolveTableName(String table, String[] schemas, String catalog) {
    if (table == null) return new String[] {null, null};
    ArrayList<String> parts = new ArrayList<String>();
    for (String p : table.split("\\.")) parts.add(p);
    String schema = parts.size() >= 2 ? parts.get(parts.size() - 2) : (schemas != null && schemas.length > 0 ? schemas[0] : null);
    return new String[] {schema, parts.get(parts.size() - 1)};
  }

  private static boolean isOneOf(Token token, String[] words) {
    for (String w : words) {
      if (token.isKeyword(w)) return true;
    }
    return false;
  }
}
