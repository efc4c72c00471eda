package ZenveRa;

/** DROP kind [IF EXISTS] name. */
class DropStatement extends TableBoundQuery {
  /** TABLE, VIEW, INDEX, ... in upper case. */
  public String objectType;
  public boolean ifExists;

  public DropStatement(SqlTokenizer tokenizer) throws Exception {
    objectType = SqlParserUtil.nextKeyword(tokenizer).toUpperCase();
    if (tokenizer.peek().isKeyword("IF")) {
      tokenizer.next();
      tokenizer.expect("EXISTS");
      ifExists = true;
    }
    parseTable(tokenizer);
    tokenizer.next();
    expectEnd(tokenizer);
  }
}
