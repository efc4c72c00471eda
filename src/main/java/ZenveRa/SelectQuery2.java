package ZenveRa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

/** SELECT query that may hold one nested subquery from its FROM clause.
The subquery can be flattened into this query with mergeWith().
*/
public class SelectQuery2 extends SelectQuery
{
	public boolean distinct2 = false;

	/** Subquery found in the FROM clause, flattened into this instance by mergeWith().
	*/
	public SelectQuery2 subquery;

	public SelectQuery2()
	{
	}

	/** A FROM-less SELECT of one function, as in SELECT SCOPE_IDENTITY(). */
	public SelectQuery2(FormulaColumn column)
	{
		columns.add(column);
		hasFormulas = true;
	}

	public SelectQuery2(SqlTokenizer tokenizer)
		throws Exception
	{
		parse(tokenizer, false);
	}

	public SelectQuery2(SqlTokenizer tokenizer, boolean inSubQuery)
		throws Exception
	{
		parse(tokenizer, inSubQuery);
	}

	/**
	 * ORDER BY and GROUP BY may come in either order, but each is taken at most once. A repeated
	 * ORDER or GROUP ends the loop and is left for the HAVING, LIMIT and expectEnd checks.
	 */
	protected void parse(SqlTokenizer tokenizer, boolean inSubQuery)
		throws Exception
	{
		parseModifiers(tokenizer);
		parseColumns(tokenizer, "FROM");

		// With nothing after the column list there is no FROM clause. toSql then also stops after
		// the columns because tableName stays unset.
		if (tokenizer.current().isEmpty())
			return;

		parseFrom(tokenizer);
		parseWhere(tokenizer, false, inSubQuery);

		// ORDER BY and GROUP BY may come in either order, each at most once
		boolean orderParsed = false;
		boolean groupParsed = false;
		while (true)
		{
			if (tokenizer.current().equals("ORDER") && !orderParsed)
			{
				parseOrderBy(tokenizer, inSubQuery);
				orderParsed = true;
				continue;
			}

			if (!tokenizer.current().equals("GROUP") || groupParsed)
				break;

			parseGroupBy(tokenizer, inSubQuery);
			groupParsed = true;
		}

		if (tokenizer.current().equals("HAVING"))
			parseHaving(tokenizer);

		// ORDER BY may also follow HAVING, where toSql writes it
		if (tokenizer.current().equals("ORDER") && !orderParsed)
			parseOrderBy(tokenizer, inSubQuery);

		if (tokenizer.current().equals("LIMIT"))
		{
			parseLimit(tokenizer);
			tokenizer.next(); // parseLimit ends on the last number
		}

		expectEnd(tokenizer);
	}

	/** Creates a new instance carrying the DISTINCT flag and a copy of the subquery.
	*/
	@Override
	protected SelectQuery newInstance()
	{
		SelectQuery2 query = new SelectQuery2();
		query.distinct2 = distinct2;
		if (subquery != null)
			query.subquery = (SelectQuery2)subquery.copy();
		return query;
	}

