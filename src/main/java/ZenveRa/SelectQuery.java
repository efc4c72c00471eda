package ZenveRa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

/** Represents a basic select query. */
public class SelectQuery implements Cloneable {
  public Hashtable<String, String> aliases = new Hashtable<String, String>();

  public Hashtable<String, String> substitutions = new Hashtable<String, String>();

  public Hashtable<String, Token> tokens = new Hashtable<String, Token>();

  /** The columns of the query. */
  public ArrayList<ColumnDef> columns = new ArrayList<ColumnDef>();

  public Token tableToken = Token.EMPTY;

  /** The table to query from. */
  public String tableName = "";

  /** The table alias for the table being queried. */
  public String tableAlias = "";

  /** The criteria node. */
  public CriteriaNode criteria = null;

  public CriteriaNode havingCriteria = null;

  /** The sort keys. */
  public ArrayList<OrderItem> sortKeys = new ArrayList<OrderItem>();

  public ArrayList<Token> groupKeys = new ArrayList<Token>();

  /** Join clauses of the query. */
  public ArrayList<JoinClause> joins = new ArrayList<JoinClause>();

  /** Boolean indicating if the SELECT should be DISTINCT */
  public boolean distinct = false;

  /** Boolean indicating if the row limit should be applied to the query */
  public boolean rowLimited = false;

  /** Boolean indicating if any parsed column is a formula */
  public boolean hasFormulas = false;

  /** The limit of the query. -1 if there is no limit. */
  public int limit = -1;

  /** The offset of the query. -1 if there is no offset. */
  public int offset = -1;

  /** The parameter index. */
  protected int parameterIndex = 1;

  /** Comments for the statement */
  public List<String> comments = new ArrayList<String>();

  private static final String[] vowels = {"a", "e", "i", "o", "u", "y", "A", "E", "I", "O", "U", "Y"};

  private String defaultTable;

  protected String intoServer;

  protected String intoTable;

  protected SelectQuery() {}

  /// <summary>
  /// Resolves any alias for the specified string.
  /// </summary>
  public String resolveAlias(String value) {
    String alias = lookupSubstitution(value);
    if (null != alias && alias.length() > 0) {
      return alias;
    } else {
      return value;
    }
  }

  /// <summary>
  /// Resolves the column name based on its alias.
  /// </summary>
  /// <param name="tableName">The table name that is aliased. If
  /// it has no alias, send in null.</param>
  /// <param name="columnName">Name of the column to resolve.</param>
  /// <returns>The name of the field to use in the query sql.</returns>
  /// <remarks>When fields are being used in an expression,
  /// their names need to be resolved from their alias to their
  /// actual full name. That is what this method does.</remarks>
  public String resolveColumnName(String tableName, String columnName) {
    // Only plain columns are matched, never formulas or constants. A null tableName matches every
    // table, and when nothing matches, columnName is returned unchanged.
    if (null == columnName) {
      // Do nothing, if they didn't specify a column name.
    } else {
      String actualTableName = null == tableName ? null : resolveAlias(tableName);
      // Find the column.
      for (ColumnDef columnDef : columns) {
        // Verify that this is a column and not a formula.
        if (columnDef.kind != ColumnKind.Column) {
          continue;
        }
        // Resolve the alias for the table name.
        String confirmedTableName;
        if (columnDef.table != null) confirmedTableName = resolveAlias(columnDef.table);
        else confirmedTableName = this.tableName;

        // Verify that the table name matches.
        if (null != actualTableName && !actualTableName.equalsIgnoreCase(confirmedTableName)) {
          // Table names do not match.
          continue;
        }
        // Verify that the column name matches.
        if (columnName.equalsIgnoreCase(columnDef.alias)
            || columnName.equalsIgnoreCase(columnDef.name)) {
          // This is the field, get it's real name.
          String result = columnDef.name;
          // Because the name could possibly be prefixed by
          // its table, make sure to only get the column name portion
          int start = result.lastIndexOf('.');
          // Only the part after the last "." is returned, so "Customers.Name" yields "Name".
          if (start > -1) {
            result = result.substring(start + 1, result.length());
          }
          return result;
        }
      }
    }

    // Return the actual field name.
    return columnName;
  }

