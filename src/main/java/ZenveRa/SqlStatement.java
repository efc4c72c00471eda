/*
 * Turns SQL text into statement objects. parseNext reads the leading keyword, hands the remaining
 * tokens to the SelectQuery subclass for that keyword, records a type string, and then resolves
 * the table name against the given schemas and catalog. parse reads one statement with a single
 * parseNext call and rejects input that has no keyword, while parseAll keeps calling parseNext,
 * skipping separators, until the tokenizer is exhausted. Callers read the result through query or
 * getSelectStatement, with originalQuery kept for comparison.
 */
package ZenveRa;

import java.util.ArrayList;

class SqlStatement {
    private String sql;
    /**
     * Starts equal to query; query is public and assignable, but this field has no setter, so it
     * keeps the constructor's value.
     */
    private SelectQuery originalQuery;
    public SelectQuery query;
    /**
     * The keyword category, normalised so that DESC reads DESCRIBE, EXECUTE reads EXEC and a
     * variable select reads SELECT VARIABLE; it stays empty for pass-through and user statements.
     */
    private String type;

    private SqlStatement(final String sql, final SelectQuery query) {
        this.originalQuery = query;
        this.sql = sql;
        this.query = query;
        this.type = "";
    }

    public String getTable() {
        // Returns null for any query that is not table-bound.
        if (this.query instanceof TableBoundQuery) {
            return this.query.tableName; // the table, not the schema
        }
        return null;
    }

    public String getSql() {
        return this.sql;
    }

    public String getType() {
        return this.type;
    }

    public static SqlStatement parse(final String sql, final QueryContext context) throws Exception {
        String[] schemas = null;
        String catalog = null;
        // A null context passes null schemas and catalog on to resolveTableName.
        if (context != null) {
            schemas = context.getSchemas();
            catalog = context.getCatalog();
        }
        return parse(sql, schemas, catalog);
    }

    public static SqlStatement parse(final String sql, final String[] schemas, final String catalog) throws Exception {
        final SqlTokenizer sqlTokenizer = new SqlTokenizer(sql);
        final SqlStatement statement = parseNext(sqlTokenizer, schemas, catalog);
        // Null means no keyword was found, e.g. blank text, and becomes an "Empty statement."
        // error.
        if (statement == null) {
            throw sqlTokenizer.error("Empty statement.");
        }
        return statement;
    }

