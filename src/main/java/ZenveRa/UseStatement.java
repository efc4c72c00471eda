/*
 * Parses USE followed by one name and keeps that name as the database.
 */
package ZenveRa;

/** USE database. */
class UseStatement extends SelectQuery {
  public String database;

  public UseStatement(SqlTokenizer tokenizer) throws Exception {
    Token name = tokenizer.readColumn();
    // An end token in place of the name means the statement stopped right after USE.
    if (name.isEnd()) throw tokenizer.error("Expected a database name but statement ended prematurely.");
    database = name.text;
    // Steps past the name so that expectEnd sees the token after it.
    tokenizer.next();
    expectEnd(tokenizer);
  }
}
