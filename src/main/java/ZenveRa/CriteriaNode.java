package ZenveRa;

/** A node of a WHERE, HAVING or ON condition tree. */
public abstract class CriteriaNode {
  public abstract CriteriaNode copy();

  public abstract void appendSql(StringBuilder sb, SqlDialect dialect);
}
