package ZenveRa;

/**
 * The connectives of a condition. The declaration order is the precedence: a lower ordinal binds
 * tighter, so NOT before AND before OR, and an open parenthesis ranks above them all.
 */
public enum Operator {
  Not,
  And,
  Or,
  OpenParens,
  CloseParens,
  Unknown
}