	/** Converts this select query to SQL text for the supplied dialect.
	 */
	@Override
	public String toSql(SqlDialect dialect)
	{
		final String PREFIX = "SELECT ";
		StringBuilder sql = new StringBuilder();
		sql.append(PREFIX);

		if (rowLimited)
			sql.append("_LAST_ ");

		// A limit of -1 means no row limit. parseNumber and mergeWith use the same sentinel.
		boolean useLimitClause = (limit >= 0);

		// Dialects supporting TOP get the row limit here instead of a LIMIT clause
		if (useLimitClause && dialect.supportsTop())
		{
			sql.append(" TOP ").append(limit).append(" "); // TOP n
			useLimitClause = false;
		}

		if (distinct2)
			sql.append("DISTINCT ");

		appendColumns(sql, dialect);

		if (intoTable != null && intoTable.length() > 0)
		{
			// INTO clause
			sql.append(" INTO ").append(dialect.quote(intoTable)); // INTO my_table
			if (intoServer != null && intoServer.length() > 0)
				sql.append(" IN ").append(dialect.quote(intoServer));
		}

		// Without a table, joins, WHERE, GROUP BY, ORDER BY and LIMIT are all skipped, even if
		// they are set.
		if (tableName == null || tableName.length() == 0)
		{
			return sql.toString();
		}

		sql.append(" FROM ").append(dialect.quote(tableName)); // FROM my_table

		// Append alias if necessary
		if (tableAlias != null && ! tableAlias.equals("")){
			sql.append(" AS " + dialect.quote(tableAlias));
		}

		// Process joins
		if (joins != null){
			for(int i=0; i < joins.size(); i++){
				// append join operation
				if (joins.get(i).kind.equals("NATURAL"))
					sql.append(", "); // Natural joins are handled by commas
				else
					sql.append(" " + joins.get(i).kind + " JOIN ");

				// append table name
				sql.append(dialect.quote(joins.get(i).table));

				// Append alias if necessary
				if (joins.get(i).alias != null && ! joins.get(i).alias.equals("")){
					sql.append(" AS " + dialect.quote(joins.get(i).alias));
				}

				// Append conditions
				if (joins.get(i).condition != null){
					sql.append(" ON ");
					joins.get(i).condition.appendSql(sql, dialect);
				}
			}
		}


		if (criteria != null)
		{
			sql.append(" WHERE "); // WHERE
			appendWhere(sql, dialect);
		}

		if (groupKeys.size() > 0)
		{
			sql.append(" GROUP BY "); // GROUP BY
			for (int i = 0; i < groupKeys.size(); i++)
			{
				if (i > 0)
					sql.append(", ");
				sql.append(dialect.quote(groupKeys.get(i).text));
			} // for
		}

		if (havingCriteria != null)
		{
			sql.append(" HAVING ");
			havingCriteria.appendSql(sql, dialect);
		}

		if (sortKeys.size() > 0)
		{
			sql.append(" ORDER BY "); // ORDER BY
			for (int i = 0; i < sortKeys.size(); i++)
			{
				if (i > 0)
					sql.append(", ");
				sql.append(dialect.quote(sortKeys.get(i).name)).append(" ").append(sortDirection(sortKeys.get(i).order));
			} // for
		}

		if (useLimitClause && dialect.supportsLimit())
		{
			// Row limit not handled by TOP: use LIMIT

			sql.append(" LIMIT "); // LIMIT

			// Offset comes first, as in "LIMIT 10,5" for offset 10 and limit 5, matching the order
			// parseRowLimit reads.
			if (offset != -1 && dialect.supportsOffset()) // offset
				sql.append(offset + ",");

			sql.append(limit); // limit
		}

		return sql.toString();
	}

	private String sortDirection(SortOrder direction)
	{
		// Convert to String
		if (direction.equals(SortOrder.Desc))
			return "DESC";
		else
			return "ASC";
	}

	public void parseModifiers(SqlTokenizer tokenizer)
		throws Exception
	{
		// Only one modifier is recognised per query; after TOP, a following DISTINCT is not
		// checked here. next() makes the keyword current, which parseRowLimit requires.
		Token t = tokenizer.peek();
		if (t.isKeyword("_LAST_"))
		{
			tokenizer.next();
			rowLimited = true;
		}
		else if (t.isKeyword("TOP"))
		{
			tokenizer.next();
			parseTop(tokenizer);
		}
		else if (t.isKeyword("DISTINCT"))
		{
			tokenizer.next();
			this.distinct2 = true;
		}
	}

