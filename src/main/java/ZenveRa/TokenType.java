package ZenveRa;

/** The kinds of token that SqlTokenizer reads. */
public enum TokenType {
  Identifier,
  Comment,
  Operator,
  Number,
  Str,
  UnquotedStr
}
