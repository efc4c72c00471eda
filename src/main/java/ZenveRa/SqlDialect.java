package ZenveRa;

/** How SQL text is written for a target: identifier quotes and the row-limit clauses. */
public class SqlDialect {
  /** Double-quoted identifiers and LIMIT [offset,] n, the form SqlTokenizer reads back. */
  public static final SqlDialect DEFAULT = new SqlDialect("\"", "\"", false, true, true, false);

  private final String open;
  private final String close;
  private final boolean top;
  private final boolean limit;
  private final boolean offset;
  private final boolean rewrite;

  public SqlDialect(String open, String close, boolean top, boolean limit, boolean offset, boolean rewrite) {
    this.open = open;
    this.close = close;
    this.top = top;
    this.limit = limit;
    this.offset = offset;
    this.rewrite = rewrite;
  }

  /** Quotes each dotted part of a name: t.col becomes "t"."col"; a * part stays bare. */
  public String quote(String name) {
    StringBuilder sb = new StringBuilder();
    for (String part : name.split("\\.", -1)) {
      if (sb.length() > 0) sb.append('.');
      if (part.equals("*")) sb.append(part);
      else sb.append(open).append(part.replace(close, close + close)).append(close);
    }
    return sb.toString();
  }

  public boolean supportsTop() {
    return top;
  }

  public boolean supportsLimit() {
    return limit;
  }

  public boolean supportsOffset() {
    return offset;
  }

  /** True when a FROM subquery must be merged into its outer query before rendering. */
  public boolean requiresRewrite() {
    return rewrite;
  }
}