	/**
	 * Parses consecutive join clauses and appends them to the join list.
	 *
	 * @param tables Stack of table tokens found in this clause.
	 * @param aliasStack Stack of aliases matching the table tokens.
	 * @param comma Set when a comma separating tables was found.
	 */
	public void parseJoins(SqlTokenizer tokenizer, Stack<Token> tables, Stack<String> aliasStack, boolean[] comma)
		throws Exception
	{
		// Builds the kind from the optional side and qualifier words, for example "LEFT OUTER". A
		// bare JOIN becomes "INNER". Returns at the first token that starts no join.
		while (true)
		{
			boolean found = false;
			String kind = "";

			Token t = tokenizer.peek();

			if (t.equals("FULL") || t.equals("LEFT") || t.equals("RIGHT") || t.equals("CROSS"))
			{
				// Found outer join
				kind += t.text.toUpperCase();
				tokenizer.next();
				t = tokenizer.peek();
				found = true;
			}

			if (t.equals("INNER") || t.equals("OUTER"))
			{
				// Found qualifier
				if (found)
					kind += " ";
				kind += t.text.toUpperCase();
				tokenizer.next();
				t = tokenizer.peek();
				found = true;
			}

			if (found) // Expect join
				tokenizer.expect("JOIN");
			else if (t.equals("JOIN"))
			{
				kind = "INNER";
				tokenizer.next();
			}
			else
				return;

			// The joined table is pushed by parseTableRef and popped straight back. An empty stack
			// yields an empty table name and alias.
			parseTableRef(tokenizer, tables, aliasStack, comma);

			JoinClause join = new JoinClause();
			join.kind = kind;
			join.tableToken = (tables.size() > 0 ? tables.pop(): Token.EMPTY);
			join.table = (join.tableToken.equals(Token.EMPTY) ? "" : join.tableToken.text);
			join.alias = (aliasStack.size() > 0 ? aliasStack.pop() : "");

			t = tokenizer.peek();
			// ON is optional; without it the join has no condition.
			if (t.equals("ON"))
			{
				tokenizer.expect("ON");
				join.condition = parseCriteria(tokenizer);
			}

			joins.add(join);

		} // while
	}



	public void parseFrom(SqlTokenizer tokenizer)
		throws Exception
	{
		Token token;

		token = tokenizer.current();
		if (! token.equals("FROM"))
			throw tokenizer.error(Messages.format("Expected FROM. Found: {0}", tokenizer.current()));

		Stack<Token> tables = new Stack<Token>();
		Stack<String> aliasStack = new Stack<String>();
		boolean[] comma = new boolean[1]; // Keep track of a multi-table list separated by commas

		// The first table of the clause becomes the main table. Tables after a comma or join
		// keyword were already moved into joins.
		parseTableRef(tokenizer, tables, aliasStack, comma);

		if (tables.size() > 0)
		{
			tableToken = tables.pop();
			tableName = tableToken.text;
			tableAlias = (aliasStack.size() > 0 ? aliasStack.pop() : "");
		}

		if (aliases.size() <= 0)
			throw tokenizer.error(Messages.format("Syntax error near [{0}]", tokenizer.current()));
	}

	/**
	 * Parses a table reference: a table name with alias, a subquery or a grouped join.
	 *
	 * @param tables Stack of table tokens found in this clause.
	 * @param aliasStack Stack of aliases matching the table tokens.
	 * @param comma Set when a comma separating tables was found.
	 */
	public void parseTableRef(SqlTokenizer tokenizer, Stack<Token> tables, Stack<String> aliasStack, boolean[] comma)
		throws Exception
	{
		// By default, a table reference is table name and alias,
		// but it could also be a join clause or subquery.
		Token token;
		String prefix = null;

		token = tokenizer.peek();

		if(token.equals(Token.PREFIX))
		{
			tokenizer.next();
			prefix = tokenizer.next().text;
			token = tokenizer.next();
		}

		// A parenthesis holds either a subquery, kept in the subquery field for mergeWith, or a
		// grouped join list. The closing ")" is consumed only if it is still next.
		if (token.equals("("))
		{
			// Open parenthesis was found
			tokenizer.next();

			if (tokenizer.peek().equals("SELECT"))
			{
				// Embedded query found

				// Remove SELECT token
				tokenizer.next();

				subquery = new SelectQuery2(tokenizer, true);

				// The ')' was read by the subquery; the name after an AS is the derived table's
				if (tokenizer.peek().equals("AS"))
					tokenizer.next();
			}
			else
			{
				// Grouped join found
				parseGroupedTables(tokenizer, tables, aliasStack, comma);
			}

			if (tokenizer.peek().equals(")"))
			{
				// Remove last )
				tokenizer.next();
			}
		}

		// Look for aliases and tables separated by commas
		while (parseTableAlias(tokenizer, tables, aliasStack, comma))
		{
			if (comma[0])
			{
				// A table following a comma becomes a natural join
				JoinClause join = new JoinClause();
				join.kind = "NATURAL";
				join.tableToken = (tables.size() > 0 ? tables.pop(): Token.EMPTY);
				join.table = (join.tableToken.equals(Token.EMPTY) ? "" : join.tableToken.text);
				join.alias = (aliasStack.size() > 0 ? aliasStack.pop() : "");
				joins.add(join);
			}

			// Reset the comma flag for the next table
			comma[0] = false;
		} // while
	}

