/*
 * Writes a CASE column back as SQL for a dialect: each condition node writes itself, and result
 * writes each THEN or ELSE value.
 */
package ZenveRa;

import java.util.Vector;

/** A CASE WHEN c THEN r ... [ELSE e] END column; conditions and results pair up by index. */
public class CaseValue extends FormulaColumn {
  public Vector<CriteriaNode> conditions = new Vector<CriteriaNode>();
  public Vector<ColumnDef> results = new Vector<ColumnDef>();
  public ColumnDef elseResult;

  public CaseValue(String name) {
    super(name);
  }

  @Override
  public String toSql(SqlDialect dialect) {
    StringBuilder sb = new StringBuilder("CASE");
    // The loop runs over conditions, so results needs at least as many entries; a null elseResult
    // leaves out ELSE.
    for (int i = 0; i < conditions.size(); i++) {
      sb.append(" WHEN ");
      conditions.get(i).appendSql(sb, dialect);
      sb.append(" THEN ").append(result(results.get(i), dialect));
    }
    if (elseResult != null) sb.append(" ELSE ").append(result(elseResult, dialect));
    return sb.append(" END").toString();
  }

  /**
   * A nested formula writes itself, a constant writes its literal, and anything else is a quoted
   * column name, e.g. qty becomes dialect.quote("qty").
   */
  private static String result(ColumnDef c, SqlDialect dialect) {
    if (c instanceof FormulaColumn) return ((FormulaColumn) c).toSql(dialect);
    return c.kind == ColumnKind.Constant ? c.constantValue.toSql(dialect) : dialect.quote(c.name);
  }
}
