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

  /** An OR under an AND is written in parentheses, so that the grouping survives a round trip. */
  @Override
  public void appendSql(StringBuilder sb, SqlDialect dialect) {
    appendPart(sb, dialect, left);
    sb.append(operator == Operator.Or ? " OR " : " AND ");
    appendPart(sb, dialect, right);
  }

  private void appendPart(StringBuilder sb, SqlDialect dialect, CriteriaNode part) {
    boolean group = operator == Operator.And && part instanceof CompoundCondition && ((CompoundCondition) part).operator == Operator.Or;
    if (group) sb.append('(');
    part.appendSql(sb, dialect);
    if (group) sb.append(')');
  }
}
