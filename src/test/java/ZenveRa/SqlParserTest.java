/*
 * Exercises the SQL front ends (SqlStatement.parse and parseAll, SqlTextBuilder and SqlStatement2)
 * by parsing text into statement objects, checking the fields those objects hold, and rendering
 * them back with toSql. The parse helper passes a null QueryContext and returns the statement's
 * query field, so every statement kind comes back typed as SelectQuery and each test casts it to
 * the subclass it expects. roundTrip requires toSql to be a fixed point: its output must parse to
 * an object that renders to the same text. Error cases mostly check a fragment of the message, and
 * check the full text only where the wording is fixed.
 */
package ZenveRa;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class SqlParserTest {
  /**
   * The cast on null selects the parse overload that takes a QueryContext; no test here parses
   * with a context.
   */
  private static SelectQuery parse(String sql) throws Exception {
    return SqlStatement.parse(sql, (QueryContext) null).query;
  }

  /** toSql gives SQL that parses back to the same statement. */
  private static String roundTrip(SelectQuery q) throws Exception {
    // Comparing against a second rendering rather than the input lets quoting and parameter
    // markers be normalized once, while still catching any text toSql writes that the parser reads
    // back differently.
    String sql = q.toSql();
    assertEquals(sql, parse(sql).toSql());
    return sql;
  }

  @Test
  void selectFieldsHoldTheTextAndRoundTrip() throws Exception {
    // One query covers aliases, COUNT DISTINCT, CAST with precision, a schema-qualified table,
    // nested AND/OR/NOT, IN with a placeholder, ORDER BY position and LIMIT offset,count.
    SelectQuery2 q = (SelectQuery2) parse("SELECT a, b AS x, COUNT(DISTINCT c), CAST(d AS DECIMAL(10,2)) FROM db.t "
        + "WHERE a = 1 AND (b LIKE 'x%' OR NOT c IN (1, ?, 3)) AND d IS NOT NULL ORDER BY a DESC, 2 LIMIT 10, 5");
    // Function columns are named after the function, with DISTINCT folded into the name:
    // COUNT(DISTINCT c) becomes COUNT_DISTINCT.
    assertEquals(List.of("a", "b", "COUNT_DISTINCT", "CAST"), q.getColumnNames());
    assertEquals("x", q.columns.get(1).alias);
    FormulaColumn cast = (FormulaColumn) q.columns.get(3);
    // The CAST target is split into separate tokens: argument 1 is the type name and argument 2
    // the precision.
    assertEquals("DECIMAL", ((Token) cast.arguments.get(1)).text);
    assertEquals("10", ((Token) cast.arguments.get(2)).text);
    assertEquals("t", q.tableName); // the schema went to resolveTableName
    CompoundCondition where = (CompoundCondition) q.criteria;
    assertEquals(Operator.And, where.operator);
    // The ANDs group to the right: where.right holds the parenthesized OR ANDed with the IS NOT
    // NULL test, and the right branch of that OR is the IN comparison.
    Comparison in = (Comparison) ((CompoundCondition) ((CompoundCondition) where.right).left).right;
    // A NOT before IN is folded into the comparison's operator rather than wrapping the
    // comparison.
    assertEquals("NOT IN", in.operator);
    // A bare ? is renamed to a numbered @ parameter, so the first placeholder becomes @1.
    assertEquals("@1", ((ValueList) in.value).get(1).text);
    assertEquals("a", q.sortKeys.get(0).name);
    assertEquals(SortOrder.Desc, q.sortKeys.get(0).order);
    // ORDER BY 2 is resolved at parse time to the name of the second select column, and copy keeps
    // that resolved name.
    assertEquals("b", q.sortKeys.get(1).name); // ORDER BY 2
    // In LIMIT 10, 5 the first number is the offset and the second is the row count.
    assertEquals(5, q.limit);
    assertEquals(10, q.offset);
    assertEquals("b", q.copy().sortKeys.get(1).name);
    String sql = roundTrip(q);
    // The select list and ORDER BY quote their names, but WHERE identifiers stay bare, and NOT c
    // IN is written as c NOT IN.
    assertTrue(sql.contains("CAST(\"d\" AS DECIMAL(10, 2))") && sql.endsWith("WHERE a = 1 AND (b LIKE 'x%' OR c NOT IN (1, @1, 3)) AND d IS NOT NULL ORDER BY \"a\" DESC, \"b\" ASC LIMIT 10,5"), sql);
  }

  @Test
  void joinsGroupByHavingAndTop() throws Exception {
    // TOP 5 sets the same limit field as LIMIT, and a dotted column gets the part after the dot as
    // its alias.
    SelectQuery q = parse("SELECT TOP 5 o.id, c.name FROM orders o LEFT OUTER JOIN customers AS c ON o.cid = c.id AND c.x = 2, items i WHERE o.total > 5");
    assertEquals(5, q.limit);
    assertEquals("o", q.tableAlias);
    assertEquals("o.id", q.columns.get(0).name);
    assertEquals("id", q.columns.get(0).alias);
    JoinClause join = q.joins.get(0);
    assertEquals("LEFT OUTER", join.kind);
    assertEquals("customers", join.table);
    assertEquals("c", join.alias);
    assertTrue(join.condition instanceof CompoundCondition);
    // A table listed after a comma, following a join condition, is added as a join of kind
    // NATURAL.
    assertEquals("NATURAL", q.joins.get(1).kind);
    assertTrue(roundTrip(q).contains("ON o.cid = c.id AND c.x = 2, \"items\" AS \"i\""));

    // INTO and IN are kept and written again between the select list and FROM.
    q = parse("SELECT a, COUNT(b) INTO c IN s FROM t GROUP BY a HAVING COUNT(b) > 1 ORDER BY a LIMIT 3");
    assertEquals("a", q.groupKeys.get(0).text);
    Comparison having = (Comparison) q.havingCriteria;
    assertEquals("COUNT", having.leftFormula.name);
    assertEquals("a", q.sortKeys.get(0).name);
    assertEquals(3, q.limit);
    // A function column with no alias is written with AS and the function's name.
    assertEquals("SELECT \"a\", COUNT(\"b\") AS \"COUNT\" INTO \"c\" IN \"s\" FROM \"t\" GROUP BY \"a\" HAVING COUNT(\"b\") > 1 ORDER BY \"a\" ASC LIMIT 3", roundTrip(q));
    assertEquals(q.toSql(), q.copy().toSql()); // a server cursor runs a copy
  }

  @Test
  void criteriaPrecedenceAndNegation() throws Exception {
    // AND binds tighter than OR, so this parses as a = 1 OR (b = 2 AND c = 3).
    CompoundCondition or = (CompoundCondition) parse("SELECT a FROM t WHERE a = 1 OR b = 2 AND c = 3").criteria;
    assertEquals(Operator.Or, or.operator);
    assertEquals(Operator.And, ((CompoundCondition) or.right).operator);

    CompoundCondition not = (CompoundCondition) parse("SELECT a FROM t WHERE NOT (a = 1 AND b < 2) AND NOT c like 'x'").criteria;
    // NOT over a parenthesized AND is pushed inward by De Morgan's law: NOT (a = 1 AND b < 2)
    // becomes a != 1 OR b >= 2, with each comparison inverted.
    CompoundCondition deMorgan = (CompoundCondition) not.left;
    assertEquals(Operator.Or, deMorgan.operator);
    assertEquals("!=", ((Comparison) deMorgan.left).operator);
    assertEquals(">=", ((Comparison) deMorgan.right).operator);
    // A lowercase like still merges with NOT into NOT LIKE, so keywords match regardless of case.
    assertEquals("NOT LIKE", ((Comparison) not.right).operator);

    // BETWEEN is not a form the parser knows: its AND starts a term with no operator.
    SqlException e = assertThrows(SqlException.class, () -> parse("SELECT a FROM t WHERE x BETWEEN 1 AND 5"));
    assertTrue(e.getMessage().contains("criteria"));
  }

  @Test
  void fromSubqueryMergesIntoTheOuterQuery() throws Exception {
    SqlTextBuilder b = SqlTextBuilder.parse("SELECT * FROM (SELECT a, b FROM t WHERE a > 1) AS x WHERE b = 2 LIMIT 4", true);
    SelectQuery2 q = b.asSelect();
    assertNull(b.getError());
    // Before merging, the outer query's table name is the subquery's alias.
    assertEquals("x", q.tableName);
    assertEquals("t", q.subquery.tableName);
    // mergeWith flattens the FROM subquery: the inner table and columns replace the alias and
    // star, and the outer WHERE is ANDed after the inner one.
    q.mergeWith();
    assertEquals("SELECT \"a\", \"b\" FROM \"t\" WHERE a > 1 AND b = 2 LIMIT 4", q.toSql());
  }

  @Test
  void arithmeticInFunctionsAndExpressions() throws Exception {
    SelectQuery q = parse("SELECT ROUND(a * 2, 1), SUM(a * b), UPPER(b + 'x') FROM t");
    // Arithmetic inside a function call stays a token sequence, so the second argument token of
    // SUM(a * b) is the * operator.
    assertEquals(TokenType.Operator, ((Token) ((FormulaColumn) q.columns.get(1)).arguments.get(1)).type);
    assertEquals("SELECT ROUND(\"a\" * 2, 1) AS \"ROUND\", SUM(\"a\" * \"b\") AS \"SUM\", UPPER(\"b\" + 'x') AS \"UPPER\" FROM \"t\"", roundTrip(q));

    // A '-' after '(' negates; '**' groups to the right and binds tighter than a leading '-'.
    assertEquals("-6", Expression.parse("2*(-3)").evaluate(null));
    // 2**3**2 groups as 2**(3**2) = 2**9 = 512, not as (2**3)**2 = 64.
    assertEquals("512", Expression.parse("2**3**2").evaluate(null));
    // Here -2**2 is read as -(2**2) = -4.
    assertEquals("-4", Expression.parse("-2**2").evaluate(null));
    // ** binds before *, so 3**3*2 = 27*2 = 54.
    assertEquals("54", Expression.parse("3**3*2").evaluate(null));
  }

  @Test
  void starExpansionAndNamesAfterParseAll() throws Exception {
    // Each DataRow describes one table column under the key columnname, and appendSelectedColumns
    // puts these names in place of the star.
    List<DataRow> infos = new java.util.ArrayList<>();
    for (String name : new String[] {"x", "y"}) {
      DataRow info = new DataRow();
      info.set("columnname", name);
      infos.add(info);
    }
    StringBuilder sb = new StringBuilder();
    parse("SELECT a, * FROM t").appendSelectedColumns(sb, SqlDialect.DEFAULT, infos, 10, false);
    // The explicit column is followed by ", " but the names expanded from the star are joined by a
    // bare comma.
    assertEquals("\"a\", \"x\",\"y\"", sb.toString());

    // parseAll's skip-rewrite flag ends with it
    SelectQuery q = parse("SELECT a FROM t WHERE t.b = 1");
    // fromCommand drops the table qualifier from t.b in the WHERE. Rendering it again after
    // parseAll(..., true) shows the rendering is unchanged.
    String normalized = SqlTextBuilder.fromCommand(q).getSql();
    SqlTextBuilder.parseAll("SELECT a FROM t", true);
    assertEquals(normalized, SqlTextBuilder.fromCommand(q).getSql());
    assertTrue(normalized.endsWith("WHERE b = 1"), normalized);
  }

  @Test
  void caseSelectThroughSqlStatement2() throws Exception {
    // SqlStatement2 yields a CaseExpression whose select columns can be CaseValue entries, with
    // one condition for each WHEN.
    CaseExpression q = SqlStatement2.parse("SELECT CASE WHEN a = 1 THEN 'x' WHEN a = 2 THEN b ELSE 'z' END AS y").getSelect();
    CaseValue c = (CaseValue) q.columns.get(0);
    assertEquals(2, c.conditions.size());
    assertEquals("y", c.alias);
    // A THEN that names a column is quoted, while string literals are written as they are.
    assertEquals("SELECT CASE WHEN a = 1 THEN 'x' WHEN a = 2 THEN \"b\" ELSE 'z' END AS \"y\"", q.toSql());
    q = SqlStatement2.parse("SELECT CASE WHEN a = 1 THEN 'x' END AS y FROM t WHERE b = 2").getSelect();
    assertEquals("t", q.tableName);
    assertTrue(q.toSql().endsWith("END AS \"y\" FROM \"t\" WHERE b = 2"), q.toSql());
    // On this path ORDER BY is refused, even when it names a select alias.
    assertThrows(SqlException.class, () -> SqlStatement2.parse("SELECT CASE WHEN a = 1 THEN 'x' END AS y FROM t ORDER BY y"));
    assertTrue(SqlStatement2.parse("SELECT COUNT(a), MAX(b)").getSelect().isAggregate);
    // A query that is all aggregates is flagged isAggregate, but mixing an aggregate with a plain
    // column and no GROUP BY throws.
    assertThrows(SqlException.class, () -> SqlStatement2.parse("SELECT COUNT(a), b"));
  }

  @Test
  void writesAndExecTakeNamedAndPositionalParameters() throws Exception {
    // INSERT columns pair in order with the VALUES entries held as constantValue tokens, and a
    // negative literal stays the single token -2.
    SelectQuery q = parse("INSERT INTO t (a, b, c) VALUES (?, 'x', -2)");
    assertEquals(List.of("a", "b", "c"), q.getColumnNames());
    assertEquals("@1", q.columns.get(0).constantValue.text);
    assertEquals("-2", q.columns.get(2).constantValue.text);

    q = parse("UPDATE t SET a = @p, b = ? WHERE c = ? AND d = 'q'");
    assertEquals("@p", q.columns.get(0).constantValue.text);
    assertEquals("@1", q.columns.get(1).constantValue.text);
    // A named @p keeps its name and takes no number, so the next ? is still @1 and placeholders in
    // WHERE continue the count; getConstants lists them in text order.
    assertEquals("[@p, @1, @2]", q.getConstants().toString());

    q = parse("DELETE FROM t WHERE a = ?");
    assertEquals("t", q.tableName);
    assertEquals("@1", ((Comparison) q.criteria).value.text);

    SqlTextBuilder exec = SqlTextBuilder.parse("EXEC p @a = ?, b = 'x', 5", false);
    StoredProcedureCommand p = exec.asExec();
    assertEquals("p", p.tableName);
    assertEquals("@a", p.columns.get(0).name);
    assertEquals("@1", p.columns.get(0).constantValue.text);
    // An unnamed EXEC argument is named after its position in the shared count: the ? took @1, so
    // the bare 5 becomes @2.
    assertEquals("@2", p.columns.get(2).name);
    // copy renders each argument name quoted, including names that begin with @.
    assertEquals("EXEC \"p\" \"@a\" = @1, \"b\" = 'x', \"@2\" = 5", exec.copy().getSql());
    // Each argument of a CALL inside parentheses becomes one column.
    assertEquals(2, SqlTextBuilder.parse("CALL p(1, ?)", false).asCall().columns.size());
  }

  @Test
  void otherStatementsParseIntoTheirClasses() throws Exception {
    // Several SET assignments form one statement, and getScope returns "@" for a variable written
    // with @.
    SessionVariableParser set = (SessionVariableParser) parse("SET x = 1, @y = 'a'");
    assertEquals(2, set.size());
    assertEquals("@", set.getScope(1));
    assertEquals("a", set.getValue(1));
    // With GLOBAL followed by @@SESSION.z, the scope comes from the @@ prefix (SESSION) and the
    // name is the part after the dot.
    set = (SessionVariableParser) parse("SET GLOBAL @@SESSION.z = 5");
    assertEquals("SESSION", set.getScope(0));
    assertEquals("z", set.getName(0));
    assertEquals("utf8", ((SessionVariableParser) parse("SET NAMES utf8")).getValue(0));

    // SHOW keeps FULL as its scope, the FROM name as its schema, and the LIKE pattern as a
    // comparison in criteria.
    ShowStatement show = (ShowStatement) parse("SHOW FULL TABLES FROM db LIKE 'a%'");
    assertEquals(ShowStatement.TABLES, show.getKind());
    assertEquals("FULL", show.getScope());
    assertEquals("db", show.getSchema());
    assertEquals("a%", ((Comparison) show.criteria).value.text);
    assertEquals("t", ((ShowStatement) parse("SHOW COLUMNS FROM t")).tableName);

    // DESCRIBE drops the schema part of s.t.
    assertEquals("t", SqlStatement.parse("DESCRIBE s.t", (QueryContext) null).getTable());
    assertEquals("db", ((UseStatement) parse("USE db")).database);
    // LOCK TABLES, COMMIT and ROLLBACK all parse to UserStatement.
    for (String s : new String[] {"LOCK TABLES t READ", "COMMIT", "ROLLBACK"}) assertTrue(parse(s) instanceof UserStatement);
    assertEquals("t", ((CacheStatement) parse("CACHE SELECT * FROM t")).query.tableName);
    assertEquals(SqlTextBuilder.StatementType.REPLICATE, SqlTextBuilder.parse("REPLICATE r SELECT a FROM t", false).getType());
    assertNotNull(SqlTextBuilder.parse("COMMIT", false).asCommit());
    // Text that starts with < after leading space is taken as XML and kept verbatim, leading space
    // included.
    assertEquals(" <a/>", SqlTextBuilder.parse(" <a/>", false).asXml().xml);
  }

  @Test
  void severalStatementsSplitAtSemicolons() throws Exception {
    // The empty piece between ;; is dropped, so four semicolons give four statements, and getSql
    // returns each without its surrounding spaces.
    SqlStatement[] all = SqlStatement.parseAll("SELECT a FROM t; SET x = 1;; LOCK TABLES t; SELECT b FROM u WHERE c = 1", null, null);
    assertEquals(4, all.length);
    assertEquals("SET x = 1", all[1].getSql());
    assertEquals("SELECT b FROM u WHERE c = 1", all[3].getSql());

    SqlTextBuilder[] built = SqlTextBuilder.parseAll("SELECT a FROM t; EXEC p 1; CHECKCACHE r", false);
    assertEquals(3, built.length);
    assertEquals("EXEC p 1", built[1].getText());
    // SqlStatement2 also accepts DECLARE as one of the split statements.
    assertEquals(3, SqlStatement2.parseAll("SELECT a FROM t; SET x = 1; DECLARE @v INT = 3").length);
  }

  @Test
  void unknownAndMalformedStatementsFailClearly() throws Exception {
    // SqlStatement throws for an unknown keyword and quotes it in the message, ending with a
    // period.
    SqlException e = assertThrows(SqlException.class, () -> parse("FOO x"));
    assertEquals("Unrecognized keyword: 'FOO'.", e.getMessage());
    SqlTextBuilder b = SqlTextBuilder.parse("FROB t", false);
    // SqlTextBuilder does not throw: it reports type UNKNOWN and keeps the exception in getError,
    // with different wording.
    assertEquals(SqlTextBuilder.StatementType.UNKNOWN, b.getType());
    assertEquals("Unrecognized keyword: FROB", b.getError().getMessage());

    String[][] bad = {
      {"SELECT a FROM", "Syntax error near"},
      {"SELECT a FROM t WHERE (a = 1", "no matching ')'"},
      {"SELECT a FROM t WHERE a = 1)", "no matching '('"},
      {"SELECT a FROM t LIMIT x", "Expected a number"},
      {"SELECT a FROM t WHERE a = 'x", "Unterminated"},
      {"INSERT INTO t (a) VALUES", "Expected '('"},
      {"UPDATE t SET a 1", "Expected '='"},
      {"SHOW BOGUS", "Syntax error."},
      {"SET x", "Syntax error."},
    };
    // Each pair holds an input and a fragment its message must contain, and the failure message
    // names the input.
    for (String[] c : bad) {
      e = assertThrows(SqlException.class, () -> parse(c[0]), c[0]);
      assertTrue(e.getMessage().contains(c[1]), c[0] + ": " + e.getMessage());
    }
    // A qualifier that matches no table or alias in FROM is reported through getError rather than
    // thrown.
    assertEquals("No such table [u].", SqlTextBuilder.parse("SELECT u.a FROM t", false).getError().getMessage());
  }
}
