package ZenveRa;

import java.util.ArrayList;

/**
 * Reads SQL text into tokens: names (a dotted chain such as db.t.col, with "quoted", [bracketed] or
 * `quoted` parts, is one identifier token), 'strings', numbers, operators, the ? marker, @name
 * parameters and ';'. Comments and white space are skipped. current() is the token last read by
 * next(); peek() reads ahead without moving.
 */
public class SqlTokenizer {
  private static final java.util.List<String> TWO_CHAR_OPERATORS = java.util.Arrays.asList("<>", "!=", "<=", ">=", "||", "::");

  private final String sql;
  private final ArrayList<Token> tokens = new ArrayList<Token>();
  private final ArrayList<int[]> spans = new ArrayList<int[]>();
  private int index = -1;
  private int mark = -1;
  private SqlException scanError;

  /** Parenthesis nesting of the table groups being parsed. */
  public int depth = 0;

  /** An error in the text (such as an unclosed quote) is thrown when next() reaches it. */
  public SqlTokenizer(String sql) {
    this.sql = sql == null ? "" : sql;
    try {
      scan();
    } catch (SqlException e) {
      scanError = e;
    }
  }

  public Token current() {
    return index >= 0 && index < tokens.size() ? tokens.get(index) : Token.EMPTY;
  }

  public Token next() throws SqlException {
    if (index + 1 >= tokens.size() && scanError != null) throw scanError;
    if (index < tokens.size()) index++;
    return current();
  }

  public Token peek() {
    return index + 1 < tokens.size() ? tokens.get(index + 1) : Token.EMPTY;
  }

  /** Reads the next token and fails unless it is the given keyword or symbol. */
  public Token expect(String text) throws SqlException {
    Token token = next();
    if (!token.equals(text) || token.quoted) {
      throw error(Messages.format("Expected '{0}'. Found '{1}'.", text, token.isEnd() ? "end of statement" : token.text));
    }
    return token;
  }

  /** Steps back one token. */
  public void back() {
    if (index >= 0) index--;
  }

  public int position() {
    return index;
  }

  /** True when no token is left in the text. */
  public boolean atEnd() {
    return index + 1 >= tokens.size();
  }

  /** White space and comments are never returned as tokens, so there is nothing to skip. */
  public void skipWhitespace() {}

  /** Steps over the ';' separators that follow. */
  public void skipSeparator() throws SqlException {
    while (peek().isTerminator()) next();
  }

  /** Reads a column or table name; a name split by spaces around its dots is joined. */
  public Token readColumn() throws SqlException {
    Token token = next();
    if (token.type != TokenType.Identifier) return token;
    Token name = new Token(token.text, token.type, token.quoted);
    while (peek().isSymbol(".") && index + 2 < tokens.size() && tokens.get(index + 2).type == TokenType.Identifier) {
      next();
      Token part = next();
      name.text += "." + part.text;
      name.quoted |= part.quoted;
    }
    return name;
  }

  public String readName() throws SqlException {
    return readColumn().text;
  }

  /** Makes the statement text start at the input after the current token. */
  public void markStart() {
    mark = index < 0 ? 0 : spans.get(Math.min(index, spans.size() - 1))[1];
    if (index >= tokens.size()) mark = sql.length();
  }

  /**
   * The text of the statement being read: from its first token (or the mark) to the token before
   * its ';' or the end of the text.
   */
  public String getSql() {
    int i = Math.min(index, tokens.size() - 1);
    if (i >= 0 && tokens.get(i).isTerminator()) i--;
    int start = i + 1;
    while (start > 0 && !tokens.get(start - 1).isTerminator()) start--;
    if (start >= tokens.size()) start = tokens.size();
    int end = Math.max(start, i + 1);
    while (end < tokens.size() && !tokens.get(end).isTerminator()) end++;
    int from = mark >= 0 ? mark : (start < tokens.size() ? spans.get(start)[0] : sql.length());
    int to = end > start ? spans.get(end - 1)[1] : from;
    return to > from ? sql.substring(from, to).trim() : "";
  }