    private static SqlStatement parseNext(final SqlTokenizer sqlTokenizer, final String[] schemas, final String catalog) throws Exception {
        String type = "";
        sqlTokenizer.skipWhitespace();
        final Token keyword = SqlParserUtil.readKeyword(sqlTokenizer);
        // No keyword yields null rather than an error, so parseAll can skip the piece.
        if (keyword.isEmpty()) {
            return null;
        }
        SelectQuery query;
        if (keyword.equals("SELECT")) {
            SqlParserUtil.skipSelectModifiers(sqlTokenizer);
            final Token next = sqlTokenizer.peek(); // look only: the statement parsers read it
            // A leading @ marks a variable select such as SELECT @x.
            if (next.text.startsWith("@")) {
                query = new SelectVariableStatement(sqlTokenizer);
                type = "SELECT VARIABLE";
            }
            else {
                type = "SELECT";
                // Either name, in any case, gives the same fixed statement: "select
                // last_insert_id()" returns SQL "SELECT SCOPE_IDENTITY()" with type SELECT. This
                // early return skips table-name resolution.
                if (StringUtils.equalsIgnoreCase("SCOPE_IDENTITY", next.text) || StringUtils.equalsIgnoreCase("LAST_INSERT_ID", next.text)) {
                    while (!sqlTokenizer.peek().isEnd()) sqlTokenizer.next(); // the () after the name
                    final SqlStatement sqlStatement = new SqlStatement("SELECT SCOPE_IDENTITY()", new SelectQuery2(new FormulaColumn("SCOPE_IDENTITY")));
                    sqlStatement.type = type;
                    return sqlStatement;
                }
                query = new SelectQuery2(sqlTokenizer);
            }
        }
        else if (keyword.equals("SHOW")) {
            query = new ShowStatement(sqlTokenizer);
            type = "SHOW";
        }
        else if (keyword.equals("DESCRIBE") || keyword.equals("DESC")) {
            query = new DescribeStatement(sqlTokenizer);
            type = "DESCRIBE";
        }
        else if (keyword.equals("SET")) {
            query = new SessionVariableParser(sqlTokenizer);
            type = "SET";
        }
        else if (keyword.equals("DECLARE")) {
            query = new DeclareStatement(sqlTokenizer);
            type = "DECLARE";
        }
        else if (keyword.equals("DELETE")) {
            query = new DeleteStatement(sqlTokenizer);
            type = "DELETE";
        }
        else if (keyword.equals("INSERT")) {
            query = new InsertStatement(sqlTokenizer);
            type = "INSERT";
        }
        else if (keyword.equals("UPDATE")) {
            query = new UpdateStatement(sqlTokenizer);
            type = "UPDATE";
        }
        else if (keyword.equals("UPSERT")) {
            query = new UpsertStatement(sqlTokenizer);
            type = "UPSERT";
        }
        else if (keyword.equals("EXEC") || keyword.equals("EXECUTE")) {
            query = new StoredProcedureCommand(sqlTokenizer);
            type = "EXEC";
        }
        else if (keyword.equals("CALL")) {
            query = new CallStatement(sqlTokenizer);
            type = "CALL";
        }
        else if (keyword.equals("USE")) {
            query = new UseStatement(sqlTokenizer);
            type = "USE";
        }
        else if (keyword.equals("CACHE")) {
            query = new CacheStatement(sqlTokenizer);
            type = "CACHE";
        }
        else if (keyword.equals("METAQUERY")) {
            query = new MetaQueryStatement(sqlTokenizer);
            type = "METAQUERY";
        }
        else if (keyword.equals("MEMORYQUERY")) {
            query = new MemoryQueryStatement(sqlTokenizer);
            type = "MEMORYQUERY";
        }
        else if (keyword.equals("LOADMEMORYQUERY")) {
            query = new LoadMemoryQueryStatement(sqlTokenizer);
            type = "LOADMEMORYQUERY";
        }
        else if (SqlParserUtil.isPassThrough(keyword)) {
            // A pass-through keyword becomes a no-op holding the keyword text; the rest of the
            // statement is consumed and the type stays empty.
            query = new NoOpFunction(keyword.text);
            while (!sqlTokenizer.peek().isEnd()) sqlTokenizer.next();
        }
        else {
            SelectQuery selectQuery = null;
            try {
                // Any other keyword is tried as a user statement; its exception is swallowed and
                // replaced by an "Unrecognized keyword" error naming the keyword.
                selectQuery = new UserStatement(sqlTokenizer);
            }
            catch (Exception ex) {}
            if (selectQuery == null) {
                throw sqlTokenizer.error(Messages.format("Unrecognized keyword: '{0}'.", new Object[] { keyword.text }));
            }
            query = selectQuery;
        }
        // Index 1 of the pair replaces the table name, and index 0 becomes the schema only for a
        // table-bound query whose schema is still null, so a schema the parser already set is
        // kept.
        final String[] resolved = SqlParserUtil.resolveTableName(query.tableName, schemas, catalog);
        query.tableName = resolved[1];
        if (query instanceof TableBoundQuery && ((TableBoundQuery)query).getSchema() == null) {
            ((TableBoundQuery)query).setSchema(resolved[0]);
        }
        final SqlStatement parsed = new SqlStatement(sqlTokenizer.getSql(), query);
        parsed.type = type;
        return parsed;
    }

    public static SqlStatement[] parseAll(final String sql, final String[] schemas, final String catalog) throws Exception {
        final SqlTokenizer sqlTokenizer = new SqlTokenizer(sql);
        final ArrayList list = new ArrayList();
        // Each pass parses one statement and skips its separator; null results, where no keyword
        // was found, are dropped.
        while (!sqlTokenizer.atEnd()) {
            final SqlStatement statement = parseNext(sqlTokenizer, schemas, catalog);
            sqlTokenizer.skipSeparator();
            if (statement == null) {
                continue;
            }
            list.add(statement);
        }
        // Throws only when the whole text held no statement.
        if (list.size() == 0) {
            throw sqlTokenizer.error(Messages.format("Empty statement."));
        }
        return (SqlStatement[])list.toArray(new SqlStatement[0]);
    }

    /**
     * The statement a QueryHandler reads the columns and criteria of.
     */
    public SelectQuery getSelectStatement() {
        return this.query;
    }

    /**
     * The statement as first parsed, before query was replaced.
     */
    public SelectQuery getAlternateStatement() {
        return this.originalQuery;
    }
}
