/*
 * Turns SQL text into a typed command object and keeps the text, statement type and any parse
 * error together. The parse methods first check for a leading '<' and wrap such input as XML.
 * Other input is tokenized, and the first keyword picks the statement class, whose constructor
 * consumes the rest of the statement. For SELECT, UPDATE, DELETE, and CACHE wrapping a SELECT,
 * normalizeNames then strips dotted qualifiers from table, alias and substitution names and checks
 * column qualifiers against the known tables. The static suppressRewrite flag is shared by all
 * callers; it is set before each parseStatement call and cleared after it.
 */
package ZenveRa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class SqlTextBuilder
	{
		// When set, parsed statements keep their table and column names as written.
		private static boolean suppressRewrite = false;

		/**
		 * Statement text; render overwrites it with freshly generated SQL whenever a command is
		 * present.
		 */
		private String text;
		/**
		 * Parsed command, or null when the statement was empty or parsing threw.
		 */
		private SelectQuery command;
		private StatementType type = StatementType.UNPARSED;
		/**
		 * Exception caught during parsing; the parse methods record failures here instead of
		 * throwing them.
		 */
		private Exception error = null;
		/**
		 * Public reference that the constructor sets to the same object as command.
		 */
		public SelectQuery commandRef;

		public String getText()
		{
			return text;
		}

		public StatementType getType()
		{
			return type;
		}

		/**
		 * UNKNOWN only arises for an unrecognized first keyword, and that builder also carries an
		 * error, so such a statement counts as executable while getError is non-null.
		 */
		public Boolean isExecutable()
		{
			return type == StatementType.CALL || type == StatementType.EXEC || type == StatementType.UNKNOWN;
		}

		public Exception getError()
		{
			return error;
		}

		/**
		 * The isInstance guard makes the unchecked cast succeed only for a matching type; a null
		 * or differently typed object gives null, so each asXxx accessor below returns null unless
		 * the command has that type.
		 */
		public static <T> T castOrNull(Object obj, Class<T> cls)
		{
			return cls.isInstance(obj) ? (T)obj : null;
		}

		public CreateStatement asCreate()
		{
			return castOrNull(command, CreateStatement.class);
		}

		/**
		 * COMMIT statements are parsed into UserStatement, so this accessor returns that type.
		 */
		public UserStatement asCommit()
		{
			return castOrNull(command, UserStatement.class);
		}

		public DropStatement asDrop()
		{
			return castOrNull(command, DropStatement.class);
		}

		public SelectQuery2 asSelect()
		{
			return castOrNull(command, SelectQuery2.class);
		}

		public DeleteStatement asDelete()
		{
			return castOrNull(command, DeleteStatement.class);
		}

		public InsertStatement asInsert()
		{
			return castOrNull(command, InsertStatement.class);
		}

		public UpsertStatement asUpsert()
		{
			return castOrNull(command, UpsertStatement.class);
		}

		public UpdateStatement asUpdate()
		{
			return castOrNull(command, UpdateStatement.class);
		}

		public CacheStatement asCache()
		{
			return castOrNull(command, CacheStatement.class);
		}

		public CheckCacheStatement asCheckCache()
		{
			return castOrNull(command, CheckCacheStatement.class);
		}

		public ReplicateStatement asReplicate()
		{
			return castOrNull(command, ReplicateStatement.class);
		}

		public GetDeletedStatement asGetDeleted()
		{
			return castOrNull(command, GetDeletedStatement.class);
		}

		public ResetStatement asReset()
		{
			return castOrNull(command, ResetStatement.class);
		}

		public StoredProcedureCommand asExec()
		{
			return castOrNull(command, StoredProcedureCommand.class);
		}

		public CallStatement asCall()
		{
			return castOrNull(command, CallStatement.class);
		}

		public MetaQueryStatement asMetaQuery()
		{
			return castOrNull(command, MetaQueryStatement.class);
		}

		public MemoryQueryStatement asMemoryQuery()
		{
			return castOrNull(command, MemoryQueryStatement.class);
		}

		public LoadMemoryQueryStatement asLoadMemoryQuery()
		{
			return castOrNull(command, LoadMemoryQueryStatement.class);
		}

		public XmlStatement asXml()
		{
			return castOrNull(command, XmlStatement.class);
		}

		protected SqlTextBuilder(String text, SelectQuery command, StatementType type)
		{
			this.command = command;
			this.text = text;
			commandRef = command;

			this.type = type;
		}

		public static boolean isSelect(String sql)
		{
			sql = sql.trim().toLowerCase();
			return sql.startsWith("select");
		}

		/**
		 * Round trip: the command is rendered to SQL and parsed again, so the result holds a new
		 * command that has been through keyword dispatch and name normalization.
		 */
		public static SqlTextBuilder fromCommand(SelectQuery command)
		{
			return parseStatement(new SqlTokenizer(command.toSql()));
		}

		public static SqlTextBuilder fromCommand(SelectQuery command, SqlDialect dialect)
		{
			return parseStatement(new SqlTokenizer(command.toSql(dialect)));
		}

		/**
		 * The XML check runs before the flag is set, so skipRewrite has no effect on XML input;
		 * parseStatement catches Exception itself, so the reset to false after it runs on those
		 * paths.
		 */
		public static SqlTextBuilder parse(String sql, boolean skipRewrite)
		{
			SqlTextBuilder simpleSql = null;
			SqlTokenizer tokenizer;

			SqlTextBuilder xml = parseXml(sql);
			if (xml != null)
				return xml;

			suppressRewrite = skipRewrite;

			tokenizer = new SqlTokenizer(sql);

			simpleSql = parseStatement(tokenizer);

			suppressRewrite = false;

			return simpleSql;
		}

		/**
		 * Parses with name normalization enabled.
		 */
		public static SqlTextBuilder parseSingle(String sql)
		{
			return parse(sql, false);
		}

		/**
		 * Same flag handling as parse but without the XML check, so parseAll can reuse one
		 * tokenizer positioned partway through the text.
		 */
		private static SqlTextBuilder parseFlagged(SqlTokenizer tokenizer, boolean skipRewrite)
		{
			suppressRewrite = skipRewrite;
			SqlTextBuilder simpleSql = parseStatement(tokenizer);
			suppressRewrite = false;
			return simpleSql;
		}

		/**
		 * Each path that ends in an Exception still returns a builder. An empty first token gives
		 * type UNPARSED with an "Empty statement." error. An unknown keyword gives UNKNOWN with an
		 * error. A failure in a statement constructor or in normalizeNames keeps the type already
		 * chosen, leaves command null and sets error.
		 */
		private static SqlTextBuilder parseStatement(SqlTokenizer tokenizer)
		{
		  SelectQuery command = null;
		  Token word;
		  SqlTextBuilder simpleSql = null;
		  StatementType type = StatementType.UNPARSED;

		  try
		  {
		  	tokenizer.skipWhitespace();

		  	word = tokenizer.next();

		  	if (word.isEmpty())
		  	{
		  		simpleSql = new SqlTextBuilder(tokenizer.getSql(), null, type);
		  		simpleSql.error = tokenizer.error(Messages.format("Empty statement."));
		  		return simpleSql;
		  	}

				if (word.equals("SELECT"))
				{
					type = StatementType.SELECT;
					command = new SelectQuery2(tokenizer);
				}
				else if (word.equals("DELETE"))
				{
					type = StatementType.DELETE;
					command = new DeleteStatement(tokenizer);
				}
				else if (word.equals("INSERT"))
				{
					type = StatementType.INSERT;
					command = new InsertStatement(tokenizer);
				}
				else if (word.equals("UPSERT"))
				{
					type = StatementType.UPSERT;
					command = new UpsertStatement(tokenizer);
				}
				else if (word.equals("UPDATE"))
				{
					type = StatementType.UPDATE;
					command = new UpdateStatement(tokenizer);
				}
				else if (word.equals("CACHE"))
				{
					type = StatementType.CACHE;
					command = new CacheStatement(tokenizer);
				}
				else if (word.equals("CHECKCACHE"))
				{
					type = StatementType.CHECKCACHE;
					command = new CheckCacheStatement(tokenizer);
				}
				else if (word.equals("REPLICATE"))
				{
					type = StatementType.REPLICATE;
					command = new ReplicateStatement(tokenizer);
				}
				else if (word.equals("GETDELETED"))
				{
					type = StatementType.GETDELETED;
					command = new GetDeletedStatement(tokenizer);
				}
				else if (word.equals("METAQUERY"))
				{
					type = StatementType.METAQUERY;
					command = new MetaQueryStatement(tokenizer);
				}
				else if (word.equals("MEMORYQUERY"))
				{
					type = StatementType.MEMORYQUERY;
					command = new MemoryQueryStatement(tokenizer);
				}
				else if (word.equals("LOADMEMORYQUERY"))
				{
					type = StatementType.LOADMEMORYQUERY;
					command = new LoadMemoryQueryStatement(tokenizer);
				}
				else if (word.equals("RESET"))
				{
					type = StatementType.RESET;
					command = new ResetStatement(tokenizer);
				}
				else if (word.equals("EXEC") || word.equals("EXECUTE"))
				{
					type = StatementType.EXEC;
					command = new StoredProcedureCommand(tokenizer);
				}
				else if (word.equals("CALL"))
				{
					type = StatementType.CALL;
					command = new CallStatement(tokenizer);
				}
				else if (word.equals("CREATE"))
				{
					type = StatementType.CREATE;
					command = new CreateStatement(tokenizer);
				}
				else if (word.equals("DROP"))
				{
					type = StatementType.DROP;
					command = new DropStatement(tokenizer);
				}
				else if (word.equals("COMMIT"))
				{
					type = StatementType.COMMIT;
					command = new UserStatement(tokenizer);
				}
				else
				{
					type = StatementType.UNKNOWN;
					throw tokenizer.error(Messages.format("Unrecognized keyword: {0}", new Object[]{word.text}));
				}

				// Only SELECT, UPDATE, DELETE and a CACHE whose inner query is a SELECT are
				// normalized; INSERT, UPSERT and the other kinds keep their names as written.
				if (!suppressRewrite && (command instanceof SelectQuery2 || command instanceof UpdateStatement || command instanceof DeleteStatement))
				{
					normalizeNames(command);
				}
				else if (!suppressRewrite && command instanceof CacheStatement && ((CacheStatement) command).query instanceof SelectQuery2)
				{
					normalizeNames(((CacheStatement) command).query);
				}
			}
			catch (Exception e)
			{
				simpleSql = new SqlTextBuilder(tokenizer.getSql(), null, type);
				simpleSql.error = e;
				return simpleSql;
			}

			simpleSql = new SqlTextBuilder(tokenizer.getSql(), command, type);

			return simpleSql;
		}

		/**
		 * Builds the list of lowercase table names that qualifiers may use. It holds the main
		 * table plus names derived from aliases; join tables are not added directly. Joins,
		 * columns, group keys, sort keys and criteria are then resolved against that list, which
		 * throws on an unknown qualifier. Last, the alias and substitution maps are rebuilt with
		 * stripped names.
		 */
		public static void normalizeNames(SelectQuery command) throws Exception
		{
			ArrayList<String> tablenames;
			String name;
			String alias;
			String value;
			Token word;
			Enumeration<String> keys;

			// A quoted table name keeps its dots, for example "db.orders" in quotes; unquoted
			// db.orders becomes orders.
			if (command.tableToken == null || !command.tableToken.quoted)
				command.tableName = stripQualifier(command.tableName);

			tablenames = new ArrayList<String>();
			tablenames.add(command.tableName.toLowerCase());

			for (Enumeration<String> en = command.aliases.keys(); en.hasMoreElements(); )
			{
				alias = en.nextElement();

				name = command.aliases.get(alias);

				// An alias mapped to a non-empty name contributes every substitution key whose
				// value equals that alias; otherwise the alias itself is added, stripped unless
				// its token was quoted.
				if (name != null && name.length() > 0)
				{
					keys = command.substitutions.keys();

					while (keys.hasMoreElements())
					{
						name = keys.nextElement();

						value = command.substitutions.get(name);

						if (value != null && value.equals(alias))
							tablenames.add(name.toLowerCase());
					}
				}
				else
				{
					word = command.tokens.get(alias);

					if (word != null && word.quoted)
						tablenames.add(alias.toLowerCase());
					else
						tablenames.add(stripQualifier(alias).toLowerCase());
				}
			}

			if (command.joins != null)
			{
				for (JoinClause join : command.joins)
				{
					if (join.tableToken == null || !join.tableToken.quoted)
						join.table = stripQualifier(join.table);

					if (join.condition != null)
						normalizeExpression(join.condition, command, tablenames);
				}
			}

			for (ColumnDef col : command.columns)
				normalizeNode(col, command, tablenames);

			if (command.groupKeys != null)
			{
				for (Token literal : command.groupKeys)
					literal.text = resolveName(literal, command, tablenames);
			}

			if (command.sortKeys != null)
			{
				for (OrderItem key : command.sortKeys)
				{
					if (key.column != null)
					{
						// Numeric sort keys such as ORDER BY 2 are positions rather than names, so
						// they skip resolveName and its table check.
						if (key.column.type == TokenType.Number)
						{
							key.name = stripQualifier(key.name);
							continue;
						}

						key.name = resolveName(key.column, command, tablenames);
					}
				}
			}

			if (command.criteria != null)
				normalizeExpression(command.criteria, command, tablenames);

			Hashtable<String, String> newAliases, newSubstitutions;

			Token literal;

			// Keys that collapse to the same stripped name overwrite one another, and which
			// survives depends on Hashtable iteration order.
			newAliases = new Hashtable<String, String>();

			for (Enumeration<String> en = command.aliases.keys(); en.hasMoreElements(); )
			{
				name = en.nextElement();
				alias = name;
				literal = command.tokens.get(name);

				if (literal == null || !literal.quoted)
					alias = stripQualifier(name);

				newAliases.put(alias, command.aliases.get(name));
			}

			command.aliases = newAliases;


			newSubstitutions = new Hashtable<String, String>();

			for (Enumeration<String> en = command.substitutions.keys(); en.hasMoreElements(); )
			{
				alias = en.nextElement();
				name = command.substitutions.get(alias);

				value = name;
				// The quoted check for substitutions looks up the token by the substitution's
				// value, not by its key.
				literal = command.tokens.get(name);

				if (literal == null || !literal.quoted)
					value = stripQualifier(name);

				newSubstitutions.put(alias, value);
			}

			command.substitutions = newSubstitutions;
		}

		/**
		 * Anything that is not a CompoundCondition is cast to Comparison. The right-hand value
		 * is resolved only when it is an identifier, so string literals containing dots stay
		 * untouched.
		 */
		public static void normalizeExpression(CriteriaNode node, SelectQuery command, List<String> tablenames) throws Exception
		{
			// Compound nodes recurse into both sides; each leaf's chained extra condition is
			// normalized the same way.
			CompoundCondition comp;

			if (node instanceof CompoundCondition)
			{
				comp = (CompoundCondition)node;
				normalizeExpression(comp.left, command, tablenames);
				normalizeExpression(comp.right, command, tablenames);
			}
			else
			{
				Comparison criteria;

				criteria = (Comparison)node;

				// An unknown qualifier throws here, and the exception reaches parseStatement,
				// which stores it as the builder's error.
				criteria.column.text = resolveName(criteria.column, command, tablenames);

				if (criteria.value.type == TokenType.Identifier)
					criteria.value.text = resolveName(criteria.value, command, tablenames);

				if (criteria.extra != null)
					normalizeExpression(criteria.extra, command, tablenames);
			}
		}

		/**
		 * Formula columns recurse into their component columns, so only leaf columns are rewritten
		 * and the formula node itself is left as is.
		 */
		private static void normalizeNode(ColumnDef node, SelectQuery command, List<String> tablenames) throws Exception
		{
			if (node instanceof FormulaColumn)
			{
				for (ColumnDef col : ((FormulaColumn)node).getColumns())
					normalizeNode(col, command, tablenames);
			}
			else
			{
				normalizeColumn(node, command, tablenames);
			}
		}

		/**
		 * Keeps the text after the last dot: "db.dbo.orders" gives "orders", "orders" is returned
		 * unchanged and "a." gives an empty string.
		 */
		public static String stripQualifier(String name)
		{
			int pos;

			pos = name.lastIndexOf('.');

			if (pos != -1)
				return name.substring(pos + 1);

			return name;
		}

		/**
		 * Quoted tokens are returned untouched. The segment before the last dot is the table
		 * qualifier and must be in tablenames, compared in lowercase; an empty qualifier, as in
		 * ".col", skips the check. The qualifier is kept only when the query has joins and
		 * findTableAlias matches it. For example, "o.total" gives "o.total" with a matching join
		 * and "total" without joins. Any deeper prefix, such as "db" in "db.o.total", is always
		 * dropped.
		 */
		private static String resolveName(Token node, SelectQuery command, List<String> tablenames) throws Exception
		{
			if (node.quoted)
				return node.text;

			String[] parts;
			String name;

			name = "";
			parts = node.text.split("\\.");

			// split removes trailing empty strings, so text made only of dots yields an empty
			// array and is returned unchanged by the else branch.
			if (parts.length > 0)
			{
				if (parts.length > 1)
				{
					String tablename;

					tablename = parts[parts.length - 2];

					if (tablename != null && tablename.length() > 0)
					{
						if (!tablenames.contains(tablename.toLowerCase()))
							throw Messages.exception("Parser", "No such table [{0}].", new Object[]{tablename});
					}

					if (command.joins.size() > 0)
					{
						String alias;

						alias = findTableAlias(parts[parts.length - 2], command);

						if (alias != null)
							name = parts[parts.length - 2] + ".";
					}
				}

				name += parts[parts.length - 1];
			}
			else
			{
				name = node.text;
			}

			return name;
		}

		/**
		 * Works like resolveName but writes into the column. When joins exist, the qualifier is
		 * kept even if findTableAlias returns null, and column.table receives that alias, which
		 * may be null.
		 */
		private static void normalizeColumn(ColumnDef column, SelectQuery command, List<String> tablenames) throws Exception
		{
			if (column.nameToken.quoted)
				return;

			String[] parts;


			parts = column.name.split("\\.");
			// The name is cleared first and rebuilt from the split parts.
			column.name = "";

			if (parts.length > 0)
			{
				if (parts.length > 1)
				{
					String tablename;

					tablename = parts[parts.length - 2];

					if (tablename != null && tablename.length() > 0)
					{
						if (!tablenames.contains(tablename.toLowerCase()))
							throw Messages.exception("Parser", "No such table [{0}].", new Object[]{tablename});
					}

					if (command.joins.size() > 0)
					{
						String alias;

						alias = findTableAlias(parts[parts.length - 2], command);
						column.name = parts[parts.length - 2] + ".";
						column.table = alias;
					}
				}

				column.name += parts[parts.length - 1];
			}
		}

		/**
		 * Matches the main table or any join table case-insensitively and returns the name as
		 * given. Failing that, it looks for a case-insensitive substitution key and returns the
		 * last dotted segment of its value. For example, table "O" with substitution o mapped to
		 * "sales.orders" gives "orders". It returns null when nothing matches.
		 */
		private static String findTableAlias(String table, SelectQuery command)
		{
			String alias = null;

			if (table.toLowerCase().equals(command.tableName.toLowerCase()))
			{
				alias = table;
			}
			else
			{
				for (JoinClause join : command.joins)
					if (table.toLowerCase().equals(join.table.toLowerCase()))
						alias = table;
			}

			if (alias == null)
			{
				String entry;

				for (Enumeration<String> en = command.substitutions.keys(); en.hasMoreElements(); )
				{
					entry = en.nextElement();

					if (table.equalsIgnoreCase(entry))
					{
						alias = command.substitutions.get(entry);

						String[] parts;

						parts = alias.split("\\.");

						if (parts.length > 0)
							alias = parts[parts.length - 1];

						break;
					}
				}
			}

			return alias;
		}

		/**
		 * Character.isSpaceChar skips only Unicode space separators, not tab or newline, so
		 * "\n<root/>" is not detected as XML and goes on to the tokenizer. A detected XML
		 * statement gets no keyword dispatch or normalization.
		 */
		private static SqlTextBuilder parseXml(String sql)
		{
			int i;

			i = 0;

			while (i < sql.length() && Character.isSpaceChar(sql.charAt(i)))
				i++;

			if (i < sql.length() && sql.charAt(i) == '<')
			{
				XmlStatement xml;

				xml = new XmlStatement(sql);
				return new SqlTextBuilder(sql, xml, StatementType.XML);
			}
			else
			{
				return null;
			}
		}

		/**
		 * XML input becomes a single entry. Otherwise statements are parsed from one tokenizer
		 * until its end. The first statement carrying an error is included as the last element and
		 * stops the loop. Unlike parse, text with no statements at all throws instead of returning
		 * an error builder.
		 */
		public static SqlTextBuilder[] parseAll(String sql, boolean skipRewrite) throws Exception
		{
			SqlTextBuilder sqlCommand;
			ArrayList<SqlTextBuilder> list;

			list = new ArrayList<SqlTextBuilder>();

			sqlCommand = parseXml(sql);

			if (sqlCommand == null)
			{
				SqlTokenizer tokenizer;
				Token word;

				tokenizer = new SqlTokenizer(sql);

				while (!tokenizer.atEnd())
				{
					sqlCommand = parseFlagged(tokenizer, skipRewrite);

					if (sqlCommand == null)
						continue;

					list.add(sqlCommand);

					if (sqlCommand.getError() != null)
						break;

					// When the next token is empty, skipSeparator advances the tokenizer before
					// the next statement is read.
					word = tokenizer.peek();
					if (word.isEmpty())
						tokenizer.skipSeparator();
				}

				if (list.size() == 0)
					throw tokenizer.error(Messages.format("Empty statement."));
			}
			else
			{
				list.add(sqlCommand);
			}

			return list.toArray(new SqlTextBuilder[0]);
		}

		/**
		 * The copy gets the same text and type and a copy of the command, but not the error.
		 */
		public SqlTextBuilder copy()
		{
			return new SqlTextBuilder(text, command.copy(), type);
		}

		public String getSql()
		{
			return render(SqlDialect.DEFAULT);
		}

		/**
		 * Rendering stores its output in text, so getText afterwards reflects the last dialect
		 * used. For a dialect that requires a rewrite, mergeWith is called on a SELECT with a
		 * subquery before rendering. Without a command, the stored text is returned unchanged.
		 */
		public String render(SqlDialect dialect)
		{
			if (command != null)
			{
				if (dialect.requiresRewrite() && command instanceof SelectQuery2 && ((SelectQuery2)command).subquery != null)
					((SelectQuery2)command).mergeWith();

				text = command.toSql(dialect);
			}

			return text;
		}

		public static String renderAll(SqlTextBuilder[] sqlcommands)
		{
			return renderAll(sqlcommands, SqlDialect.DEFAULT);
		}

		/**
		 * Statements are joined with "; " and no trailing separator: two commands give "A; B", and
		 * an empty array gives "".
		 */
		public static String renderAll(SqlTextBuilder[] sqlcommands, SqlDialect dialect)
		{
			StringBuilder query;
			boolean first;

			query = new StringBuilder();
			first = true;

			for (SqlTextBuilder sqlcommand : sqlcommands)
			{
				if (!first)
					query.append("; ");

				query.append(sqlcommand.render(dialect));
				first = false;
			}

			return query.toString();
		}

		/**
		 * UNPARSED is the type of an empty statement, XML comes only from parseXml and UNKNOWN
		 * from an unrecognized keyword.
		 */
		public enum StatementType
		{
			UNPARSED,
			SELECT,
			DELETE,
			INSERT,
			UPSERT,
			UPDATE,
			CACHE,
			CHECKCACHE,
			REPLICATE,
			GETDELETED,
			METAQUERY,
			MEMORYQUERY,
			LOADMEMORYQUERY,
			RESET,
			EXEC,
			CALL,
			CREATE,
			DROP,
			COMMIT,
			XML,
			UNKNOWN;

			/**
			 * Returns a separate array on each call, so callers may modify it without affecting
			 * others.
			 */
			public static final StatementType[] cloneValues()
			{
				return values().clone();
			}

			/**
			 * Enum.valueOf is case-sensitive and throws IllegalArgumentException for an unknown
			 * name: "SELECT" works, "select" throws.
			 */
			public static StatementType fromName(String name)
			{
				return Enum.valueOf(StatementType.class, name);
			}
		}
	
		/**
		 * The alias a column gets from its name when none is written: the part after the last dot
		 * (t.col gives col).
		 */
		public static String sanitize(String name)
		{
			// Whitespace is trimmed before stripping, so " t.col " gives "col".
			return stripQualifier(name.trim());
		}
	}
