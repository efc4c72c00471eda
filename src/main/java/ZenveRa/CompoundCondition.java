package ZenveRa;

/** Two conditions joined by AND or OR. */
public class CompoundCondition extends CriteriaNode {
  public Operator operator;
  public CriteriaNode left;
  public CriteriaNode right;

  public CompoundCondition(Operator operator, CriteriaNode left, CriteriaNode right) {
    this.operator = operator;
    this.left = left;
    this.right = right;
  }

  @Override
  public CriteriaNode copy() {
    return new CompoundCondition(operator, left == null ? null : left.copy(), right == null ? null : right.copy());
  }

  /** Written in parentheses, so that the grouping survives a round trip. */
  @Override
  public void appendSql(StringBuilder sb, SqlDialect dialect) {
    sb.append('(');
    left.appendSql(sb, dialect);
    sb.append(operator == Operator.Or ? " OR " : " AND ");
    right.appendSql(sb, dialect);
    sb.append(')');
  }
}