	/**
	 * The depth counter is raised for the duration of the group and lowered after its ")" is
	 * consumed. Each table reference inside is parsed recursively until ")" is next.
	 */
	private void parseGroupedTables(SqlTokenizer tokenizer, Stack<Token> tables, Stack<String> aliasStack, boolean[] comma)
		throws Exception
	{
		// Track the parenthesis nesting while the group is parsed
		tokenizer.depth++;

		Token token;

		do
		{
			parseTableRef(tokenizer, tables, aliasStack, comma);

			token = tokenizer.peek();

			if (token.isEmpty())
				throw tokenizer.error(Messages.format("Missing closing parenthesis."));

		} while (! token.equals(")"));

		// Remove the )
		tokenizer.next();
		tokenizer.depth--;
	}

	/**
	 * Reads one table with an optional AS and alias, and records it in aliases, tokens and the
	 * stacks. The token after it must be a comma, a clause end or a join keyword. Returns true
	 * only when a table was pushed.
	 */
	public boolean parseTableAlias(SqlTokenizer tokenizer, Stack<Token> tables, Stack<String> aliasStack, boolean[] comma)
		throws Exception
	{
		// A join keyword here starts a join clause
		Token token;
		token = tokenizer.peek();

		if (isJoinKeyword(token))
		{
			parseJoins(tokenizer, tables, aliasStack, comma);
			token = tokenizer.peek();
		}

		// A comma means another table of a multi-table list follows
		if (token.equals(","))
		{
			tokenizer.next();
			token = tokenizer.peek();
			comma[0] = true; // Remember to create a natural join in the actual join list

			// A comma must be followed by another table, not by the end of the clause.
			if (token.isEmpty() || isClauseEnd(token))
				throw tokenizer.error(Messages.format("Syntax error near [{0}]", token));
		}

		if (isClauseEnd(token))
			return false;

		if (token.equals(Token.END))
		{
			tokenizer.next(); // Remove token
			return false;
		}

		Token table = token;
		String alias = "";
		tokenizer.next();
		token = tokenizer.peek();
		if (token.equals("AS"))
		{
			tokenizer.next();
			token = tokenizer.peek();
		}

		if (token.equals(",") || isClauseEnd(token) || isJoinKeyword(token))  // Alias name omitted
		{
			// This is already valid - do nothing
		}
		else if (isIdentifierOrString(token))
		{
			// Process alias
			alias = token.text;
			tokenizer.next();
		}
		else
		{
			throw tokenizer.error(Messages.format("Syntax error near [{0}]", tokenizer.current()));
		}

		// Make sure alias was recognized properly
		if (tokenizer.current().equals("AS"))
			throw tokenizer.error(Messages.format("Syntax error near [{0}]", tokenizer.current()));
		else
		{
			token = tokenizer.peek();
			if (! token.equals(",") && ! isClauseEnd(token) && ! isJoinKeyword(token))
				throw tokenizer.error(Messages.format("Syntax error near [{0}]", token));
		}

		aliases.put(table.text, alias);
		tokens.put(table.text, table);
		// Only non-empty aliases get a substitution back to the table name.
		if (alias != null && ! alias.equals(""))
			substitutions.put(alias, table.text);

		aliasStack.push(alias);
		tables.push(table);
		return true;
	}

