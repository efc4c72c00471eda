/*
 * Parses an INSERT statement: the table, the column list, then the values, each value paired with
 * the column in the same position.
 */
package ZenveRa;

import java.util.ArrayList;

/** INSERT INTO table (column, ...) VALUES (value, ...): each column holds its value. */
class InsertStatement extends TableBoundQuery {
  public InsertStatement(SqlTokenizer tokenizer) throws Exception {
    tokenizer.expect("INTO");
    parseTable(tokenizer);
    ArrayList<Token> names = new ArrayList<Token>();
    tokenizer.expect("(");
    do {
      names.add(readColumnName(tokenizer));
    } while (tokenizer.next().isSymbol(","));
    if (!tokenizer.current().isSymbol(")")) {
      throw tokenizer.error(Messages.format("Expected ',' or ')'. Found '{0}'.", tokenizer.current().text));
    }
    tokenizer.expect("VALUES");
    tokenizer.expect("(");
    // With two columns exactly two values must follow, so an extra or a missing value fails at the
    // expected ')' or ','.
    for (int i = 0; i < names.size(); i++) {
      if (i > 0) tokenizer.expect(",");
      addValue(names.get(i), readValue(tokenizer));
    }
    tokenizer.expect(")");
    tokenizer.next();
    expectEnd(tokenizer);
  }
}
