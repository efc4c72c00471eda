package ZenveRa;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A function in a column or a criteria: its name and its arguments, each a ColumnDef (a column or
 * a nested function) or a Token (a literal, parameter or operator). COUNT(DISTINCT x) is named
 * COUNT_DISTINCT; CAST(x AS t(len, scale)) holds [x, t, len, scale] with -1 for a part left out.
 */
public class FormulaColumn extends ColumnDef {
  public Vector<Object> arguments = new Vector<Object>();

  public FormulaColumn(String name) {
    super(name);
    kind = ColumnKind.Formula;
  }

  /** The alias a function column gets when none is written: its name. */
  public static String defaultAlias(FormulaColumn column) {
    return column.name;
  }

  /** The column arguments, nested functions included. */
  public Iterable<ColumnDef> getColumns() {
    ArrayList<ColumnDef> list = new ArrayList<ColumnDef>();
    for (Object o : arguments) {
      if (o instanceof ColumnDef) list.add((ColumnDef) o);
    }
    return list;
  }

  public String toSql(SqlDialect dialect) {
    String fn = name;
    StringBuilder sb = new StringBuilder();
    boolean distinct = fn.toUpperCase().endsWith("_DISTINCT");
    if (distinct) fn = fn.substring(0, fn.length() - "_DISTINCT".length());
    sb.append(fn).append('(');
    if (distinct) sb.append("DISTINCT ");
    if (fn.equalsIgnoreCase("CAST") && arguments.size() == 4) {
      sb.append(argument(arguments.get(0), dialect)).append(" AS ").append(((Token) arguments.get(1)).text);
      String length = ((Token) arguments.get(2)).text;
      String scale = ((Token) arguments.get(3)).text;
      if (!length.equals("-1")) sb.append('(').append(length).append(scale.equals("-1") ? "" : ", " + scale).append(')');
      return sb.append(')').toString();
    }
    for (int i = 0; i < arguments.size(); i++) {
      if (i > 0) sb.append(isOperator(arguments.get(i)) || isOperator(arguments.get(i - 1)) ? " " : ", ");
      sb.append(argument(arguments.get(i), dialect));
    }
    return sb.append(')').toString();
  }

  private static boolean isOperator(Object o) {
    return o instanceof Token && ((Token) o).type == TokenType.Operator && !((Token) o).isParameter();
  }

  private static String argument(Object o, SqlDialect dialect) {
    if (o instanceof FormulaColumn) return ((FormulaColumn) o).toSql(dialect);
    if (o instanceof ColumnDef) {
      ColumnDef c = (ColumnDef) o;
      return c.kind == ColumnKind.Constant ? c.constantValue.toSql(dialect) : c.name.equals("*") ? "*" : dialect.quote(c.name);
    }
    return ((Token) o).toSql(dialect);
  }

  @Override
  public ColumnDef copy() {
    FormulaColumn c = new FormulaColumn(name);
    copyTo(c);
    c.arguments = new Vector<Object>(arguments);
    return c;
  }
}
