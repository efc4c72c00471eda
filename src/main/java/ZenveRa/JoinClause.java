package ZenveRa;

/** One joined table: the kind (INNER, LEFT OUTER, NATURAL for a comma, ...), table, alias, ON. */
public class JoinClause {
  public String kind;
  public String table;
  public Token tableToken;
  public String alias;
  public CriteriaNode condition;
}
