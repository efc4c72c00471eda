/*
 * Turns the column list and WHERE criteria of a parsed SELECT into string parameter values, one
 * per criteria key, which callers fetch through getQueryParameter. getCriteriaFieldNames adds this
 * class's keys to the parent's list. On its first call, buildParameterValue caches the table name
 * from the context's table row, then hands the key to a recursive extractor that walks the
 * criteria tree and writes into a StringBuilder. Most extractors keep only the first matching
 * comparison; the deletion-type extractor joins every match, and the validation key throws on a
 * disallowed column. An empty result sends the lookup on to the parent handler.
 */
package ZenveRa;

import java.util.List;
import java.util.Vector;

/**
 * An instance keeps the first non-empty table name it reads and reuses it on later calls, even
 * when a later context carries a different table. All helpers are static and share state only
 * through the StringBuilder and Vector arguments they receive.
 */
public class QbFilterQuery extends QueryHandler
{
  /**
   * buildParameterValue answers this key, but it is the only key that getCriteriaFieldNames does
   * not add. Its value is the comma-joined list of schema select names for the queried columns.
   */
  private static String selectedColumnsKey = "QBSelectedColumns";
  /**
   * buildParameterValue matches these strings with equalsIgnoreCase, so a caller's spelling need
   * not match this case. The case written here only shows up in the list that
   * getCriteriaFieldNames returns.
   */
  private static String startModifiedDateKey = "QBStartModifiedDate";
  private static String endModifiedDateKey = "QBEndModifiedDate";
  private static String startTxnDateKey = "QBStartTxnDate";
  private static String endTxnDateKey = "QBEndTxnDate";
  private static String nameMatchTypeKey = "QBNameMatchType";
  private static String nameKey = "QBName";
  private static String entityKey = "QBEntity";
  private static String itemKey = "QBItem";
  private static String accountKey = "QBAccount";
  private static String classKey = "QBClass";
  private static String refNumberMatchTypeKey = "QBReferenceNumberMatchType";
  private static String refNumberKey = "QBReferenceNumber";
  private static String totalBalanceKey = "QBTotalBalance";
  private static String maxBalanceKey = "QBMaxBalance";
  private static String minBalanceKey = "QBMinBalance";
  private static String accountMatchTypeKey = "QBAccountMatchType";
  private static String entityMatchTypeKey = "QBEntityMatchType";
  private static String itemMatchTypeKey = "QBItemMatchType";
  private static String classMatchTypeKey = "QBClassMatchType";
  /**
   * Asking for this key runs the column allow-list check. The branch always returns the empty
   * string, so getQueryParameter then returns the parent's value, and the check's only visible
   * effect is the exception it may throw.
   */
  private static String validateQueryKey = "QBValidateQuery";
  /**
   * Unlike the other filter keys, this value collects every matching comparison, separated by
   * commas.
   */
  private static String delTypeKey = "QBDelType";
  /**
   * Stays empty until buildParameterValue first reads the tablename value of the context's table
   * row; after a non-empty read it is not read again. The exact, case-sensitive value Templates
   * turns off the two modified-date keys, the name match type key and the name key.
   */
  private String tableName = "";

  @Override
  public List<String> getCriteriaFieldNames() {
    // Keys are added straight into the list the parent returns, so that list must accept add
    // calls; an unmodifiable list would throw UnsupportedOperationException here.
    List<String> keys = super.getCriteriaFieldNames();
    keys.add(startModifiedDateKey);
    keys.add(endModifiedDateKey);
    keys.add(startTxnDateKey);
    keys.add(endTxnDateKey);
    keys.add(nameMatchTypeKey);
    keys.add(nameKey);
    keys.add(entityKey);
    keys.add(itemKey);
    keys.add(accountKey);
    keys.add(classKey);
    keys.add(refNumberMatchTypeKey);
    keys.add(refNumberKey);
    keys.add(totalBalanceKey);
    keys.add(maxBalanceKey);
    keys.add(minBalanceKey);
    keys.add(accountMatchTypeKey);
    keys.add(entityMatchTypeKey);
    keys.add(itemMatchTypeKey);
    keys.add(classMatchTypeKey);
    keys.add(validateQueryKey);
    keys.add(delTypeKey);
    // The result holds the parent's keys followed by 21 keys from this class, in declaration
    // order, without the selected-columns key.
    return keys;
  }

  @Override
  public String getQueryParameter(String key, QueryContext context)
    throws QbQueryException
  {
    // A locally built value wins. Null or an empty string, which buildParameterValue returns for
    // unknown keys and for criteria that match nothing, hands the lookup to the parent. For
    // example, QBName on the Templates table gives "" here, so the parent's answer is returned. An
    // exception from buildParameterValue propagates and gets no fallback.
    String value = buildParameterValue(key, context);
    if ((value == null) || (value.length() <= 0))
      value = super.getQueryParameter(key, context);
    return value;
  }

