package ZenveRa;

/** What a selected column is: a table column, a function (formula) or a literal. */
public enum ColumnKind {
  Column,
  Formula,
  Constant
}
