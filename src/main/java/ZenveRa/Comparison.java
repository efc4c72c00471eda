package ZenveRa;

/**
 * column operator value, where either side may be a function (leftFormula / rightFormula). A
 * function used alone as a condition has an empty operator.
 */
public class Comparison extends CriteriaNode {
  public Token column;
  public String operator;
  public Token value;
  public FormulaColumn leftFormula;
  public FormulaColumn rightFormula;
  /** The text after ESCAPE in a LIKE, or null. */
  public String escape;
  /** A further condition tied to this one; the parser sets none. */
  public CriteriaNode extra;

  public Comparison(Token column, String operator, Token value) {
    this.column = column;
    this.operator = operator;
    this.value = value;
  }

  public Comparison(Token column, String operator, Token value, String escape) {
    this(column, operator, value);
    this.escape = escape;
  }

  public Comparison(Token column, String operator, FormulaColumn value) {
    this(column, operator, new Token("", TokenType.UnquotedStr));
    this.rightFormula = value;
  }

  public Comparison(FormulaColumn column, String operator, Token value) {
    this(new Token(column.name, TokenType.UnquotedStr), operator, value);
    this.leftFormula = column;
  }

  public Comparison(FormulaColumn column, String operator, FormulaColumn value) {
    this(column, operator, new Token("", TokenType.UnquotedStr));
    this.rightFormula = value;
  }

  @Override
  public CriteriaNode copy() {
    Comparison c = new Comparison(column, operator, value, escape);
    c.leftFormula = leftFormula;
    c.rightFormula = rightFormula;
    c.extra = extra;
    return c;
  }

  @Override
  public void appendSql(StringBuilder sb, SqlDialect dialect) {
    sb.append(leftFormula != null ? leftFormula.toSql(dialect) : column.toSql(dialect));
    if (operator == null || operator.isEmpty()) return;
    sb.append(' ').append(operator).append(' ');
    sb.append(rightFormula != null ? rightFormula.toSql(dialect) : value.toSql(dialect));
    if (escape != null) sb.append(" ESCAPE '").append(escape.replace("'", "''")).append('\'');
  }
}