	/**
	 * Flattens the subquery into this query.  Criteria are combined with AND,
	 * sort keys, group keys and columns are resolved against the subquery's
	 * columns, and the subquery's limit, table, alias and alias maps are taken over.
	 */
	public void mergeWith()
	{
		if (subquery == null)
			return;

		CriteriaNode outerCriteria = this.criteria;
		resolveCondition(outerCriteria, false);

		CriteriaNode innerCriteria = subquery.criteria;
		resolveCondition(innerCriteria, true);

		if (innerCriteria != null && outerCriteria != null)
			this.criteria = new CompoundCondition(Operator.And, innerCriteria, outerCriteria);
		else if (innerCriteria != null)
			this.criteria = innerCriteria;
		else if (outerCriteria != null)
			this.criteria = outerCriteria;

		ArrayList<OrderItem> outerSortKeys = new ArrayList<OrderItem>();
		for (OrderItem oi : this.sortKeys)
			outerSortKeys.add(resolveOrderItem(oi, false));

		// Subquery sort keys are dropped when the outer query sorts the same column the other way
		ArrayList<OrderItem> mergedSortKeys = new ArrayList<OrderItem>();
		if (subquery.sortKeys != null)
			for (OrderItem innerKey : subquery.sortKeys) {
				OrderItem resolved = resolveOrderItem(innerKey, true);
				String name = resolved.name;
				OrderItem opposite = null;
				for (OrderItem outerKey : outerSortKeys) {
					if (name.equalsIgnoreCase(outerKey.name)) {
						if (resolved.order != outerKey.order) {
							opposite = outerKey;
							break;
						}
					}
				}
				if (opposite == null)
					mergedSortKeys.add(resolved);
			}

		for (OrderItem outerKey : outerSortKeys)
			mergedSortKeys.add(outerKey);

		this.sortKeys = mergedSortKeys;

		ArrayList<Token> outerGroupKeys = new ArrayList<Token>();
		for (Token t : this.groupKeys)
			outerGroupKeys.add(resolveToken(t, false));

		// Duplicate group keys are removed only among the subquery's own keys. The outer keys are
		// appended after them as they are.
		ArrayList<Token> mergedGroupKeys = new ArrayList<Token>();
		if (subquery.groupKeys != null)
			for (Token innerKey : subquery.groupKeys){
				Token resolved = resolveToken(innerKey, true);
				Token duplicate = null;
				for (Token key : mergedGroupKeys) {
					if (resolved.equals(key)) {
						duplicate = key;
						break;
					}
				}
				if (duplicate == null)
					mergedGroupKeys.add(resolved);
			}


		for (Token key : outerGroupKeys)
			mergedGroupKeys.add(key);
		this.groupKeys = mergedGroupKeys;

		// If the outer query selects "*", it takes over the subquery's explicit column list.
		// Otherwise the outer columns are rewritten to the subquery's column names.
		if (! subquery.selectsAll()){
			if(this.selectsAll()){
				this.columns = subquery.columns;
			} else{
				ArrayList<ColumnDef> resolvedColumns = new ArrayList<ColumnDef>();
				for (ColumnDef column : this.columns)
					resolvedColumns.add(resolveColumnDef(column, false));

				this.columns = resolvedColumns;
			}
		}

		// The smaller limit wins. For example, outer 10 and inner 5 give 5; if only one side is
		// set, that side's limit is used.
		if(this.limit > -1 && subquery.limit > -1){
			if(subquery.limit < this.limit)
				this.limit = subquery.limit;
		}else if(subquery.limit > -1){
			this.limit = subquery.limit;
		}

		this.tableName = subquery.tableName;
		this.tableAlias = subquery.tableAlias;
		this.aliases = subquery.aliases;
		this.substitutions = subquery.substitutions;

		this.subquery = null;
	}

	/**
	 * If the name cannot be resolved, the original item is kept.
	 */
	private OrderItem resolveOrderItem(OrderItem oi, boolean isOverwritten)
	{
		Token t = resolveToken(new Token(oi.name, TokenType.Identifier), isOverwritten);

		if (t != null && !t.isEmpty())
			return new OrderItem(t, oi.order);
		else
			return oi;
	}

	private void resolveCondition(CriteriaNode n, boolean isOverwritten)
	{
		if (n instanceof CompoundCondition)
		{
			CompoundCondition cc = (CompoundCondition)n;
			resolveCondition(cc.left, isOverwritten);
			resolveCondition(cc.right, isOverwritten);
		}
		else if (n instanceof Comparison)
		{
			Comparison c = (Comparison)n;
			c.column = resolveToken(c.column, isOverwritten);
			c.value = resolveToken(c.value, isOverwritten);
			c.leftFormula = (FormulaColumn)resolveColumnDef(c.leftFormula, isOverwritten);
			c.rightFormula = (FormulaColumn)resolveColumnDef(c.rightFormula, isOverwritten);
		}
	}