  /**
   * The scan is case-insensitive. A miss, including a null alias, returns "", which resolveAlias
   * treats as no substitution.
   */
  public String lookupSubstitution(String alias) {
    Enumeration keys = substitutions.keys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      if (key.equalsIgnoreCase(alias)) {
        return substitutions.get(key);
      }
    }
    return "";
  }

  public ArrayList<String> getColumnNames() {
    ArrayList<String> result = new ArrayList<String>();
    for (ColumnDef columnDef : columns) {
      result.add(columnDef.name);
    }
    return result;
  }

  /**
   * A case-insensitive name match only replaces the stored alias. A clash with an existing alias
   * drops the new column without any error.
   */
  public void addColumn(ColumnDef newColumn) {
    for (ColumnDef columnDef : columns) {
      String name = columnDef.name;
      String alias = columnDef.alias;
      if (name.equalsIgnoreCase(newColumn.name)) {
        // The column is already here, just put the new alias in
        columnDef.alias = newColumn.alias;
        return;
      } else if (alias.equalsIgnoreCase(newColumn.alias)) {
        // The alias has been used already
        return;
      }
    }
    columns.add(newColumn);
  }

  public ArrayList<Token> getConstants() {
    ArrayList<Token> result = new ArrayList<Token>();
    // Get the constants in the columns
    for (ColumnDef column : columns) {
      // Only parameter tokens are collected: first from the columns, then from the criteria,
      // visiting the left side before the right.
      if (column.constantValue != null && column.constantValue.isParameter()) {
        result.add(column.constantValue);
      }
    }
    collectConstants(result, criteria);
    return result;
  }

  private void collectConstants(ArrayList<Token> tokens, CriteriaNode curCriteria) {
    if (curCriteria == null) return;
    if (curCriteria instanceof Comparison) {
      Comparison curComparison = (Comparison) curCriteria;
      if (curComparison.value != null && curComparison.value.isParameter()) {
        tokens.add(curComparison.value);
      } else if (curComparison.value instanceof ValueList) {
        ValueList valList = (ValueList) curComparison.value;
        for (int i = 0; i < valList.size(); i++) {
          Token tok = valList.get(i);
          if (tok.isParameter()) {
            tokens.add(tok);
          }
        }
      }
    } else {
      // Any node that is not a Comparison is assumed to be a CompoundCondition.
      CompoundCondition condition = (CompoundCondition) curCriteria;
      collectConstants(tokens, condition.left);
      collectConstants(tokens, condition.right);
    }
  }

  /** Creates a copy of the current query object. */
  public SelectQuery copy() {
    SelectQuery copy = newInstance();
    // Columns, sort keys and criteria (HAVING too) are given new objects, while group keys and
    // joins share the same element objects with this query.
    copy.columns = new ArrayList<ColumnDef>();
    for (ColumnDef column : columns) {
      copy.columns.add(column.copy());
    }
    copy.tableName = tableName;
    copy.tableAlias = tableAlias;
    if (criteria != null) copy.criteria = criteria.copy();
    if (havingCriteria != null) copy.havingCriteria = havingCriteria.copy();
    copy.intoTable = intoTable;
    copy.intoServer = intoServer;
    copy.sortKeys = new ArrayList<OrderItem>();
    for (OrderItem key : sortKeys) {
      OrderItem item = new OrderItem(key.column, key.order);
      item.name = key.name; // an ORDER BY 2 resolved to a column name keeps that name
      copy.sortKeys.add(item);
    }
    for (Token key : groupKeys) {
      copy.groupKeys.add(key);
    }
    for (JoinClause join : joins) {
      copy.joins.add(join);
    }
    if (aliases != null) {
      // The maps are rebuilt so that editing the copy's maps does not affect this query; the
      // stored values themselves are shared.
      copy.aliases = new Hashtable<String, String>();
      Enumeration e = aliases.keys();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        copy.aliases.put(key, aliases.get(key));
      }
    }
    if (substitutions != null) {
      copy.substitutions = new Hashtable<String, String>();
      Enumeration e = substitutions.keys();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        copy.substitutions.put(key, substitutions.get(key));
      }
    }
    if (tokens != null) {
      copy.tokens = new Hashtable<String, Token>();
      Enumeration e = tokens.keys();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        copy.tokens.put(key, tokens.get(key));
      }
    }
    copy.distinct = distinct;
    copy.rowLimited = rowLimited;
    copy.limit = limit;
    copy.offset = offset;
    return copy;
  }

  /// <summary>
  /// Returns the sql generated by this object.
  /// </summary>
  public String toSql() {
    return toSql(SqlDialect.DEFAULT);
  }

  /// <summary>
  /// Returns the sql generated by this object.
  /// </summary>
  public String toSql(SqlDialect dialect) {
    return "";
  }

  /** A shallow clone whose lists copy() refills; subclasses may build a fresh instance instead. */
  protected SelectQuery newInstance() {
    try {
      SelectQuery query = (SelectQuery) clone();
      query.groupKeys = new ArrayList<Token>();
      query.joins = new ArrayList<JoinClause>();
      return query;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  protected void appendColumns(StringBuilder sb, SqlDialect dialect) {
    boolean appendedColumn = false;
    for (ColumnDef column : columns) {
      if (appendedColumn) {
        sb.append(", ");
      }
      if (column.kind == ColumnKind.Column) {
        // "*" is written unquoted, since quoting it would turn it into a column named "*".
        if (column.name.equals("*")) {
          sb.append(column.name);
        } else {
          sb.append(dialect.quote(column.name));
        }
        // Only append the alias, if it different from the column name.
        if (column.alias != null
            && !column.alias.equals("")
            && !column.alias.equals(column.name)) {
          sb.append(" AS ").append(dialect.quote(column.alias));
        }
      } else if (column.kind == ColumnKind.Formula) {
        sb.append(((FormulaColumn) column).toSql(dialect));
        if (column.alias != null && !column.alias.equals("")) {
          sb.append(" AS ").append(dialect.quote(column.alias));
        }
      } else if (column.kind == ColumnKind.Constant) {
        Token constant = column.constantValue;
        // Constants always carry an AS, because the literal itself has no column name.
        sb.append(SqlTokenizer.formatConstant(constant, dialect)).append(" AS ").append(dialect.quote(column.alias));
      }
      appendedColumn = true;
    }
  }

  public static String appendColumn(StringBuilder sb, String columnName, int maxLength, boolean ignoreMax)
      throws SqlException {
    if (sb.length() > 0) {
      sb.append(",");
    }
    sb.append(SqlDialect.DEFAULT.quote(columnName));
    boolean useAlias = false;
    String alias = columnName;
    // When ignoreMax is false, vowels are stripped whenever maxLength is -1, and otherwise only if
    // the name is too long. For example, "CustomerName" with maxLength 5 becomes "CstmrNm", which
    // the truncation below then cuts to "Cstmr".
    if (ignoreMax != true && (maxLength == -1 || (maxLength != -1 && alias.length() > maxLength))) {
      for (String vowel : vowels) {
        alias = alias.replace(vowel, "");
      }
      useAlias = true;
    }
    // Truncation applies even when ignoreMax is true, so maxLength is always a hard cap once it is
    // not -1.
    if (maxLength != -1 && alias.length() > maxLength) {
      alias = alias.substring(0, maxLength);
      useAlias = true;
    }
    if (useAlias) {
      sb.append(" AS ").append(SqlDialect.DEFAULT.quote(alias));
    }
    // Returns the alias even when no AS was written; in that case it equals columnName.
    return alias;
  }

  protected void appendSelectedColumns(
      StringBuilder sb, SqlDialect dialect, List<DataRow> columnInfos, int maxLength, boolean ignoreMax)
      throws SqlException {
    boolean appendedColumn = false;
    for (ColumnDef column : columns) {
      if (appendedColumn) {
        sb.append(", ");
      }
      if (column.kind == ColumnKind.Column) {
        if (column.name.equals("*")) {
          if (ignoreMax == true && maxLength == -1) {
            sb.append(column.name);
          } else {
            // Each expanded name goes through appendColumn, which prefixes "," whenever its builder
            // already holds text; a fresh builder keeps that from doubling the ", " above.
            StringBuilder starSb = new StringBuilder();
            for (DataRow info : columnInfos) {
              appendColumn(starSb, info.getValue("columnname"), maxLength, ignoreMax);
            }
            sb.append(starSb);
          }
        } else {
          if (ignoreMax == true && maxLength == -1) {
            sb.append(dialect.quote(column.name));
          } else {
            if (column.alias == null
                || column.alias.equals("")
                || column.alias.equals(column.name)) {
              StringBuilder colSb = new StringBuilder();
              // A fresh builder is empty, so appendColumn writes no leading comma; the comma
              // between columns is written at the top of the loop.
              appendColumn(colSb, column.name, maxLength, ignoreMax);
              sb.append(colSb);
            } else {
              sb.append(dialect.quote(column.name));
            }
          }
        }
        // Only append the alias, if it different from the column name.
        if (column.alias != null
            && !column.alias.equals("")
            && !column.alias.equals(column.name)) {
          if (ignoreMax == true && maxLength == -1) {
            sb.append(" AS ").append(dialect.quote(column.alias));
          } else {
            StringBuilder aliasSb = new StringBuilder();
            // The scratch builder is used only to get the shortened alias; what appendColumn wrote
            // into it is dropped, and the alias is quoted here with this dialect.
            String alias = appendColumn(aliasSb, column.alias, maxLength, ignoreMax);
            sb.append(" AS ").append(dialect.quote(alias));
          }
        }
      } else if (column.kind == ColumnKind.Formula) {
        sb.append(((FormulaColumn) column).toSql(dialect));
        if (column.alias != null && !column.alias.equals("")) {
          sb.append(" AS ").append(dialect.quote(column.alias));
        }
      } else if (column.kind == ColumnKind.Constant) {
        Token constant = column.constantValue;
        sb.append(SqlTokenizer.formatConstant(constant, dialect)).append(" AS ").append(dialect.quote(column.alias));
      }
      appendedColumn = true;
    }
  }

  protected void appendWhere(StringBuilder sb, SqlDialect dialect) {
    criteria.appendSql(sb, dialect);
  }

  protected void parseComments(SqlTokenizer tokenizer) throws Exception {
    Token token = tokenizer.current();
    if (token.type == TokenType.Comment) {
      comments.add(token.text);
    }
    // Leaves the tokenizer on the last comment in a consecutive run of comments.
    while (tokenizer.peek().type == TokenType.Comment) {
      token = tokenizer.next();
      comments.add(token.text);
    }
  }

  // / <summary>
  // / Parses a comma delimited list of columns.
  // / </summary>
  // / <param name="tokenizer">The tokenizer containing the columns</param>
  // / <param name="expectedTerminator">(i.e. FROM)</param>
  protected void parseColumns(SqlTokenizer tokenizer, String expectedTerminator)
      throws Exception {
        
    // Tracks aliases per statement so that duplicates, compared case-insensitively, get a numeric
    // suffix.
    Hashtable definedAliases = new Hashtable();
    Token token = tokenizer.next();
    while (true) {
      // Parse the column.
      ColumnDef newCol = parseColumn(tokenizer);
      assignAlias(definedAliases, newCol);
      if(newCol instanceof FormulaColumn) {
        hasFormulas = true;
      }
      columns.add(newCol);
      token = tokenizer.current();
      
      // Handles SELECT ... INTO table [IN server], which may follow any column.
      if(token.equals("INTO")) {
        intoTable = tokenizer.next().text;
        if(tokenizer.peek().equals("IN")) {
          tokenizer.next();
          intoServer = tokenizer.next().text;
        }
        token = tokenizer.next();
      }
      
      // Verify that it is end of the columns.
      if (token.equals(expectedTerminator)
          || token.isEnd()) {
        // It is, set the token and move out.
        break;
      } else if (token.equals(",")) {
        // This is just a column separator.
        tokenizer.next();
      } else {
        throw tokenizer.error(
            Messages.format(
                "Expected column name, ',', or '{0}'. Found '{1}'.",
                new Object[] {expectedTerminator, token}));
      }
    }
  }

  private void assignAlias(Hashtable definedAliases, ColumnDef column) {
    if (column.alias != null && !column.alias.equals("")) {
      column.alias = uniqueName(definedAliases, column.alias, false);
    } else {
      // A column without an explicit alias takes its name as the alias; the name is sanitized
      // unless it was quoted in the source.
      column.alias = uniqueName(definedAliases, column.name, column.nameToken.quoted);
    }
  }

  private String uniqueName(
      Hashtable definedAliases, String desiredAlias, boolean isEscaped) {
    String alias = isEscaped ? desiredAlias : SqlTextBuilder.sanitize(desiredAlias);
    String baseAlias = alias;
    int i = 1;
    // Check if there is another alias with the same name.
    // If so, increase the alias uniquifier and try again
    while (hasConflict(definedAliases, alias)) {
      // With "Name" already used, the next duplicates become "Name1", "Name2" and so on; "name"
      // also conflicts with "Name".
      alias = baseAlias + i;
      i++;
    }
    definedAliases.put(alias, alias);
    return alias;
  }

  private boolean hasConflict(Hashtable definedAliases, String alias) {
    boolean result = false;
    Enumeration keys = definedAliases.keys();
    while (keys.hasMoreElements()) {
      Object test = keys.nextElement();
      String testName = test == null ? "" : test.toString();
      if (sameText(testName, alias)) {
        result = true;
        break;
      }
    }
    return result;
  }

  // / <summary>
  // / Parses a column used after SELECT.
  // / </summary>
  // / <param name="tokenizer"></param>
  // / <returns>Expression or column name.</returns>
  protected ColumnDef parseColumn(SqlTokenizer tokenizer) throws Exception {
    // lookahead to check the next value
    ColumnDef[] columnOut = new ColumnDef[1];
    // lookAhead is true because parseColumns has already advanced to the column's first token.
    parseColumnExpression(tokenizer, true, this.defaultTable, columnOut);
    ColumnDef newColumn = columnOut[0];
    newColumn.table = this.defaultTable;
    Token token = tokenizer.next();
    // Arithmetic (Balance * 2, Name + 'x') becomes a formula without a name whose arguments are
    // its operands with the operators between them.
    while (!token.quoted && (token.text.equals("+") || token.text.equals("-") || token.text.equals("*") || token.text.equals("/") || token.text.equals("%"))) {
      if (!(newColumn instanceof FormulaColumn) || !newColumn.name.isEmpty()) {
        FormulaColumn arithmetic = new FormulaColumn("");
        arithmetic.alias = "Column" + columns.size();
        arithmetic.arguments.add(newColumn);
        newColumn = arithmetic;
      }
      ((FormulaColumn) newColumn).arguments.add(new Token(token.text, TokenType.Operator));
      parseColumnExpression(tokenizer, false, this.defaultTable, columnOut);
      ((FormulaColumn) newColumn).arguments.add(columnOut[0]);
      token = tokenizer.next();
    }
    if (token.equals(",")
        || token.equals("FROM")
        || token.isEnd()
        || token.equals("INTO")) return newColumn;
    else if (token.type == TokenType.Identifier) {
      // "AS" is optional, so any identifier after the column becomes its alias.
      if (token.equals("as")) token = tokenizer.next();
      newColumn.alias = token.text;
      token = tokenizer.next();
    }
    return newColumn;
  }

  protected Token parseColumnExpression(
      SqlTokenizer tokenizer, boolean lookAhead, String defaultTable, ColumnDef[] columnHolder)
      throws Exception {
    columnHolder[0] = new ColumnDef("");
		// At most one leading comment is recorded and skipped.
		Token columnNameToken = lookAhead ? tokenizer.current() : tokenizer.next();
    if(columnNameToken.type == TokenType.Comment) {
      comments.add(columnNameToken.text);
      columnNameToken = tokenizer.next();
    }
    if (columnNameToken.isEnd()) {
      throw tokenizer.error(
          Messages.format("Unexpected end of statement while parsing column name."));
    }
    Token nextToken = tokenizer.peek();
    // For table.column, the table part is dropped and only the column token is kept.
    if (nextToken.equals(".")) {
      tokenizer.next();
      columnNameToken = tokenizer.next();
      if (columnNameToken.isEnd()) {
        throw tokenizer.error(
            Messages.format(
                "Expected column name after table name, but statement ended prematurely."));
      }
    } else if (nextToken.equals("(")) {
      columnHolder[0] = parseFunction(tokenizer, defaultTable, columnHolder);
    }
    ColumnDef newColumn = columnHolder[0];
    if (newColumn instanceof FormulaColumn) {
      // Set the column name of the formula.
      if (newColumn.alias == null || newColumn.alias.length() <= 0) {
        newColumn.alias = FormulaColumn.defaultAlias((FormulaColumn) newColumn);
      }
    } else if (columnNameToken.type != TokenType.Identifier) {
      // A literal in the select list becomes a Constant column with a generated name; for example,
      // a literal parsed when two columns already exist is named "Column2".
      newColumn.nameToken = new Token("Column" + columns.size(), TokenType.Identifier);
      newColumn.name = newColumn.alias = newColumn.nameToken.text;
      newColumn.constantValue = columnNameToken;
      newColumn.kind = ColumnKind.Constant;
    } else {
      newColumn.nameToken = columnNameToken;
      newColumn.name = columnNameToken.text;
    }
    return columnNameToken;
  }

  public void parseWhere(SqlTokenizer tokenizer, boolean required) throws Exception {
    parseWhere(tokenizer, required, false);
  }

  public void parseWhere(SqlTokenizer tokenizer, boolean required, boolean isrecursive)
      throws Exception {
    // When WHERE is not required and a different token is found, that token has still been
    // consumed, and the criteria is left unchanged.
    Token token = tokenizer.next();
    if (token.isEnd()) {
      criteria = null;
      return;
    } else if (!token.equals("WHERE")) {
      if (required) {
        throw tokenizer.error(Messages.format("Expected WHERE. Found {0}", tokenizer.current()));
      }
    } else {
      criteria = parseCriteriaExpression(tokenizer, isrecursive);
      token = tokenizer.next();
    }
  }

  protected CriteriaNode parseCriteria(SqlTokenizer tokenizer) throws Exception {
    return parseCriteriaExpression(tokenizer, false);
  }

  protected CriteriaNode parseCriteriaExpression(SqlTokenizer tokenizer, boolean isrecursive)
      throws Exception {
    if (tokenizer.peek().isEnd()) {
      throw tokenizer.error(
          Messages.format("Expected criteria after 'WHERE', but statement ended prematurely."));
    }

    Stack operandStack = new Stack();
    Stack operatorStack = new Stack();
    boolean lastTermWasComparison = false;
    // Depth is held in a one-element array so that parseComparison can decrement it when it
    // consumes a ')'.
    int depth[] = new int[1];
    while (true) {
      Token operatorToken = tokenizer.peek();
      if (operatorToken.isEnd()) break;
      Operator op = toOperator(operatorToken.text);
      if (op != Operator.Unknown) {
        lastTermWasComparison = false;
        tokenizer.next();
        if (op == Operator.OpenParens) {
          depth[0]++;
          operatorStack.push(op);
        } else if (op == Operator.Not) {
          operatorStack.push(op);
        } else if (op == Operator.CloseParens) {
          depth[0]--;
          boolean openParens = false;
          while (operatorStack.size() > 0) {
            Operator nextOp = (Operator) operatorStack.pop();
            if (nextOp == Operator.OpenParens) {
              openParens = true;
              break;
            } else {
              applyOperator(operandStack, nextOp);
            }
          }
          // An unmatched ')' is an error only at the outer level. Inside a nested statement it
          // closes the enclosing construct, so it is pushed back for the outer parser to consume.
          if (!openParens) {
            // We have completed this criteria statement
            if (tokenizer.depth <= 0 && !isrecursive)
              throw tokenizer.error(Messages.format("Found ')' with no matching '('."));
            else {
              // We have parsed the criteria for this statement
              tokenizer.back();
              break;
            }
          } else if (depth[0] == 0) {
            // We might be at the end of a parenthesed block. If the block is preceded by
            // NOT, we must apply the NOT. Then, if this is the close of the block, we will break.
            if (operatorStack.size() > 0 && operatorStack.peek() == Operator.Not) {
              operatorStack.pop();
              negate((CriteriaNode) operandStack.peek());
            }
            // Back at depth 0, parsing goes on only if a connective follows; otherwise the
            // parenthesized block was the entire criteria.
            Token nextToken = tokenizer.peek();
            if (nextToken.equals("AND")
                || nextToken.equals("OR")
                || nextToken.type == TokenType.Operator) {
              // This isn't the end. Keep going with the next section.
              continue;
            } else {
              // We have found the end of the parenthesed block.
              break;
            }
          }
        } else {
          while (operatorStack.size() > 0) {
            Operator topOp = (Operator) operatorStack.peek();
            // Operator declaration order acts as precedence. A stacked operator whose ordinal is
            // lower than the incoming one is applied first, so reordering the Operator constants
            // changes how AND, OR and NOT group.
            if (op.ordinal() > topOp.ordinal()) {
              operatorStack.pop();
              applyOperator(operandStack, topOp);
            } else {
              break;
            }
          }
          operatorStack.push(op);
        }
      } else {
        // Two terms in a row with no AND, OR, NOT or parenthesis between them mean the criteria
        // has ended. The unread token is left for the caller, for example ORDER BY.
        if (lastTermWasComparison) {
          break;
        }
        operandStack.push(parseComparison(tokenizer, operatorStack, depth));
        lastTermWasComparison = true;
      }
    }
    // Any parenthesis still on the stack means a "(" was never closed.
    while (operatorStack.size() > 0) {
      Operator oper = (Operator) operatorStack.pop();
      if (oper == Operator.CloseParens || oper == Operator.OpenParens)
        throw tokenizer.error(Messages.format("Found '(' with no matching ')'."));
      applyOperator(operandStack, oper);
    }
    // After reduction, exactly one operand, the root of the criteria tree, should remain.
    return (CriteriaNode) operandStack.pop();
  }

  /**
   * Negation rewrites nodes in place using De Morgan's laws: NOT (a AND b) becomes (NOT a) OR (NOT
   * b). Comparisons flip to their complement, for example "<" to ">=".
   */
  protected void negate(CriteriaNode node) throws Exception {
    if (node instanceof CompoundCondition) {
      CompoundCondition condition = (CompoundCondition) node;
      switch (condition.operator) {
        case And:
          condition.operator = Operator.Or;
          negate(condition.left);
          negate(condition.right);
          break;
        case Or:
          condition.operator = Operator.And;
          negate(condition.left);
          negate(condition.right);
          break;
        default:
          break;
      }
    } else {
      Comparison comparison = (Comparison) node;
      comparison.operator = comparison.operator.toUpperCase(); // the operator is kept as typed
      if (comparison.operator.equals("=")) comparison.operator = "!=";
      else if (comparison.operator.equals("!=")) comparison.operator = "=";
      else if (comparison.operator.equals("<")) comparison.operator = ">=";
      else if (comparison.operator.equals(">")) comparison.operator = "<=";
      else if (comparison.operator.equals(">=")) comparison.operator = "<";
      else if (comparison.operator.equals("<=")) comparison.operator = ">";
      else if (comparison.operator.equals("IS")) comparison.operator = "IS NOT";
      else if (comparison.operator.equals("IS NOT")) comparison.operator = "IS";
      else if (comparison.operator.equals("LIKE")) comparison.operator = "NOT LIKE";
      else if (comparison.operator.equals("NOT LIKE")) comparison.operator = "LIKE";
      else if (comparison.operator.equals("IN")) comparison.operator = "NOT IN";
      else if (comparison.operator.equals("NOT IN")) comparison.operator = "IN";
      else {
        // Only the operators listed above can be negated; any other, such as an empty formula
        // operator, raises here.
        throw Messages.exception(
            "SqlException", "Unable to negate the operator {0}", new Object[] {comparison.operator});
      }
    }
  }

  protected void applyOperator(Stack<CriteriaNode> operandStack, Operator oper) throws Exception {
    if (oper == Operator.Not) {
      // NOT is unary, so it negates the top operand without popping it.
      negate(operandStack.peek());
    } else {
      // Right is popped first because it was pushed last; popping in the other order would swap
      // the operand order.
      CriteriaNode right = operandStack.pop();
      CriteriaNode left = operandStack.pop();
      operandStack.push(new CompoundCondition(oper, left, right));
    }
  }

  protected Operator toOperator(String token) {
    if (token.equalsIgnoreCase("and")) return Operator.And;
    else if (token.equalsIgnoreCase("not")) return Operator.Not;
    else if (token.equalsIgnoreCase("or")) return Operator.Or;
    else if (token.equals("(")) return Operator.OpenParens;
    else if (token.equals(")")) return Operator.CloseParens;
    return Operator.Unknown;
  }

  protected CriteriaNode parseComparison(
      SqlTokenizer tokenizer, final Stack<Operator> parens, int[] depth) throws Exception {
    ColumnDef[] definedColumnHolder = new ColumnDef[1];
    Token column = parseColumnExpression(tokenizer, false, defaultTable, definedColumnHolder);
    Token operator = tokenizer.peek();
    boolean hasFormula = definedColumnHolder[0] instanceof FormulaColumn;
    FormulaColumn definedColumn = null;
    // A ')' straight after the column closes a "(" that the caller's loop just pushed, as in
    // "(Name) = 'x'". It is consumed here so that the caller's depth and stack stay balanced.
    if (operator.equals(")")
        && depth[0] > 0
        && parens.size() > 0
        && parens.peek() == Operator.OpenParens) {
      parens.pop();
      depth[0]--;
      tokenizer.next();
      operator = tokenizer.peek();
    }
    // A formula used as a boolean term, as in "ISNULL(x) AND ...", has no operator or value, so it
    // gets an empty operator and an empty unquoted value.
    if ((operator.equals("AND") || operator.equals("OR")) && hasFormula) {
      // We are on an expression like [FormulaColumn] AND
      definedColumn = (FormulaColumn) definedColumnHolder[0];
      return new Comparison(definedColumn, "", new Token("", TokenType.UnquotedStr));
    }
    tokenizer.next();
    
    // Two-word operators are folded into single tokens so that negate() can map them, for example
    // "IS NOT" back to "IS".
    if(sameText("IS", operator.text) && sameText("NOT", tokenizer.peek().text)) {
      tokenizer.next();
      operator = new Token("IS NOT", TokenType.Operator);
    }
    
    // "<>" is normalized to "!=", which is the only spelling negate() recognizes.
    if(sameText("<>", operator.text)) {
      operator = new Token("!=", TokenType.Operator);
    }
    
    if(sameText("NOT", operator.text)) {
      Token nextToken = tokenizer.peek();
      if(sameText("LIKE", nextToken.text)) {
        tokenizer.next();
        operator = new Token("NOT LIKE", TokenType.Operator);
      } else if(sameText("IN", nextToken.text)) {
        tokenizer.next();
        operator = new Token("NOT IN", TokenType.Operator);
      }
    }
    
    Token value = tokenizer.next();

    if (sameText("IN", operator.text) || sameText("NOT IN", operator.text)) {
      if (!value.equals("("))
        throw Messages.exception(
            "SqlException",
            "The [{0}] must be followed by a list of items enclosed in a parenthesis.",
            new Object[] {operator.text});
      value = tokenizer.next();

      StringBuilder list = null;
      ValueList valueList = null;
      // IN (SELECT ...) is kept as raw text, with tokens joined by single spaces and quoted tokens
      // re-wrapped in single quotes; the loop stops at the first ')'.
      if (value.equals("SELECT")) {
        list = new StringBuilder();
      } else {
        valueList = new ValueList();
      }
      while (!value.isEnd() && !value.equals(")")) {
        if (valueList == null) {
          if (list.length() > 0) list.append(" ");
          if (value.quoted) list.append("'").append(value.text).append("'");
          else list.append(value.text);
        } else {
          // Each "?" becomes a numbered parameter in parse order, using one counter per query that
          // starts at 1. "a = ? AND b IN (?, ?)" yields @1, @2 and @3.
          if (value.equals(Token.PARAMETER_MARKER))
            valueList.add(new Token("@" + (parameterIndex++), TokenType.Identifier));
          else if (!value.equals(",")) valueList.add(value);
        }
        value = tokenizer.next();
      }
      if (valueList != null) {
        value = valueList;
        // The list token's text is set to the list's string form so that it renders like any other
        // value.
        value.text = valueList.toString();
      } else {
        value = new Token("(" + list.toString() + ")", TokenType.UnquotedStr);
      }
    }

    // A formula column may legitimately end the statement without an operator or value, so only
    // plain columns fail here.
    if (column.isEnd() || operator.isEnd() || value.isEnd()) {
      if (!hasFormula) {
        throw tokenizer.error(
                Messages.format("Unexpected end of statement while parsing criteria."));
      }
    }
    
    // Replace a parameter marker with a numbered parameter
    if(value.equals(Token.PARAMETER_MARKER)) {
      value = new Token("@" + (parameterIndex++), TokenType.Identifier);
    }
    else if(value.type == TokenType.Operator && value.equals("(")) {
      // A parenthesized value: take the inner token and expect ')'
      value = tokenizer.next();
      tokenizer.expect(")");
    }
    
    Token newToken = tokenizer.peek();
    FormulaColumn form = null;
    // A value followed by "(" is a function call; parseFunction takes the current token, the value
    // just read, as the function name.
    if (newToken.equals("(")) {
      form = parseFunction(tokenizer, null, new ColumnDef[1]);
    }
    String escape = null;
    // LIKE and NOT LIKE accept an ESCAPE clause; the token after ESCAPE is kept as the escape
    // text.
    if ((sameText("LIKE", operator.text) || sameText("NOT LIKE", operator.text))
        && sameText("ESCAPE", newToken.text)) {
      tokenizer.next();
      escape = tokenizer.next().text;
    }
    if (hasFormula) {
      definedColumn = (FormulaColumn) definedColumnHolder[0];
    }
    if (hasFormula) {
      if (form != null) return new Comparison(definedColumn, operator.text, form);
      return new Comparison(definedColumn, operator.text, value);
    } else if (form != null) {
      return new Comparison(column, operator.text, form);
    } else {
      if (escape != null) {
        return new Comparison(column, operator.text, value, escape);
      }
      return new Comparison(column, operator.text, value);
    }
  }

  /**
   * Comparison is case-insensitive; s1 must not be null.
   */
  private static boolean sameText(String s1, String s2) {
    return s1.equalsIgnoreCase(s2);
  }

  private FormulaColumn parseFunction(SqlTokenizer tokenizer, String definedTable,
      ColumnDef[] definedColumnHolder) throws Exception {
    // Create the formula object.
    FormulaColumn function = new FormulaColumn("");
    ColumnDef definedTableColumn = null;

    // Save the name of the function.
    Token token = tokenizer.current();
    if (token.type == TokenType.Identifier && !token.quoted) {
      String functionName = token.text;
      // In a qualified name such as "a.b", the part before the last "." is split off. It is
      // inserted as the first argument at the end, after all other arguments are read.
      int start = functionName.lastIndexOf('.');
      if (start > -1) {
        String newTable = functionName.substring(0, start);
        definedTableColumn = new ColumnDef(newTable, newTable, new Token(newTable, TokenType.Identifier));
        token = new Token(functionName.substring(start + 1, functionName.length()), TokenType.Identifier);
      }
    }
    function.nameToken = token;
    function.name = function.nameToken.text;
    boolean operandExpected = false;
    // Skip the left parenthesis.
    tokenizer.next();
    token = tokenizer.next();
    boolean distinctInParens = false;
    // DISTINCT inside a call renames the function, for example COUNT(DISTINCT x) becomes
    // "COUNT_DISTINCT". In the form COUNT(DISTINCT(x)), the extra "(" is consumed here and its ")"
    // after the column is read below.
    if (function.name == null || token.quoted || !token.equals("DISTINCT")) {
      // It is a quoted str or the token is not 'DISTINCT'
      distinctInParens = false;
    } else {
      function.name += "_DISTINCT";
      if (tokenizer.peek().equals("(")) {
        distinctInParens = true;
        tokenizer.next();
        token = tokenizer.next();
      } else {
        distinctInParens = false;
        token = tokenizer.next();
      }
    }


    // Read the arguments up to the closing parenthesis.
    while (!token.equals(")")) {
      if (token.isEnd()) {
        // The statement ended after a ',' or an operator, so a parameter was still owed.
        if (operandExpected) {
          throw tokenizer.error(
              Messages.format("Unexpected end of statement. Expected a parameter."));
        }
        throw tokenizer.error(
            Messages.format("Unexpected end of statement. Expected end parenthesis."));
      } else if (token.isKeyword("FROM")) {
        throw tokenizer.error(Messages.format("Expected end parenthesis. Found {0}.", new Object[] {token.text}));
      } else if ((token.type == TokenType.Identifier || (token.type == TokenType.Str && !token.quoted))
          && !token.isParameter() && !(token.isKeyword("*") && function.arguments.size() > 0 && !operandExpected)) {
        // This is the name of a column; a '*' after an operand is a multiplication, read below.
        // Parse it.
        parseColumnExpression(tokenizer, true, definedTable, definedColumnHolder);

        // We are done with the column
        if(distinctInParens) {
          tokenizer.next();
        }

        function.arguments.add(definedColumnHolder[0]);
        operandExpected = false;
        
        // CAST(x AS type[(length[, scale])]) appends the type, length and scale after the column,
        // using -1 for any part left out. CAST(Amount AS DECIMAL(10,2)) gives [Amount, DECIMAL,
        // 10, 2].
        if(function.name.toUpperCase().equals("CAST")) {
          tokenizer.expect("AS");
          token = tokenizer.next();
          if(token.type != TokenType.Identifier) {
            throw tokenizer.error(Messages.format("Syntax error near [{0}]. Expected datatype.", token));
          }
          Token lengthToken = new Token("-1", TokenType.Number);
          Token scaleToken = new Token("-1", TokenType.Number);
          if(tokenizer.peek().equals("(")) {
            tokenizer.next();
            lengthToken = tokenizer.next();
            if(lengthToken.type != TokenType.Number) {
              throw tokenizer.error(Messages.format("Syntax error near [{0}]. Expected length.", lengthToken));
            }
            if(tokenizer.peek().equals(",")) {
              tokenizer.next();
              scaleToken = tokenizer.next();
              if(scaleToken.type != TokenType.Number) {
                throw tokenizer.error(Messages.format("Syntax error near [{0}]. Expected scale.", scaleToken));
              }
            }
            tokenizer.expect(")");
          }
          function.arguments.add(token);
          function.arguments.add(lengthToken);
          function.arguments.add(scaleToken);
        }
      } else if (token.isSymbol(",")) {
        // This is a delimiter.
        if (function.arguments.size() == 0 || operandExpected) {
          // We can't have a delimiter as the first parameter or duplicate delimiters
          throw tokenizer.error(
              Messages.format("Unexpected delimiter '{0}'.", new Object[] {token.text}));
        }
        operandExpected = true;
      } else {
        // It is a parameter. Add it to the query.
        if (token.isKeyword("*")) token = new Token("*", TokenType.Operator);
        if (function.arguments.size() > 0) {
          // There is already at least one parameter. Make sure its followed by a delimiter
          if (operandExpected == false && token.type != TokenType.Operator) {
            throw tokenizer.error(
                Messages.format("Expected ',', found '{0}'", new Object[] {token.text}));
          }
        }
        function.arguments.add(token);
        // An operator token, such as "+", lets the next operand follow without a ','.
        operandExpected = token.type == TokenType.Operator;
      }
      token = tokenizer.next();
    }
    if(definedTableColumn != null) {
      function.arguments.add(0, definedTableColumn);
    }
    return function;
  }

  /** Fails unless the statement has ended: the current token is its end (or a subquery's ')'). */
  protected void expectEnd(SqlTokenizer tokenizer) throws SqlException {
    Token token = tokenizer.current();
    if (!token.isEnd() && !token.isSymbol(")")) {
      throw tokenizer.error(Messages.format("Unexpected '{0}' after the end of the statement.", token.text));
    }
  }
}
