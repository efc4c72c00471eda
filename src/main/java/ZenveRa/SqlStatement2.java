package ZenveRa;

import java.util.ArrayList;

/**
 * <p>
 * A SQL statment.
 * </p>
 */

public class SqlStatement2 {

	private String keyword;
	private String text;
	private SelectQuery statement;

	/**
	 * Cast the object to a typed class.
	 * 
	 * @param cls
	 *            The typed class to cast to
	 * @return The casted object, or null if it is not an instance of the class.
	 */

	public static <T> T castTo(Object obj, Class<T> cls) {
		// Returns null instead of throwing when obj is null or of another type.
		return cls.isInstance(obj) ? cls.cast(obj) : null;
	}

	private SqlStatement2(String key, String text, SelectQuery selectQuery) {
		this.keyword = key;
		this.text = text;
		this.statement = selectQuery;
	}

	/**
	 * Get the SqlStatement text.
	 * 
	 * @return the SqlStatement text.
	 */

	public String getText() {
		return text;
	}

	/**
	 * Get the parsed statement.
	 * 
	 * @return the parsed statement, or null if the keyword was not recognized
	 *         or the statement was not parsed.
	 */

	public SelectQuery getStatement() {
		return statement;
	}

	/**
	 * Get the parsed SELECT statement, if this is a select query.
	 * 
	 * @return the parsed SELECT statement, if this is a select query.
	 */

	CaseExpression getSelect() {
		return statement instanceof CaseExpression ? (CaseExpression) statement : null;
	}

	/**
	 * Get the parsed SET statement, if this is a set query.
	 * 
	 * @return the parsed SET statement, if this is a set query.
	 */

	SessionVariableParser getSet() {
		return statement instanceof SessionVariableParser ? (SessionVariableParser) statement : null;
	}

	/**
	 * Get the parsed DECLARE statement, if this is a declare query.
	 * 
	 * @return the parsed DECLARE statement, if this is a declare query.
	 */

	DeclareStatement getDeclare() {
		return statement instanceof DeclareStatement ? (DeclareStatement) statement : null;
	}

	/**
	 * Get the command keyword, such as SELECT.
	 * 
	 * @return the command keyword, such as SELECT.
	 */

	public String getKeyword() {
		return keyword;
	}

	/**
	 * Parse all statements in the SQL text.
	 * 
	 * @param sql
	 *            The SQL text to parse.
	 * @return The parsed statements.
	 * @throws Exception
	 *             if there is no statement or the text cannot be parsed.
	 */

	public static SqlStatement2[] parseAll(String sql) throws Exception {
		ArrayList list = new ArrayList();
		SqlTokenizer tokenizer = new SqlTokenizer(sql);

		// Keeps reading until the tokenizer is at its end; a statement with no keyword is dropped
		// rather than added.
		while (!tokenizer.atEnd()) {
			SqlStatement2 parsed = parseStatement(tokenizer);

			if (parsed == null)
				continue;

			list.add(parsed);
		}

		// Only fails when the whole text held no statement.
		if (list.size() == 0)
			throw tokenizer.error(Messages.format("Empty statement."));

		return (SqlStatement2[]) list.toArray(new SqlStatement2[0]);
	}

	/**
	 * Parse the first statement in the SQL text.
	 * 
	 * @param sql
	 *            The SQL text to parse.
	 * @return The parsed statement.
	 * @throws Exception
	 *             if there is no statement or the text cannot be parsed.
	 */

	public static SqlStatement2 parse(String sql) throws Exception {
		SqlTokenizer tokenizer = new SqlTokenizer(sql);
		SqlStatement2 parsed = parseStatement(tokenizer);

		if (parsed == null)
			throw tokenizer.error("Empty statement.");

		return parsed;
	}

	/**
	 * Return a statement that just contains text. The statement is not parsed.
	 * 
	 * @param text
	 *            Text to set.
	 */

	public static SqlStatement2 ofText(String text) throws Exception {
		return new SqlStatement2(null, text, null);
	}

	/**
	 * Utility method to parse a database-schema-table from text.
	 * 
	 * @param name The name to parse. For example, Northwind.dbo.table or dbo.table.
	 * @return the parsed database-schema-table.
	 */

	public static TableName parseTableName(String name) throws Exception {
		// Only the last three dot-separated parts are used, e.g. "Northwind.dbo.table" gives
		// database Northwind, schema dbo, name table; the name part is never unquoted.
		String[] names = StringUtils.split(name, ".");
		TableName ret = new TableName();

		if (names.length >= 3) {
			ret.database = unquote(names[names.length - 3]);
			ret.schema = unquote(names[names.length - 2]);
			ret.name = names[names.length - 1];
		}
		else if (names.length >= 2) {
			ret.database = null;
			ret.schema = unquote(names[names.length - 2]);
			ret.name = names[names.length - 1];
		}
		else if (names.length >= 1) {
			ret.database = null;
			ret.schema = null;
			ret.name = names[names.length - 1];
		}

		return ret;
	}

	private static String unquote(String src) {
		src = src.trim();
		// Opening and closing characters in pairs: "[dbo]" or "`dbo`" become "dbo". Only one layer
		// is removed, and only when both ends match the same pair.
		char[] quotePairs = new char[] { '[', ']', '"', '"', '\'', '\'', '`', '`' };

		for (int i = 0; i < quotePairs.length; i += 2) {
			char open = quotePairs[i];
			char close = quotePairs[i + 1];

			if (src.startsWith(open + "") && src.endsWith(close + "")) {
				return src.substring(1, src.length() - 1);
			}
		}

		return src;
	}

	private static SqlStatement2 parseStatement(SqlTokenizer tokenizer) throws Exception {
		SelectQuery ret = null;
		String key = "";
		// The mark is set before skipping leading input, so the statement text also holds what was
		// skipped.
		tokenizer.markStart();

		tokenizer.skipSeparator();
		Token keywordToken = SqlParserUtil.readKeyword(tokenizer);

		// An empty keyword means nothing is left to parse, and the caller treats that as no
		// statement.
		if (keywordToken.isEmpty())
			return null;

		if (keywordToken.equals("SELECT")) {
			ret = new CaseExpression(tokenizer);
			key = "SELECT";
		}
		else if (keywordToken.equals("SET")) {
			ret = new SessionVariableParser(tokenizer);
			key = "SET";
		}
		else if (keywordToken.equals("DECLARE")) {
			ret = new DeclareStatement(tokenizer);
			key = "DECLARE";
		}
		else if (keywordToken.equals("UPDATE")) {
			ret = new UpdateStatement(tokenizer);
			key = "UPDATE";
		}
		else if (keywordToken.equals("INSERT")) {
			ret = new InsertStatement(tokenizer);
			key = "INSERT";
		}
		else if (keywordToken.equals("DELETE")) {
			ret = new DeleteStatement(tokenizer);
			key = "DELETE";
		}
		else if (keywordToken.equals("EXEC")) {
			ret = new StoredProcedureCommand(tokenizer);
			key = "EXEC";
		}

		// An unrecognized keyword still yields a statement, with an empty keyword and a null
		// parsed statement but the marked text.
		return new SqlStatement2(key, tokenizer.getSql(), ret);
	}

	/**
	 * Get the parsed statement as a StoredProcedureCommand.
	 * 
	 * @return the StoredProcedureCommand, or null if the statement is not one.
	 */

	public StoredProcedureCommand getMacro() {
		// Null unless the parsed statement is a StoredProcedureCommand.
		return castTo(statement, StoredProcedureCommand.class);
	}

}