	/**
	 * Only identifiers are rewritten. With isOverwritten, the name or alias is looked up in the
	 * subquery columns. Otherwise it is first looked up in the outer columns, then in the subquery
	 * columns. A constant column keeps the outer alias, because it has no usable column name.
	 */
	private Token resolveToken(Token t, boolean isOverwritten)
	{
		if (t == null)
			return t;

		if (t.isEmpty())
			return t;

		if (t.type != TokenType.Identifier)
			return t;

		if (isOverwritten)
		{
			ColumnDef result = findColumn(t.text, this.subquery.columns);
			if (result != null)
				return new Token(result.name, t.type);
		}
		else
		{
			// Resolve alias
			ColumnDef cd = findColumn(t.text, this.columns);
			if (cd != null)
			{
				ColumnDef result = findColumn(cd.name, this.subquery.columns);
				if (result != null)
				{
					String name = (result.kind == ColumnKind.Constant ? cd.alias : result.name);
					return new Token(name, t.type);
				}
			}
		}

		return t;
	}

	/**
	 *
	 * @param cd
	 * @param isOverwritten
	 * @return The column definition with a swapped out name value if it needs to be resolved, or the same object if no resolution is required.
	 */
	private ColumnDef resolveColumnDef(ColumnDef cd, boolean isOverwritten)
	{
		if (cd == null)
			return null;

		// Formula parts are resolved one by one and stored back into the same FormulaColumn
		// object.
		if (cd.kind == ColumnKind.Formula && cd instanceof FormulaColumn)
		{
			FormulaColumn fc = (FormulaColumn)cd;
			if (fc.arguments != null)
			{
				Vector<Object> resolvedArguments = new Vector<Object>();

				for (Object o : fc.arguments)
				{
					if (o instanceof Token)
						resolvedArguments.add(resolveToken((Token)o, isOverwritten));
					else if (o instanceof ColumnDef)
						resolvedArguments.add(resolveColumnDef((ColumnDef)o, isOverwritten));
					else
						resolvedArguments.add(o);
				}

				fc.arguments = resolvedArguments;
				return fc;
			}
		}
		else if (cd.kind == ColumnKind.Column)
		{
			if (isOverwritten)
			{
				// Overwritten
				ColumnDef overwritten = findColumn(cd.name, this.subquery.columns);

				if (overwritten != null)
				{
					ColumnDef result = findColumn(overwritten.alias, this.subquery.columns);

					if (result != null)
					{
						String alias = (StringUtils.isNullOrEmpty(cd.alias) ? "" : result.alias);
						return new ColumnDef(result.table, overwritten.name, alias, overwritten.dataType);
					}
				}
			}
			else
			{
				// Overwriting

				String table = cd.table;
				String name = cd.name;

				ColumnDef overwritten = findColumn(name, this.columns);

				// Update table and name values if this is an alias
				if (overwritten != null)
				{
					table = overwritten.table;
					name = overwritten.name;
				}

				// Search for name, looking for column mapping in subquery
				ColumnDef result = findColumn(name, this.subquery.columns);

				if (result != null)
				{
					String alias = (StringUtils.isNullOrEmpty(cd.alias) ? "" : overwritten != null ? overwritten.alias : cd.alias);
					ColumnDef resolved = new ColumnDef(table, result.name, alias, result.dataType);
					resolved.kind = result.kind;
					return resolved;
				}
			}
		}

		return cd;
	}

	/**
	 * Matches the column name or alias, ignoring case, and returns the first hit. A null name
	 * never matches.
	 */
	private static ColumnDef findColumn(String name, ArrayList<ColumnDef> columns)
	{
		Iterator<ColumnDef> items = columns.iterator();
		while (items.hasNext())
		{
			ColumnDef cd = items.next();
			if (name == null)
				continue;
			if (name.equalsIgnoreCase(cd.name) || name.equalsIgnoreCase(cd.alias))
				return cd;
		}

		return null;
	}