  private String buildParameterValue(String key, QueryContext context) throws QbQueryException
  {
    try
    {
      // This runs before the key dispatch, so on the first call every key, unknown ones included,
      // needs a readable table row. Any exception from that read, of any type, is rethrown as a
      // QbQueryException with code 500 and the text from StringUtils.toMessage.
      if (this.tableName.equals(""))
        this.tableName = context.getTableRow(true).getValue("tablename");
    }
    catch (Exception ex)
    {
      throw new QbQueryException("500", StringUtils.toMessage(ex));
    }
    // This branch needs context.query to be non-null, because it is dereferenced directly.
    if (key.equalsIgnoreCase(selectedColumnsKey))
    {
      // Raw Vector of distinct requested column names in first-seen order. appendSelectedColumns
      // later consumes it and removes each name it matches.
      Vector selectColumns = new Vector();
      if ((context.query.getSelectStatement() != null) && (context.query.getSelectStatement().columns != null)) {
        // Formula columns are flattened into the plain columns they reference. For example, a
        // formula over Name and Balance contributes Name and Balance.
        collectColumnNames(selectColumns, context.query.getSelectStatement().columns);
      }
      StringBuilder sbSelectedColumns = new StringBuilder();
      // With no select statement or no column list the vector stays empty, the result is "", and
      // the lookup falls through to the parent.
      appendSelectedColumns(context, selectColumns, sbSelectedColumns);
      return sbSelectedColumns.toString();
    }
    // Both modified-date keys read the select statement's criteria first. They use the alternate
    // statement's criteria only when the select statement or its criteria is null; no other key
    // looks at the alternate statement. On the Templates table both keys yield "".
    if (key.equalsIgnoreCase(startModifiedDateKey))
    {
      StringBuilder sbStartModifiedDate = new StringBuilder();
      if (!this.tableName.equals("Templates"))
      {
        // context.query is null-checked here, so a missing query yields an empty date rather than
        // an exception.
        if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null))
          appendStartModifiedDate(context.query.getSelectStatement().criteria, sbStartModifiedDate, context.parameters);
        else if ((context.query != null) && (context.query.getAlternateStatement() != null) && (context.query.getAlternateStatement().criteria != null)) {
          appendStartModifiedDate(context.query.getAlternateStatement().criteria, sbStartModifiedDate, context.parameters);
        }
      }
      return sbStartModifiedDate.toString();
    }
    // Same lookup order as the start date, but the extractor takes the upper bound of
    // TimeModified.
    if (key.equalsIgnoreCase(endModifiedDateKey))
    {
      StringBuilder sbEndModifiedDate = new StringBuilder();
      if (!this.tableName.equals("Templates"))
      {
        if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null))
          appendEndModifiedDate(context.query.getSelectStatement().criteria, sbEndModifiedDate, context.parameters);
        else if ((context.query != null) && (context.query.getAlternateStatement() != null) && (context.query.getAlternateStatement().criteria != null)) {
          appendEndModifiedDate(context.query.getAlternateStatement().criteria, sbEndModifiedDate, context.parameters);
        }
      }
      return sbEndModifiedDate.toString();
    }
    // Transaction dates skip the Templates check and the alternate statement and search only the
    // select statement's criteria.
    if (key.equalsIgnoreCase(startTxnDateKey))
    {
      StringBuilder sbStartTxnDate = new StringBuilder();
      if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null))
        appendStartTxnDate(context.query.getSelectStatement().criteria, sbStartTxnDate, context.parameters);
      return sbStartTxnDate.toString();
    }
    if (key.equalsIgnoreCase(endTxnDateKey))
    {
      StringBuilder sbEndTxnDate = new StringBuilder();
      if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null))
        appendEndTxnDate(context.query.getSelectStatement().criteria, sbEndTxnDate, context.parameters);
      return sbEndTxnDate.toString();
    }
    // Can throw a QbQueryException when the first name-like comparison uses an operator other than
    // = or LIKE. On the Templates table no check runs and the result is empty.
    if (key.equalsIgnoreCase(nameMatchTypeKey))
    {
      StringBuilder sbNameMatchType = new StringBuilder();
      if ((!this.tableName.equals("Templates")) && 
        (context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null))
        appendNameMatchType(context.query.getSelectStatement().criteria, sbNameMatchType, context.parameters);

      return sbNameMatchType.toString();
    }
    // Can throw for the same reason as the name match type, but there is no Templates exemption
    // here.
    if (key.equalsIgnoreCase(refNumberMatchTypeKey))
    {
      StringBuilder sbRefNumberMatchType = new StringBuilder();
      if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null))
        appendRefNumberMatchType(context.query.getSelectStatement().criteria, sbRefNumberMatchType, context.parameters);

      return sbRefNumberMatchType.toString();
    }
    // The three balance keys share the Balance column and split it by operator: = feeds the total,
    // > and >= the minimum, < and <= the maximum. For Balance >= 100 AND Balance <= 500 the
    // minimum is 100, the maximum is 500 and the total is empty.
    if (key.equalsIgnoreCase(totalBalanceKey))
    {
      StringBuilder sbTotalBalance = new StringBuilder();
      if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null)) {
        appendTotalBalance(context.query.getSelectStatement().criteria, sbTotalBalance, context.parameters);
      }
      return sbTotalBalance.toString();
    }
    if (key.equalsIgnoreCase(maxBalanceKey))
    {
      StringBuilder sbMaxBalance = new StringBuilder();
      if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null)) {
        appendMaxBalance(context.query.getSelectStatement().criteria, sbMaxBalance, context.parameters);
      }
      return sbMaxBalance.toString();
    }
    if (key.equalsIgnoreCase(minBalanceKey))
    {
      StringBuilder sbMinBalance = new StringBuilder();
      if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null))
        appendMinBalance(context.query.getSelectStatement().criteria, sbMinBalance, context.parameters);

      return sbMinBalance.toString();
    }
    // Name filtering is skipped for Templates, as the name match type is, so that table gets
    // neither value.
    if (key.equalsIgnoreCase(nameKey))
    {
      StringBuilder sbName = new StringBuilder();
      if (!this.tableName.equals("Templates"))
      {
        if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null)) {
          appendNameFilter(context.query.getSelectStatement().criteria, sbName, context.parameters);
        }
      }
      return sbName.toString();
    }
    // The entity, item, account and class filters return the compared value with one % stripped
    // from each end. Whether that value is a name or an ID, and whether children are included,
    // comes from the matching match-type key.
    if (key.equalsIgnoreCase(entityKey))
    {
      StringBuilder sbEntity = new StringBuilder();
      if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null)) {
        appendEntityFilter(context.query.getSelectStatement().criteria, sbEntity, context.parameters);
      }
      return sbEntity.toString();
    }
    if (key.equalsIgnoreCase(itemKey))
    {
      StringBuilder sbItem = new StringBuilder();
      if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null)) {
        appendItemFilter(context.query.getSelectStatement().criteria, sbItem, context.parameters);
      }
      return sbItem.toString();
    }
    if (key.equalsIgnoreCase(accountKey))
    {
      StringBuilder sbAccount = new StringBuilder();
      if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null)) {
        appendAccountFilter(context.query.getSelectStatement().criteria, sbAccount, context.parameters);
      }
      return sbAccount.toString();
    }
    if (key.equalsIgnoreCase(classKey))
    {
      StringBuilder sbClass = new StringBuilder();
      if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null)) {
        appendClassFilter(context.query.getSelectStatement().criteria, sbClass, context.parameters);
      }
      return sbClass.toString();
    }
    // This filter does not check the operator. Only = and LIKE comparisons count and others are
    // passed over silently, whereas the ref-number match type branch throws for them.
    if (key.equalsIgnoreCase(refNumberKey))
    {
      StringBuilder sbRefNumber = new StringBuilder();
      if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null))
        appendRefNumberFilter(context.query.getSelectStatement().criteria, sbRefNumber, context.parameters);

      return sbRefNumber.toString();
    }
    // The account, entity, item and class match types depend only on the column name and operator
    // of the first fitting comparison. The compared value is never read.
    if (key.equalsIgnoreCase(accountMatchTypeKey))
    {
      StringBuilder sbAccountMatchType = new StringBuilder();
      if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null))
        appendAccountMatchType(context.query.getSelectStatement().criteria, sbAccountMatchType, context.parameters);

      return sbAccountMatchType.toString();
    }
    if (key.equalsIgnoreCase(entityMatchTypeKey))
    {
      StringBuilder sbEntityMatchType = new StringBuilder();
      if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null))
        appendEntityMatchType(context.query.getSelectStatement().criteria, sbEntityMatchType, context.parameters);

      return sbEntityMatchType.toString();
    }
    if (key.equalsIgnoreCase(itemMatchTypeKey))
    {
      StringBuilder sbItemMatchType = new StringBuilder();
      if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null))
        appendItemMatchType(context.query.getSelectStatement().criteria, sbItemMatchType, context.parameters);

      return sbItemMatchType.toString();
    }
    if (key.equalsIgnoreCase(classMatchTypeKey))
    {
      StringBuilder sbClassMatchType = new StringBuilder();
      if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null))
        appendClassMatchType(context.query.getSelectStatement().criteria, sbClassMatchType, context.parameters);

      return sbClassMatchType.toString();
    }
    // Unlike the other branches, the del-type extractor does not stop at the first match, so every
    // TxnDelType or ListDelType comparison contributes.
    if (key.equalsIgnoreCase(delTypeKey))
    {
      StringBuilder sbDelType = new StringBuilder();
      if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null))
        appendDelType(context.query.getSelectStatement().criteria, sbDelType, context.parameters);

      return sbDelType.toString();
    }
    // Validation walks the whole tree and throws on the first comparison whose column is outside
    // the allow-list. With no criteria nothing is checked.
    if (key.equalsIgnoreCase(validateQueryKey))
    {
      if ((context.query != null) && (context.query.getSelectStatement() != null) && (context.query.getSelectStatement().criteria != null)) {
        validateCriteriaColumns(context.query.getSelectStatement().criteria, context.parameters);
      }
      return "";
    }
    // Unknown keys return the empty string, which getQueryParameter replaces with the parent
    // handler's value.
    return "";
  }

  /**
   * Walks the column list depth first. Formula columns are replaced, recursively, by the columns
   * they contain; a plain column is appended unless an equal name is already present (the contains
   * check is case-sensitive). Other column kinds are ignored. Given Name, Name and a formula over
   * Balance and Name, the vector ends as [Name, Balance].
   */
  private static void collectColumnNames(Vector vColumns, Iterable<ColumnDef> cols)
  {
    for (ColumnDef c : cols)

      if (c.kind == ColumnKind.Formula) {
        collectColumnNames(vColumns, ((FormulaColumn)c).getColumns());
      }
      else if ((c.kind == ColumnKind.Column) && (!vColumns.contains(c.name)))
        vColumns.add(c.name);
  }

  /**
   * Turns requested column names into the schema's select names and returns them as one
   * comma-joined string. The outer loop walks the schema rows, so the output follows schema order,
   * not SELECT order. A requested name that matches no schema row is dropped without error.
   * Matched names are removed from the caller's vector.
   */
  private static void appendSelectedColumns(QueryContext context, Vector selectColumns, StringBuilder sbSelectedColumns)
    throws QbQueryException
  {
    Vector newSelectColumns = new Vector();
    // Computed once here and passed to every addSelectColumnFromRow call, which uses it to skip
    // schema rows that need a higher version.
    double qbxmlVersion = getQbXmlVersion(context);
    // normalizeschema is read with false as its default.
    boolean normalizeSchema = StringUtils.toBoolean(context.properties.getProperty("normalizeschema"), false);
    String starSelectMode = context.properties.getProperty("starselectmode");
    // With no starselectmode property the mode is empty, except for tables whose name ends in
    // shippingaddresses, which use selectindividualcolumns. Under an empty or any other mode
    // SELECT * adds no column, so the value is empty and the parent's value is used.
    if (starSelectMode == null)
    {
      starSelectMode = "";
      // This tests the select statement's own table name, lowercased, not the cached tableName
      // field.
      if ((context.query.getSelectStatement() != null) && (context.query.getSelectStatement().tableName.toLowerCase().endsWith("shippingaddresses"))) {
        starSelectMode = "selectindividualcolumns";
      }
    }
    boolean selectAllColumns = false;
    List rows = context.schemaRows;
    // Star mode applies only when the requested list is exactly one entry equal to "*". Any other
    // list is matched name by name.
    if ((selectColumns.size() == 1) && (selectColumns.elementAt(0).equals("*"))) {
      selectAllColumns = true;
    }
    // The schema list is cast to List<DataRow> without a check, so any other element type fails
    // with ClassCastException during the iteration.
    for (DataRow dr : (List<DataRow>) rows)
    {
      // In star mode the vector has one entry, so this loop runs at most once per schema row, and
      // every break just moves on to the next row.
      for (int i = 0; i < selectColumns.size(); i++)
      {
        String columnName = dr.getValue("columnname");
        if (selectAllColumns)
        {
          if (starSelectMode.equalsIgnoreCase("selectindividualcolumns"))
          {
            // Hidden rows are never returned for *. With normalizeschema on, rows not flagged as
            // normalized are skipped too. Both flags default to false.
            boolean isHidden = StringUtils.toBoolean(dr.getValue("ishidden"), false);
            boolean isNormalized = StringUtils.toBoolean(dr.getValue("normalized"), false);
            if (isHidden)
              break;
            if ((normalizeSchema) && (!(isNormalized)))
              break;

            addSelectColumnFromRow(dr, qbxmlVersion, newSelectColumns);
            break;
          }
        }
        else {
          // Explicit names match the row's columnname case-insensitively, so NAME and name pick
          // the same schema row.
          if (!(columnName.equalsIgnoreCase((String)selectColumns.elementAt(i))))
            continue;

          addSelectColumnFromRow(dr, qbxmlVersion, newSelectColumns);
          // Removing the matched name stops a later schema row with the same columnname from
          // adding its select name again, and it shortens the scan for later rows. The index shift
          // has no effect because the loop breaks right after.
          selectColumns.removeElementAt(i);
          break;
        }
      }
    }
    // Joined with bare commas and no spaces: select names Id and Name give Id,Name. No entries
    // give the empty string.
    for (int i = 0; i < newSelectColumns.size(); i++)
    {
      if (i > 0)
        sbSelectedColumns.append(",");
      sbSelectedColumns.append(newSelectColumns.elementAt(i));
    }
  }

  /**
   * Adds a schema row's select name, or names, when the row's version is not above the negotiated
   * version and the name is non-empty and not yet present. A value with a comma after its first
   * character is split and each missing part added, so Id,Name with Name already present adds only
   * Id. Parts are not trimmed, so Id, Name yields " Name". A value that starts with a comma is
   * added whole.
   */
  private static void addSelectColumnFromRow(DataRow dr, double qbxmlVersion, Vector newSelectColumns)
    throws QbQueryException
  {
    double dbColumnVersion;
    String selectColumnName = dr.getValue("other:selectcolumnname");
    // A row with no version value (other:version) counts as version 1.0. A value that cannot be
    // parsed also falls back to 1.0.
    if (StringUtils.isNullOrEmpty(dr.getValue("other:version")))
      dbColumnVersion = 1.0D;
    else {
      dbColumnVersion = StringUtils.toDouble(dr.getValue("other:version"), 1.0D);
    }

    // Example: with a negotiated 8.0, a row marked 10.0 is skipped, while a row marked 8.0 or with
    // no version is added. The comparison is on doubles, so 13.0 is above 8.0 numerically rather
    // than by text.
    if ((qbxmlVersion >= dbColumnVersion) && (!StringUtils.isNullOrEmpty(selectColumnName)) && (!(newSelectColumns.contains(selectColumnName)))) {
      if (selectColumnName.indexOf(",") > 0)
      {
        String[] splitColumn = selectColumnName.split(",");
        for (int c = 0; c < splitColumn.length; c++) {
          if (!(newSelectColumns.contains(splitColumn[c])))
            newSelectColumns.add(splitColumn[c]);
        }
      }
      else {
        newSelectColumns.add(selectColumnName);
      }
    }
  }

  /**
   * Reads the _temp_qbxmlversion property and turns it into the number that addSelectColumnFromRow
   * compares with each schema row's version.
   */
  private static double getQbXmlVersion(QueryContext context) throws QbQueryException
  {
    // 8.0 is used when no usable version text is found. A prefix that is not a digit ("CA13.0")
    // is stripped. The property must be present, because it is lowercased without a null check.
    double qbxmlVersion = 8.0D;
    String qbxmlVersionValue = context.properties.getProperty("_temp_qbxmlversion").toLowerCase();
    // Every leading character outside 0 to 9 is dropped, a dot or minus sign included: ".5"
    // becomes "5" before parsing. Text with no digit is emptied completely, and the 8.0 default is
    // kept.
    while ((qbxmlVersionValue.length() > 0) && ((qbxmlVersionValue.charAt(0) < '0') || (qbxmlVersionValue.charAt(0) > '9')))
    {
      qbxmlVersionValue = qbxmlVersionValue.substring(1);
    }

    if (qbxmlVersionValue.length() > 0)
      qbxmlVersion = StringUtils.toDouble(qbxmlVersionValue, 8.0D);
    return qbxmlVersion;
  }

  /**
   * Finds the lower bound for TimeModified: the first comparison, left to right, whose column is
   * timemodified in any case and whose operator is > or >=. Both operators give the same bare
   * value, so the result does not say whether the bound is strict. The AND or OR joining the two
   * sides of a CompoundCondition is never inspected.
   */
  private static void appendStartModifiedDate(CriteriaNode criteria, StringBuilder sbStartModifiedDate, List<Parameter> params)
  {
    // The outer if has no braces and the else pairs with the instanceof test. Once the builder
    // holds text, each node visited after that is skipped entirely, so for two TimeModified lower
    // bounds joined by AND the left one's value wins.
    if (sbStartModifiedDate.length() == 0)
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendStartModifiedDate(compoundCriteria.left, sbStartModifiedDate, params);
        appendStartModifiedDate(compoundCriteria.right, sbStartModifiedDate, params);
      }
      else {
        // Every node that is not a CompoundCondition is cast to Comparison. Any other node type
        // ends with a ClassCastException.
        Comparison simpleCriteria = (Comparison)criteria;
        if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "timemodified")) && ((simpleCriteria.operator.equals(">")) || (simpleCriteria.operator.equals(">=")))) {
          Token val = simpleCriteria.value;
          // A parameter token is replaced by the bound value, turned into text by string
          // concatenation. When params is null, no parameter has that name, or the bound value is
          // null, the token's own text is appended instead.
          if ((simpleCriteria.value.isParameter()) && (params != null))
          {
            Parameter param = ParameterUtils.findParameter(params, simpleCriteria.value.text);
            if ((param != null) && (param.value != null)) {
              val = new Token("" + param.value, TokenType.Str);
            }
          }
          // An empty value text leaves the builder empty, so a later matching comparison can still
          // supply the bound.
          sbStartModifiedDate.append(val.text);
        }
      }
  }

  /**
   * Upper bound for TimeModified, taken from < or <=, with the same traversal and parameter
   * handling as the start-date extractor. For TimeModified > x AND TimeModified < y it yields the
   * text of y.
   */
  private static void appendEndModifiedDate(CriteriaNode criteria, StringBuilder sbEndModifiedDate, List<Parameter> params)
  {
    // As in the sibling extractors, only the first matching leaf is taken.
    if (sbEndModifiedDate.length() == 0)
    if (criteria instanceof CompoundCondition) {
      CompoundCondition compoundCriteria = (CompoundCondition)criteria;
      appendEndModifiedDate(compoundCriteria.left, sbEndModifiedDate, params);
      appendEndModifiedDate(compoundCriteria.right, sbEndModifiedDate, params);
    }
    else {
      Comparison simpleCriteria = (Comparison)criteria;
      if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "timemodified")) && ((simpleCriteria.operator.equals("<")) || (simpleCriteria.operator.equals("<=")))) {
        Token val = simpleCriteria.value;
        if ((simpleCriteria.value.isParameter()) && (params != null))
        {
          Parameter param = ParameterUtils.findParameter(params, simpleCriteria.value.text);
          if ((param != null) && (param.value != null)) {
            val = new Token("" + param.value, TokenType.Str);
          }
        }
        sbEndModifiedDate.append(val.text);
      }
    }
  }

  /**
   * Lower transaction-date bound. The column may be named date or txndate in any case, with > or
   * >=. Date = x matches neither date extractor, so an exact date produces no bounds.
   */
  private static void appendStartTxnDate(CriteriaNode criteria, StringBuilder sbStartTxnDate, List<Parameter> params)
  {
    if (sbStartTxnDate.length() == 0)
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendStartTxnDate(compoundCriteria.left, sbStartTxnDate, params);
        appendStartTxnDate(compoundCriteria.right, sbStartTxnDate, params);
      } else {
        Comparison simpleCriteria = (Comparison)criteria;
        if (((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "date")) || (StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "txndate"))) && ((simpleCriteria.operator.equals(">")) || (simpleCriteria.operator.equals(">=")))) {
          Token val = simpleCriteria.value;
          if ((simpleCriteria.value.isParameter()) && (params != null))
          {
            Parameter param = ParameterUtils.findParameter(params, simpleCriteria.value.text);
            if ((param != null) && (param.value != null)) {
              val = new Token("" + param.value, TokenType.Str);
            }
          }

          sbStartTxnDate.append(val.text);
        }
      }
  }

  /**
   * Upper counterpart using < or <=. For Date >= a AND Date <= b this yields b, while
   * appendStartTxnDate yields a.
   */
  private static void appendEndTxnDate(CriteriaNode criteria, StringBuilder sbEndTxnDate, List<Parameter> params)
  {
    if (sbEndTxnDate.length() == 0)
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendEndTxnDate(compoundCriteria.left, sbEndTxnDate, params);
        appendEndTxnDate(compoundCriteria.right, sbEndTxnDate, params);
      }
      else {
        Comparison simpleCriteria = (Comparison)criteria;
        if (((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "date")) || (StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "txndate"))) && ((simpleCriteria.operator.equals("<")) || (simpleCriteria.operator.equals("<=")))) {
          Token val = simpleCriteria.value;
          if ((simpleCriteria.value.isParameter()) && (params != null))
          {
            Parameter param = ParameterUtils.findParameter(params, simpleCriteria.value.text);
            if ((param != null) && (param.value != null)) {
              val = new Token("" + param.value, TokenType.Str);
            }
          }

          sbEndTxnDate.append(val.text);
        }
      }
  }

  /**
   * Chooses how the name value is matched, from the first comparison on name, fullname or
   * parentname. Any other operator on that comparison throws QbQueryException with code
   * QBQueryValidation before anything is appended. Name comparisons met after the builder is
   * filled are never checked.
   */
  private static void appendNameMatchType(CriteriaNode criteria, StringBuilder sbNameMatchType, List<Parameter> params)
    throws QbQueryException
  {
    if (sbNameMatchType.length() == 0) {
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendNameMatchType(compoundCriteria.left, sbNameMatchType, params);
        appendNameMatchType(compoundCriteria.right, sbNameMatchType, params);
      } else {
        Comparison simpleCriteria = (Comparison)criteria;
        if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "name")) || (StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "fullname")) || (StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "parentname")))
        {
          // = is compared exactly while LIKE is compared case-insensitively, so like and Like are
          // accepted as well.
          if ((!simpleCriteria.operator.equals("=")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.operator, "LIKE"))) {
            throw new QbQueryException("QBQueryValidation", simpleCriteria.operator + " is not supported for the Name column. Only = and LIKE may be used.");
          }

          Token val = simpleCriteria.value;
          if ((simpleCriteria.value.isParameter()) && (params != null))
          {
            Parameter param = ParameterUtils.findParameter(params, simpleCriteria.value.text);
            if ((param != null) && (param.value != null)) {
              val = new Token("" + param.value, TokenType.Str);
            }
          }

          String name = val.text;

          // Decision order: parentname always gives STARTSWITH; = gives EXACT whatever the value;
          // for LIKE, %abc% gives CONTAINS, %abc gives ENDSWITH, abc% gives STARTSWITH and plain
          // abc gives EXACT. A lone % both starts and ends with %, so it gives CONTAINS.
          if (StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "parentname"))
            sbNameMatchType.append("STARTSWITH");
          else if (simpleCriteria.operator.equals("="))
            sbNameMatchType.append("EXACT");
          else if ((name.startsWith("%")) && (name.endsWith("%")))
            sbNameMatchType.append("CONTAINS");
          else if (name.startsWith("%"))
            sbNameMatchType.append("ENDSWITH");
          else if (name.endsWith("%"))
            sbNameMatchType.append("STARTSWITH");
          else
            sbNameMatchType.append("EXACT");
        }
      }
    }
  }

  /**
   * Same rules as the name match type, without the parentname case, for the columns
   * referencenumber and refnumber. RefNumber LIKE 100% gives STARTSWITH, while RefNumber > 5
   * throws.
   */
  private static void appendRefNumberMatchType(CriteriaNode criteria, StringBuilder sbRefNumberMatchType, List<Parameter> params)
    throws QbQueryException
  {
    if (sbRefNumberMatchType.length() == 0) {
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendRefNumberMatchType(compoundCriteria.left, sbRefNumberMatchType, params);
        appendRefNumberMatchType(compoundCriteria.right, sbRefNumberMatchType, params);
      } else {
        Comparison simpleCriteria = (Comparison)criteria;
        if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "referencenumber")) || (StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "refnumber")))
        {
          if ((!simpleCriteria.operator.equals("=")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.operator, "LIKE"))) {
            throw new QbQueryException("QBQueryValidation", simpleCriteria.operator + " is not supported for the ReferenceNumber column. Only = and LIKE may be used.");
          }

          Token val = simpleCriteria.value;
          if ((simpleCriteria.value.isParameter()) && (params != null))
          {
            Parameter param = ParameterUtils.findParameter(params, simpleCriteria.value.text);
            if ((param != null) && (param.value != null)) {
              val = new Token("" + param.value, TokenType.Str);
            }
          }

          String refNumber = val.text;

          if (simpleCriteria.operator.equals("="))
            sbRefNumberMatchType.append("EXACT");
          else if ((refNumber.startsWith("%")) && (refNumber.endsWith("%")))
            sbRefNumberMatchType.append("CONTAINS");
          else if (refNumber.startsWith("%"))
            sbRefNumberMatchType.append("ENDSWITH");
          else if (refNumber.endsWith("%"))
            sbRefNumberMatchType.append("STARTSWITH");
          else
            sbRefNumberMatchType.append("EXACT");
        }
      }
    }
  }

  /**
   * Exact balance: only Balance = value counts, so Balance >= 0 leaves the total empty.
   */
  private static void appendTotalBalance(CriteriaNode criteria, StringBuilder sbTotalBalance, List<Parameter> params)
  {
    if (sbTotalBalance.length() == 0)
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendTotalBalance(compoundCriteria.left, sbTotalBalance, params);
        appendTotalBalance(compoundCriteria.right, sbTotalBalance, params);
      }
      else {
        Comparison simpleCriteria = (Comparison)criteria;
        if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "balance")) && (simpleCriteria.operator.equals("="))) {
          Token val = simpleCriteria.value;
          if ((simpleCriteria.value.isParameter()) && (params != null))
          {
            Parameter param = ParameterUtils.findParameter(params, simpleCriteria.value.text);
            if ((param != null) && (param.value != null)) {
              val = new Token("" + param.value, TokenType.Str);
            }
          }
          sbTotalBalance.append(val.text);
        }
      }
  }

  /**
   * Balance > 100 and Balance >= 100 both give 100. The first such comparison wins and any later
   * lower bound is ignored.
   */
  private static void appendMinBalance(CriteriaNode criteria, StringBuilder sbMinBalance, List<Parameter> params)
  {
    if (sbMinBalance.length() == 0)
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendMinBalance(compoundCriteria.left, sbMinBalance, params);
        appendMinBalance(compoundCriteria.right, sbMinBalance, params);
      }
      else {
        Comparison simpleCriteria = (Comparison)criteria;
        if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "balance")) && ((simpleCriteria.operator.equals(">")) || (simpleCriteria.operator.equals(">=")))) {
          Token val = simpleCriteria.value;
          if ((simpleCriteria.value.isParameter()) && (params != null))
          {
            Parameter param = ParameterUtils.findParameter(params, simpleCriteria.value.text);
            if ((param != null) && (param.value != null)) {
              val = new Token("" + param.value, TokenType.Str);
            }
          }
          sbMinBalance.append(val.text);
        }
      }
  }

  /**
   * Counterpart for < and <=: Balance < 500 gives 500.
   */
  private static void appendMaxBalance(CriteriaNode criteria, StringBuilder sbMaxBalance, List<Parameter> params)
  {
    if (sbMaxBalance.length() == 0)
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendMaxBalance(compoundCriteria.left, sbMaxBalance, params);
        appendMaxBalance(compoundCriteria.right, sbMaxBalance, params);
      }
      else {
        Comparison simpleCriteria = (Comparison)criteria;
        if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "balance")) && ((simpleCriteria.operator.equals("<")) || (simpleCriteria.operator.equals("<=")))) {
          Token val = simpleCriteria.value;
          if ((simpleCriteria.value.isParameter()) && (params != null))
          {
            Parameter param = ParameterUtils.findParameter(params, simpleCriteria.value.text);
            if ((param != null) && (param.value != null)) {
              val = new Token("" + param.value, TokenType.Str);
            }
          }
          sbMaxBalance.append(val.text);
        }
      }
  }

  /**
   * Returns the value of the first name, fullname or parentname comparison that uses = or LIKE,
   * with one % removed from each end: %Smith% gives Smith, and %%Smith gives %Smith. Other
   * operators are passed over without error, unlike appendNameMatchType.
   */
  private static void appendNameFilter(CriteriaNode criteria, StringBuilder sbName, List<Parameter> params)
  {
    if (sbName.length() == 0)
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendNameFilter(compoundCriteria.left, sbName, params);
        appendNameFilter(compoundCriteria.right, sbName, params);
      } else {
        Comparison simpleCriteria = (Comparison)criteria;
        if (((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "name")) || (StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "fullname")) || (StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "parentname"))) && ((simpleCriteria.operator.equals("=")) || (StringUtils.equalsIgnoreCase(simpleCriteria.operator, "LIKE")))) {
          Token val = simpleCriteria.value;
          if ((simpleCriteria.value.isParameter()) && (params != null))
          {
            Parameter param = ParameterUtils.findParameter(params, simpleCriteria.value.text);
            if ((param != null) && (param.value != null)) {
              val = new Token("" + param.value, TokenType.Str);
            }
          }
          String name = val.text;
          // The trailing % is stripped before the leading one. For a lone %, the first strip
          // leaves an empty string, the second finds nothing, and nothing reaches the builder, so
          // a later name comparison can still fill it.
          if (name.endsWith("%")) {
            name = name.substring(0, name.length() - 1);
          }
          if (name.startsWith("%")) {
            name = name.substring(1, name.length());
          }
          // A parentname value gets a trailing colon unless it already ends with one, so Parent
          // becomes Parent: and Parent: stays as it is. The colon is added after the % stripping,
          // so Parent% also becomes Parent:.
          if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "parentname")) && (!name.endsWith(":"))) {
            name = name + ":";
          }
          sbName.append(name);
        }
      }
  }

  /**
   * Reference-number value from the first referencenumber or refnumber comparison that uses = or
   * LIKE, with one % stripped from each end, so LIKE %100 gives 100.
   */
  private static void appendRefNumberFilter(CriteriaNode criteria, StringBuilder sbRefNumber, List<Parameter> params)
  {
    if (sbRefNumber.length() == 0)
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendRefNumberFilter(compoundCriteria.left, sbRefNumber, params);
        appendRefNumberFilter(compoundCriteria.right, sbRefNumber, params);
      } else {
        Comparison simpleCriteria = (Comparison)criteria;
        if (((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "referencenumber")) || (StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "refnumber"))) && ((simpleCriteria.operator.equals("=")) || (StringUtils.equalsIgnoreCase(simpleCriteria.operator, "LIKE")))) {
          Token val = simpleCriteria.value;
          if ((simpleCriteria.value.isParameter()) && (params != null))
          {
            Parameter param = ParameterUtils.findParameter(params, simpleCriteria.value.text);
            if ((param != null) && (param.value != null)) {
              val = new Token("" + param.value, TokenType.Str);
            }
          }
          String refNumber = val.text;
          if (refNumber.endsWith("%")) {
            refNumber = refNumber.substring(0, refNumber.length() - 1);
          }
          if (refNumber.startsWith("%")) {
            refNumber = refNumber.substring(1, refNumber.length());
          }
          sbRefNumber.append(refNumber);
        }
      }
  }

  /**
   * Entity value from the first entity or entityid comparison that uses = or LIKE. The extracted
   * text alone does not say whether it is a name or an ID; appendEntityMatchType reports that.
   */
  private static void appendEntityFilter(CriteriaNode criteria, StringBuilder sbEntity, List<Parameter> params)
  {
    if (sbEntity.length() == 0)
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendEntityFilter(compoundCriteria.left, sbEntity, params);
        appendEntityFilter(compoundCriteria.right, sbEntity, params);
      } else {
        Comparison simpleCriteria = (Comparison)criteria;
        if (((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "entity")) || (StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "entityid"))) && ((simpleCriteria.operator.equals("=")) || (StringUtils.equalsIgnoreCase(simpleCriteria.operator, "LIKE")))) {
          Token val = simpleCriteria.value;
          if ((simpleCriteria.value.isParameter()) && (params != null))
          {
            Parameter param = ParameterUtils.findParameter(params, simpleCriteria.value.text);
            if ((param != null) && (param.value != null)) {
              val = new Token("" + param.value, TokenType.Str);
            }
          }
          String entity = val.text;
          if (entity.endsWith("%")) {
            entity = entity.substring(0, entity.length() - 1);
          }
          if (entity.startsWith("%")) {
            entity = entity.substring(1, entity.length());
          }
          if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "parentname")) && (!entity.endsWith(":"))) {
            entity = entity + ":";
          }
          sbEntity.append(entity);
        }
      }
  }

  /**
   * Item value from the first itemname or itemid comparison, with % stripped as for names.
   * ItemName LIKE Hardware% gives Hardware, which the item match type reports as NameWithChildren.
   */
  private static void appendItemFilter(CriteriaNode criteria, StringBuilder sbItem, List<Parameter> params)
  {
    if (sbItem.length() == 0)
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendItemFilter(compoundCriteria.left, sbItem, params);
        appendItemFilter(compoundCriteria.right, sbItem, params);
      } else {
        Comparison simpleCriteria = (Comparison)criteria;
        if (((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "itemname")) || (StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "itemid"))) && ((simpleCriteria.operator.equals("=")) || (StringUtils.equalsIgnoreCase(simpleCriteria.operator, "LIKE")))) {
          Token val = simpleCriteria.value;
          if ((simpleCriteria.value.isParameter()) && (params != null))
          {
            Parameter param = ParameterUtils.findParameter(params, simpleCriteria.value.text);
            if ((param != null) && (param.value != null)) {
              val = new Token("" + param.value, TokenType.Str);
            }
          }
          String item = val.text;
          if (item.endsWith("%")) {
            item = item.substring(0, item.length() - 1);
          }
          if (item.startsWith("%")) {
            item = item.substring(1, item.length());
          }
          if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "parentname")) && (!item.endsWith(":"))) {
            item = item + ":";
          }
          sbItem.append(item);
        }
      }
  }

  /**
   * Account value from accountname or accountid only. A comparison on account, deposittoaccount or
   * lineaccount passes validation but is not picked up by this extractor.
   */
  private static void appendAccountFilter(CriteriaNode criteria, StringBuilder sbAccount, List<Parameter> params)
  {
    if (sbAccount.length() == 0)
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendAccountFilter(compoundCriteria.left, sbAccount, params);
        appendAccountFilter(compoundCriteria.right, sbAccount, params);
      } else {
        Comparison simpleCriteria = (Comparison)criteria;
        if (((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "accountname")) || (StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "accountid"))) && ((simpleCriteria.operator.equals("=")) || (StringUtils.equalsIgnoreCase(simpleCriteria.operator, "LIKE")))) {
          Token val = simpleCriteria.value;
          if ((simpleCriteria.value.isParameter()) && (params != null))
          {
            Parameter param = ParameterUtils.findParameter(params, simpleCriteria.value.text);
            if ((param != null) && (param.value != null)) {
              val = new Token("" + param.value, TokenType.Str);
            }
          }
          String account = val.text;
          if (account.endsWith("%")) {
            account = account.substring(0, account.length() - 1);
          }
          if (account.startsWith("%")) {
            account = account.substring(1, account.length());
          }
          if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "parentname")) && (!account.endsWith(":"))) {
            account = account + ":";
          }
          sbAccount.append(account);
        }
      }
  }

  /**
   * Class value from classname or classid. A comparison on the column class is not matched here.
   */
  private static void appendClassFilter(CriteriaNode criteria, StringBuilder sbClass, List<Parameter> params)
  {
    if (sbClass.length() == 0)
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendClassFilter(compoundCriteria.left, sbClass, params);
        appendClassFilter(compoundCriteria.right, sbClass, params);
      } else {
        Comparison simpleCriteria = (Comparison)criteria;
        if (((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "classname")) || (StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "classid"))) && ((simpleCriteria.operator.equals("=")) || (StringUtils.equalsIgnoreCase(simpleCriteria.operator, "LIKE")))) {
          Token val = simpleCriteria.value;
          if ((simpleCriteria.value.isParameter()) && (params != null))
          {
            Parameter param = ParameterUtils.findParameter(params, simpleCriteria.value.text);
            if ((param != null) && (param.value != null)) {
              val = new Token("" + param.value, TokenType.Str);
            }
          }
          String classValue = val.text;
          if (classValue.endsWith("%")) {
            classValue = classValue.substring(0, classValue.length() - 1);
          }
          if (classValue.startsWith("%")) {
            classValue = classValue.substring(1, classValue.length());
          }
          if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "parentname")) && (!classValue.endsWith(":"))) {
            classValue = classValue + ":";
          }
          sbClass.append(classValue);
        }
      }
  }

  /**
   * Maps the first entity or entityid comparison to one of four labels: entity with = gives Name,
   * entity with LIKE gives NameWithChildren, entityid with = gives ID, and entityid with LIKE
   * gives IDWithChildren. A comparison with any other operator appends nothing, so the search goes
   * on to later leaves.
   */
  private static void appendEntityMatchType(CriteriaNode criteria, StringBuilder sbEntityMatchType, List<Parameter> params)
  {
    if (sbEntityMatchType.length() == 0)
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendEntityMatchType(compoundCriteria.left, sbEntityMatchType, params);
        appendEntityMatchType(compoundCriteria.right, sbEntityMatchType, params);
      } else {
        Comparison simpleCriteria = (Comparison)criteria;
        if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "entity")) && (simpleCriteria.operator.equals("=")))
          sbEntityMatchType.append("Name");
        else if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "entity")) && (StringUtils.equalsIgnoreCase(simpleCriteria.operator, "LIKE")))
          sbEntityMatchType.append("NameWithChildren");
        else if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "entityid")) && (simpleCriteria.operator.equals("=")))
          sbEntityMatchType.append("ID");
        else if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "entityid")) && (StringUtils.equalsIgnoreCase(simpleCriteria.operator, "LIKE")))
          sbEntityMatchType.append("IDWithChildren");
      }
  }

  /**
   * Same four-way mapping for accountname and accountid. Only the operator decides, so AccountName
   * LIKE Bank yields NameWithChildren even though the value holds no %.
   */
  private static void appendAccountMatchType(CriteriaNode criteria, StringBuilder sbAccountMatchType, List<Parameter> params)
  {
    if (sbAccountMatchType.length() == 0)
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendAccountMatchType(compoundCriteria.left, sbAccountMatchType, params);
        appendAccountMatchType(compoundCriteria.right, sbAccountMatchType, params);
      } else {
        Comparison simpleCriteria = (Comparison)criteria;
        if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "accountname")) && (simpleCriteria.operator.equals("=")))
          sbAccountMatchType.append("Name");
        else if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "accountname")) && (StringUtils.equalsIgnoreCase(simpleCriteria.operator, "LIKE")))
          sbAccountMatchType.append("NameWithChildren");
        else if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "accountid")) && (simpleCriteria.operator.equals("=")))
          sbAccountMatchType.append("ID");
        else if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "accountid")) && (StringUtils.equalsIgnoreCase(simpleCriteria.operator, "LIKE")))
          sbAccountMatchType.append("IDWithChildren");
      }
  }

  /**
   * Same mapping for itemname and itemid. Its column and operator rules equal appendItemFilter's,
   * so both keys normally come from the same comparison: ItemName = x AND ItemID = y gives value x
   * and type Name. They can differ when that comparison's value strips to empty, as with ItemName
   * LIKE %, where the value comes from the next match.
   */
  private static void appendItemMatchType(CriteriaNode criteria, StringBuilder sbItemMatchType, List<Parameter> params)
  {
    if (sbItemMatchType.length() == 0)
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendItemMatchType(compoundCriteria.left, sbItemMatchType, params);
        appendItemMatchType(compoundCriteria.right, sbItemMatchType, params);
      } else {
        Comparison simpleCriteria = (Comparison)criteria;
        if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "itemname")) && (simpleCriteria.operator.equals("=")))
          sbItemMatchType.append("Name");
        else if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "itemname")) && (StringUtils.equalsIgnoreCase(simpleCriteria.operator, "LIKE")))
          sbItemMatchType.append("NameWithChildren");
        else if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "itemid")) && (simpleCriteria.operator.equals("=")))
          sbItemMatchType.append("ID");
        else if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "itemid")) && (StringUtils.equalsIgnoreCase(simpleCriteria.operator, "LIKE")))
          sbItemMatchType.append("IDWithChildren");
      }
  }

  /**
   * Same mapping for classname and classid, so ClassID LIKE x gives IDWithChildren.
   */
  private static void appendClassMatchType(CriteriaNode criteria, StringBuilder sbClassMatchType, List<Parameter> params)
  {
    if (sbClassMatchType.length() == 0)
      if (criteria instanceof CompoundCondition) {
        CompoundCondition compoundCriteria = (CompoundCondition)criteria;
        appendClassMatchType(compoundCriteria.left, sbClassMatchType, params);
        appendClassMatchType(compoundCriteria.right, sbClassMatchType, params);
      } else {
        Comparison simpleCriteria = (Comparison)criteria;
        if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "classname")) && (simpleCriteria.operator.equals("=")))
          sbClassMatchType.append("Name");
        else if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "classname")) && (StringUtils.equalsIgnoreCase(simpleCriteria.operator, "LIKE")))
          sbClassMatchType.append("NameWithChildren");
        else if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "classid")) && (simpleCriteria.operator.equals("=")))
          sbClassMatchType.append("ID");
        else if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "classid")) && (StringUtils.equalsIgnoreCase(simpleCriteria.operator, "LIKE")))
          sbClassMatchType.append("IDWithChildren");
      }
  }

  /**
   * Collects every TxnDelType or ListDelType comparison in left-to-right order, with any operator,
   * joined by commas: TxnDelType = Bill OR TxnDelType = Check gives Bill,Check. With no
   * empty-builder guard, the whole tree is always walked.
   */
  private static void appendDelType(CriteriaNode criteria, StringBuilder sbDelType, List<Parameter> params)
  {
    if (criteria instanceof CompoundCondition) {
      CompoundCondition compoundCriteria = (CompoundCondition)criteria;
      appendDelType(compoundCriteria.left, sbDelType, params);
      appendDelType(compoundCriteria.right, sbDelType, params);
    } else {
      Comparison simpleCriteria = (Comparison)criteria;
      if ((StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "TxnDelType")) || (StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "ListDelType"))) {
        // The separator depends on the builder's length, so an empty value leaves no trace: the
        // values "" and Check give Check with no leading comma.
        if (sbDelType.length() > 0)
          sbDelType.append(",");
        Token val = simpleCriteria.value;
        if ((simpleCriteria.value.isParameter()) && (params != null))
        {
          Parameter param = ParameterUtils.findParameter(params, simpleCriteria.value.text);
          if ((param != null) && (param.value != null)) {
            val = new Token("" + param.value, TokenType.Str);
          }
        }
        sbDelType.append(val.text);
      }
    }
  }

  /**
   * Checks every comparison in the tree against a fixed allow-list of column names, compared
   * case-insensitively. Operators and values are not examined. The first disallowed column met
   * left to right stops the walk with a QbQueryException coded QueryValidation, whose message
   * holds the column token turned into text.
   */
  private static void validateCriteriaColumns(CriteriaNode criteria, List<Parameter> params)
    throws QbQueryException
  {
    if (criteria instanceof CompoundCondition) {
      CompoundCondition compoundCriteria = (CompoundCondition)criteria;
      validateCriteriaColumns(compoundCriteria.left, params);
      validateCriteriaColumns(compoundCriteria.right, params);
    } else {
      Comparison simpleCriteria = (Comparison)criteria;
      // The allow-list holds both column-style names and key-style names such as startmodifieddate
      // and namematchtype, so a criterion written either way passes. A new filterable column has
      // to be added here, or any criterion on it fails validation.
      if ((!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "account")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "accountid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "accountname")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "accountspayable")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "accountspayableid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "accountsreceivable")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "accountsreceivableid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "activestatus")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "balance")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "billid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "billpaymentid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "buildassemblyid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "ccchargeid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "cccreditid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "checkid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "class")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "classid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "classname")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "creditmemoid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "customerid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "customername")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "date")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "depositid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "deposittoaccount")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "deposittoaccountid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "deposittoaccountname")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "employeename")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "employeeid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "endmodifieddate")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "endtxndate")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "entity")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "entityid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "estimateid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "fullname")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "id")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "includejobs")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "inventoryadjustmentid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "invoiceid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "isactive")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "ispaid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "itemid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "itemname")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "itemreceiptid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "lineaccount")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "lineaccountid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "lineentityname")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "lineentityid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "listdeltype")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "journalentryid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "totalbalance")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "maxbalance")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "minbalance")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "name")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "namematch")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "namematchtype")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "parentname")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "payee")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "payeeid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "payeename")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "payeestatus")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "postingstatus")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "purchaseorderid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "receivepaymentid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "referencenumber")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "refnumber")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "salesorderid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "salesreceiptid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "startmodifieddate")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "starttxndate")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "timemodified")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "transferinventoryid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "txndeltype")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "type")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "vendorcreditid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "vendorid")) && (!StringUtils.equalsIgnoreCase(simpleCriteria.column.text, "vendorname")))
        throw new QbQueryException("QueryValidation", "QuickBooks only allows certain columns to be used as criteria in a SELECT statement. " + simpleCriteria.column + " is not recognized as a valid criteria column in QuickBooks.");
    } 
    }
}
