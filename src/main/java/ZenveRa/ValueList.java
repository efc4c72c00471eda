/*
 * Holds the tokens of a parenthesized value list and renders them as "(a, b, c)", each item
 * through its own toSql with the same dialect, while toString uses the default dialect.
 */
package ZenveRa;

import java.util.ArrayList;

/** The parenthesized list of values after IN. */
public class ValueList extends Token {
  private final ArrayList<Token> items = new ArrayList<Token>();

  public ValueList() {
    super("()", TokenType.UnquotedStr);
  }

  public void add(Token token) {
    items.add(token);
  }

  public Token get(int i) {
    return items.get(i);
  }

  public int size() {
    return items.size();
  }

  @Override
  public String toSql(SqlDialect dialect) {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < items.size(); i++) {
      // The separator goes before every item but the first, so an empty list renders as "()".
      if (i > 0) sb.append(", ");
      sb.append(items.get(i).toSql(dialect));
    }
    return sb.append(")").toString();
  }

  @Override
  public String toString() {
    return toSql(SqlDialect.DEFAULT);
  }
}