	public boolean selectsAll()
	{
		for (ColumnDef cd : this.columns)
			if (cd.name != null && cd.name.equals("*"))
				return true;

		return false;
	}

	/** Evaluates if this query writes the results into a database table using an INTO clause.
	*/
	public boolean hasInto()
	{
		if (intoTable == null)
			return false;

		if (! (intoTable.length() > 0))
			return false;

		return true;
	}

	/** Returns the database of a SELECT...INTO statement.
	*/
	public String getIntoDatabase()
	{
		return intoServer;
	}

	/** Returns the table of a SELECT...INTO statement.
	*/
	public String getIntoTable()
	{
		return intoTable;
	}

	private boolean isJoinKeyword(Token token)
	{
		return (token.isKeyword("JOIN")
				|| token.isKeyword("INNER")
				|| token.isKeyword("OUTER")
				|| token.isKeyword("LEFT")
				|| token.isKeyword("RIGHT")
				|| token.isKeyword("CROSS")
				|| token.isKeyword("FULL"));
	}

	/**
	 * ")" and ON also end a table list, so grouped joins, subqueries and join conditions stop the
	 * alias scan.
	 */
	private boolean isClauseEnd(Token token)
	{
		return (token.isEmpty()
				|| token.isKeyword("WHERE")
				|| token.isKeyword("LIMIT")
				|| token.type == TokenType.Comment
				|| token.isKeyword("GROUP")
				|| token.isKeyword("ORDER")
				|| token.isKeyword("HAVING")
				|| token.equals("ON")
				|| token.equals(")"));
	}

	private boolean isIdentifierOrString(Token token)
	{
		return (token.type == TokenType.Identifier || token.type == TokenType.Str);
	}

	public void parseOrderBy(SqlTokenizer tokenizer, boolean inSubQuery)
		throws Exception
	{
		// This method assumes the ORDER BY sequence has not been consumed by the tokenizer
		Token token;

		token = tokenizer.current();
		if (token.isEmpty())
			return;

		if (! token.equals("ORDER"))
			throw tokenizer.error(Messages.format("Expected ORDER. Found: {0}", token));
		tokenizer.expect("BY");

		token = tokenizer.next();
		if (token.isEmpty())
			throw tokenizer.error(Messages.format("Expected identifier but found {0} with value {1} instead.", token.type, token.text));

		boolean isWildcard = false;
		for (ColumnDef cd : this.columns)
		{
			if (cd.name != null && cd.name.equals("*"))
			{
				isWildcard = true;
				break;
			}
		}

		while (true)
		{
			OrderItem oi = parseOrderItem(tokenizer);

			// Support specification of index in ORDER BY for numerical columns
			if (oi.column != null && oi.column.type == TokenType.Number && !isWildcard)
			{
				boolean success[] = new boolean[1];
				int n = parseNumber(oi.column, success);

				if (!success[0])
					throw tokenizer.error(Messages.format("Expected a number or ','. Found '{0}' instead.", new Object[] { oi.column.text}));

				if (n > 0 && n <= columns.size())
					oi.name = columns.get(n - 1).name;
				else
					throw tokenizer.error(Messages.format("Index out of range: The index must be between 1 and {0}.", columns.size()));
			}

			sortKeys.add(oi);

			token = tokenizer.current();
			if (token.isEmpty())
				break;


			String text = token.text;
			if (text.equalsIgnoreCase(","))
				tokenizer.next();
			else if ((text.equalsIgnoreCase("GROUP") && !token.quoted) ||
					(text.equalsIgnoreCase("LIMIT") && !token.quoted) ||
					(inSubQuery && text.equalsIgnoreCase(")") && !token.quoted) ||
					token.type == TokenType.Comment)
				break;
			else
				throw tokenizer.error(Messages.format("Expected a column name or ','. Found '{0}' instead.", token));
		} // while
	}