  public SqlException error(String message) {
    return new SqlException("Parser", message);
  }

  /** A value token as SQL text. */
  public static String formatConstant(Token token, SqlDialect dialect) {
    return token.toSql(dialect);
  }

  private void scan() throws SqlException {
    int i = 0;
    int n = sql.length();
    while (i < n) {
      char c = sql.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
      } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
        while (i < n && sql.charAt(i) != '\n') i++;
      } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
        int e = sql.indexOf("*/", i + 2);
        if (e < 0) throw error("Unterminated comment.");
        i = e + 2;
      } else if (c == '\'') {
        int[] end = new int[1];
        String s = readQuoted(i, '\'', end);
        add(new Token(s, TokenType.Str, true), i, end[0]);
        i = end[0];
      } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
        int s = i;
        while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) i++;
        if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
          int e = i + 1;
          if (e < n && (sql.charAt(e) == '+' || sql.charAt(e) == '-')) e++;
          if (e < n && Character.isDigit(sql.charAt(e))) {
            i = e;
            while (i < n && Character.isDigit(sql.charAt(i))) i++;
          }
        }
        add(new Token(sql.substring(s, i), TokenType.Number), s, i);
      } else if (isNameStart(c)) {
        i = readName(i);
      } else {
        String op = i + 1 < n ? sql.substring(i, i + 2) : "";
        int len = TWO_CHAR_OPERATORS.contains(op) ? 2 : 1;
        add(new Token(sql.substring(i, i + len), TokenType.Operator), i, i + len);
        i += len;
      }
    }
  }

  private static boolean isNameStart(char c) {
    return Character.isLetter(c) || c == '_' || c == '@' || c == '#' || c == '"' || c == '[' || c == '`' || c == '*';
  }

  private static boolean isNamePart(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
  }

  /** Reads a dotted chain of name parts into one identifier token; returns the index after it. */
  private int readName(int start) throws SqlException {
    StringBuilder text = new StringBuilder();
    boolean quoted = false;
    int i = start;
    int n = sql.length();
    while (true) {
      char c = sql.charAt(i);
      if (c == '"' || c == '[' || c == '`') {
        int[] end = new int[1];
        text.append(readQuoted(i, c == '[' ? ']' : c, end));
        quoted = true;
        i = end[0];
      } else if (c == '*') {
        if (text.length() > 0 || i + 1 >= n || sql.charAt(i + 1) != '.') {
          // A lone '*' is the all-columns name (or multiplication); t.* ends a chain.
          text.append('*');
          i++;
          if (start == i - 1) {
            add(new Token("*", TokenType.Identifier), start, i);
            return i;
          }
          break;
        }
        text.append('*');
        i++;
      } else {
        int s = i;
        while (i < n && isNamePart(sql.charAt(i))) i++;
        text.append(sql, s, i);
      }
      if (i + 1 < n && sql.charAt(i) == '.' && (isNameStart(sql.charAt(i + 1)))) {
        text.append('.');
        i++;
      } else {
        break;
      }
    }
    add(new Token(text.toString(), TokenType.Identifier, quoted), start, i);
    return i;
  }

  /** Reads a quoted run starting at the opening quote; a doubled closing quote stands for itself. */
  private String readQuoted(int start, char close, int[] end) throws SqlException {
    StringBuilder sb = new StringBuilder();
    int i = start + 1;
    while (true) {
      if (i >= sql.length()) throw error(Messages.format("Unterminated quoted text starting at position {0}.", String.valueOf(start)));
      char c = sql.charAt(i);
      if (c == close) {
        if (i + 1 < sql.length() && sql.charAt(i + 1) == close) {
          sb.append(c);
          i += 2;
          continue;
        }
        end[0] = i + 1;
        return sb.toString();
      }
      sb.append(c);
      i++;
    }
  }

  private void add(Token token, int start, int end) {
    tokens.add(token);
    spans.add(new int[] {start, end});
  }
}
