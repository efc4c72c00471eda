package ZenveRa;

/** RESET [name]: forgets what is held for the name (or everything). */
class ResetStatement extends SelectQuery {
  public ResetStatement(SqlTokenizer tokenizer) throws Exception {
    Token token = tokenizer.next();
    if (token.type == TokenType.Identifier && !token.isEnd()) {
      tableName = token.text;
      tokenizer.next();
    }
    expectEnd(tokenizer);
  }
}