	private OrderItem parseOrderItem(SqlTokenizer tokenizer)
		throws Exception
	{
		Token column = tokenizer.current();
		// ASC is the default when no direction follows.
		SortOrder order = SortOrder.Asc;

		Token token = tokenizer.next();
		if (token.equals("ASC"))
		{
			order = SortOrder.Asc;
			tokenizer.next();
		}
		else if (token.equals("DESC"))
		{
			order = SortOrder.Desc;
			tokenizer.next();
		}

		return new OrderItem(column, order);
	}

	private void parseTop(SqlTokenizer tokenizer)
		throws Exception
	{
		parseRowLimit(tokenizer, "TOP");
	}

	private void parseLimit(SqlTokenizer tokenizer)
		throws Exception
	{
		parseRowLimit(tokenizer, "LIMIT");
	}

	private void parseRowLimit(SqlTokenizer tokenizer, String keyword)
		throws Exception
	{
		Token token;

		token = tokenizer.current();
		if (token.isEmpty())
			return;

		if (! token.equals(keyword))
			throw tokenizer.error(Messages.format("Expected {0}. Found: {1}", new Object[] { keyword, token.text }));

		token = tokenizer.next();
		if (token.type == TokenType.Operator && token.equals("("))
		{
			token = tokenizer.next();
			tokenizer.expect(")");
		}

		boolean successFirst[] = new boolean[1];
		boolean successNext[] = new boolean[1];

		// "LIMIT 10, 5" sets offset 10 and limit 5. "LIMIT 5" sets only the limit and leaves
		// offset unchanged.
		int first = parseNumber(token, successFirst);
		int count = first;
		if (!successFirst[0])
		{
			throw tokenizer.error(Messages.format("Expected a number or ','. Found '{0}' instead.", new Object[] { token.text}));
		}

		int pos = tokenizer.position();

		token = tokenizer.next();
		if (token.equals(","))
		{
			token = tokenizer.next();
			count = parseNumber(token, successNext);
			if (!successNext[0])
			{
				throw tokenizer.error(Messages.format("Expected a number or ','. Found '{0}' instead.", new Object[] { token.text}));
			}

			offset = first;
		}
		else
		{
			// Reset position
			while (tokenizer.position() > pos)
				tokenizer.back();
		}

		limit = count;
	}

	/**
	 * Returns -1 with success false for a non-number token or text that does not fit in an int.
	 */
	private int parseNumber(Token token, boolean success[])
	{
		success[0] = false;
		int result = -1;
		try
		{
			if (token.type == TokenType.Number)
			{
				result = Integer.parseInt(token.text);
				success[0] = true;
			}
		}
		catch (NumberFormatException e)
		{
			// Not a number: success stays false
		}

		return result;
	}

	private void parseHaving(SqlTokenizer tokenizer)
		throws Exception
	{
		// This method assumes the HAVING sequence has not been consumed
		// by the tokenizer
		Token token;

		token = tokenizer.current();
		if (! token.equals("HAVING"))
			throw Messages.exception("QueryException", "Expected HAVING. Found: {0}", new Object[] { token });

		// Parse the criteria used for filtering
		this.havingCriteria = parseCriteria(tokenizer);
		tokenizer.next(); // step past the criteria, as parseWhere does

	}

	private void parseGroupBy(SqlTokenizer tokenizer, boolean inSubQuery)
		throws Exception
	{
		Token token = tokenizer.current();
		if (token.isEmpty())
			return;

		if (! token.equals("GROUP")){
			throw tokenizer.error(Messages.format("Expected GROUP. Found: {0}", token));
		}
		tokenizer.expect("BY");

		do {
			Token column = tokenizer.readColumn();
			this.groupKeys.add(column);

			token = tokenizer.next();
			if (token.isEmpty())
			{
				return;
			}
		} while (token.equals(","));

		// After the last key, only ")" (inside a subquery), LIMIT, HAVING, ORDER or a comment may
		// follow, and only unquoted. The end of input is already accepted above.
		if ((((!inSubQuery || !token.equals(")")) &&
				!token.equals("LIMIT") &&
				!token.equals("HAVING") &&
				!token.equals("ORDER")) ||
				token.quoted) &&
				token.type != TokenType.Comment)
		{
			throw tokenizer.error(Messages.format("Expected a column name or ','. Found '{0}' instead.", token));
		}
	}


}
