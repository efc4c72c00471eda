package ZenveRa;

/**
 * This class extends {@link SelectQuery} by adding functionality for
 * parsing the MySql-specific "SHOW" syntax. Its database name is the schema of
 * its table (db.table), which SqlStatement fills.
 */

class ShowStatement extends TableBoundQuery {
    /**
     * Indicates the type of SHOW statement.
     */
    public static final int     BINARY_LOGS          = 0;
    public static final int     BINLOG_EVENTS         = 1;
    public static final int     CHARACTER_SET        = 2;
    public static final int     COLLATION            = 3;
    public static final int     COLUMNS              = 4;
    public static final int       DATABASE             = 5;
    public static final int       FUNCTION_CREATE     = 6;
    public static final int       PROCEDURE_CREATE    = 7;
    public static final int       TABLE_CREATE         = 8;
    public static final int       VIEW_CREATE          = 9;
    public static final int     DATABASES            = 10;
    public static final int     ENGINE               = 11;
    public static final int     ENGINES              = 12;
    public static final int     ERRORS               = 13;
    public static final int       FUNCTION_CODE       = 14;
    public static final int       FUNCTION_STATUS     = 15;
    public static final int     GRANTS               = 16;
    public static final int     INDEXES              = 17;
    public static final int     INNODB_STATUS        = 18;
    public static final int     LOGS                 = 19;
    public static final int     MASTER_STATUS        = 20;
    public static final int     MUTEX_STATUS         = 21;
    public static final int     OPEN_TABLES          = 22;
    public static final int     PRIVILEGES           = 23;
    public static final int       PROCEDURE_CODE      = 24;
    public static final int       PROCEDURE_STATUS    = 25;
    public static final int     PROCESSLIST          = 26;
    public static final int     PROFILE              = 27;
    public static final int     PROFILES             = 28;
    public static final int     SLAVE_HOSTS          = 29;
    public static final int     SLAVE_STATUS         = 30;
    public static final int     STATUS               = 31;
    public static final int     TABLE_STATUS         = 32;
    public static final int     TABLES               = 33;
    public static final int     TRIGGERS             = 34;
    public static final int     VARIABLES            = 35;
    public static final int     WARNINGS             = 36;
    /**
     * No constructor branch assigns this value, and kind has no setter, so getKind never returns
     * it.
     */
    public static final int     UNUSED_SHOW_KIND        = 37;

    /**
     * The type of show statement indicated.
     */
    private int    kind = -1;

    /**
     * The engine scope (e.g., GLOBAL, SESSION, etc.)
     */
    private String scope;

    /**
     * The name of the database if one was indicated.
     */
    private String database;

    /**
     * The name of the function (if showing a function).
     */
    private String functionName;

    /**
     * The name of the procedure (if showing a procedure).
     */
    private String procedureName;

    /**
     * The name of the view (if showing a view).
     */
     private String viewName;

    /**
     * The name of the engine (if showing engine information).
     */
    private String engineName;

    /**
     * The name of the user (if showing grants information).
     */
    private String grantUser;

    /**
     * The list of keywords used by MySql for engine scope.
     */
    private static String[] SCOPES = { "FULL", "GLOBAL", "SESSION", "STORAGE",
                               "BDB" }; 

    /**
     * Creates a {@link ShowStatement} object by parsing from the
     * tokenizer provided.
     * 
     * <pre>
     *       SHOW [scope] kind
     * 
     * The list of scope keywords is FULL, GLOBAL, SESSION, STORAGE, BDB
     * The list of kind keywords is the following:
     * 
     * BINARY LOGS
     * BINLOG EVENTS
     * CHARACTER SET [like_clause]
     * COLLATION [like_clause]
     * COLUMNS | FIELDS {FROM | IN} table_name [FROM db_name] [like_clause]
     * CREATE DATABASE|SCHEMA db_name
     * CREATE FUNCTION name
     * CREATE PROCEDURE name
     * CREATE TABLE tbl_name
     * CREATE VIEW name
     * DATABASES | SCHEMAS [like_clause]
     * ENGINE engine_name
     * ENGINES
     * ERRORS
     * FUNCTION CODE function_name
     * FUNCTION STATUS [like_clause]
     * GRANTS [FOR user]
     * INDEX | INDEXES | KEYS {FROM | IN} table_name [FROM db_name] [like_clause]
     * INNODB STATUS
     * LOGS
     * MASTER STATUS
     * MUTEX STATUS
     * OPEN TABLES [FROM db_name] [like_clause]
     * PRIVILEGES
     * PROCESSLIST
     * PROCEDURE CODE proc_name
     * PROCEDURE STATUS [like_clause]
     * PROFILE
     * PROFILES
     * SLAVE HOSTS
     * SLAVE STATUS
     * STATUS [like_clause]
     * TABLE STATUS [FROM db_name] [like_clause]
     * TABLES [FROM db_name] [like_clause]
     * TRIGGERS [{FROM | IN} table_name] [like_clause]
     * VARIABLES [like_clause]
     * WARNINGS [like_clause]
     * </pre>
     * 
     * @throws Exception
     *             A syntax error occurred in the statement.
     */
    public ShowStatement( SqlTokenizer toker ) throws Exception {
        // This first keyword may be a scope or may already name the kind.
        String word = SqlParserUtil.nextKeyword( toker );

        // The loop does not stop at a match. Consecutive scopes are consumed only in array order,
        // and the last one wins. "FULL GLOBAL TABLES" leaves scope GLOBAL, but "GLOBAL FULL
        // TABLES" stops at FULL, which then matches no kind.
        for (int i = 0; i < SCOPES.length; i++) {
            if (word.equalsIgnoreCase( SCOPES[i] )) {
                word = SqlParserUtil.nextKeyword( toker );
                // The scope is stored in the upper-case spelling from SCOPES, not as typed.
                this.scope = SCOPES[i];
            }
        }

        // In the two-word forms, an unexpected second word leaves kind at -1 without reading
        // further.
        if (word.equalsIgnoreCase( "BINARY" )) {
            word = SqlParserUtil.nextKeyword( toker );
            if (word.equalsIgnoreCase( "LOGS" )) {
                this.kind = BINARY_LOGS;
            }
        } else if (word.equalsIgnoreCase( "BINLOG" )) {
                word = SqlParserUtil.nextKeyword( toker );
                if (word.equalsIgnoreCase( "EVENTS" )) {
                    this.kind = BINLOG_EVENTS;
                }
        } else if (word.equalsIgnoreCase( "CHARACTER" )) {
            word = SqlParserUtil.nextKeyword( toker );
            if (word.equalsIgnoreCase( "SET" )) {
                this.kind = CHARACTER_SET;
                parseCondition( toker, false );
            }
        } else if (word.equalsIgnoreCase( "COLLATION" )) {
            this.kind = COLLATION;
            parseCondition( toker, false );
        } else if (word.equalsIgnoreCase( "COLUMNS" )
                || word.equalsIgnoreCase( "FIELDS" )) {
            // COLUMNS and FIELDS share one kind, and their FROM or IN table is required.
            this.kind = COLUMNS;
            parseFromTable( toker, true );
            parseCondition( toker, false );
        } else if (word.equalsIgnoreCase( "CREATE" )) {
            word = SqlParserUtil.nextKeyword( toker );
            if (word.equalsIgnoreCase( "DATABASE" )
                    || word.equalsIgnoreCase( "SCHEMA" )) {
                this.kind = DATABASE;
                // DATABASE and SCHEMA behave the same. The name goes into database, the same field
                // that a FROM db_name clause fills.
                this.database = toker.readName();
            } else if (word.equalsIgnoreCase( "FUNCTION" )) {
                this.kind = FUNCTION_CREATE;
                this.functionName = toker.readName();
            } else if (word.equalsIgnoreCase( "PROCEDURE" )) {
                this.kind = PROCEDURE_CREATE;
                this.procedureName = toker.readName();
            } else if (word.equalsIgnoreCase( "TABLE" )) {
                this.kind = TABLE_CREATE;
                // Unlike the other CREATE forms, a table name may carry a database prefix, which
                // is split off into database.
                setTableReference( toker.readName() );
            } else if (word.equalsIgnoreCase( "VIEW" )) {
                this.kind = VIEW_CREATE;
                this.viewName = toker.readName();
            }
        } else if (word.equalsIgnoreCase( "DATABASES" )
                || word.equalsIgnoreCase( "SCHEMAS" )) {
            this.kind = DATABASES;
            parseCondition( toker, false );
        } else if (word.equalsIgnoreCase( "ENGINE" )) {
            // kind is set only if an identifier follows; otherwise it stays -1.
            this.engineName = SqlParserUtil.readIdentifier( toker, true );
            if (engineName != null) {
                this.kind = ENGINE;
            }
        } else if (word.equalsIgnoreCase( "ENGINES" )) {
            this.kind = ENGINES;
        } else if (word.equalsIgnoreCase( "ERRORS" )) {
            this.kind = ERRORS;
        } else if (word.equalsIgnoreCase( "FUNCTION" )) {
            word = SqlParserUtil.nextKeyword( toker );
            if (word.equalsIgnoreCase( "CODE" )) {
                this.kind = FUNCTION_CODE;
                this.functionName = toker.readName();
            } else if (word.equalsIgnoreCase( "STATUS" )) {
                this.kind = FUNCTION_STATUS;
                parseCondition( toker, false );
            }
        } else if (word.equalsIgnoreCase( "GRANTS" )) {
            this.kind = GRANTS;
            // grantUser stays null when no FOR clause follows.
            this.grantUser = parseKeywordValue( toker, "FOR" );
        } else if (word.equalsIgnoreCase( "INDEX" )
                || word.equalsIgnoreCase( "KEYS" )
                || word.equalsIgnoreCase( "INDEXES" )) {
            // INDEX, INDEXES and KEYS share one kind.
            this.kind = INDEXES;
            parseFromTable( toker, true );
            // This runs after the table, so an optional FROM db_name is read here; the database
            // that parseFromTable read stays when no FROM is found.
            parseFromDatabase( toker, false );
            parseCondition( toker, false );
        } else if (word.equalsIgnoreCase( "INNODB" )) {
            word = SqlParserUtil.nextKeyword( toker );
            if (word.equalsIgnoreCase( "STATUS" )) {
                this.kind = INNODB_STATUS;
            }
        } else if (word.equalsIgnoreCase( "LOGS" )) {
            this.kind = LOGS;
        } else if (word.equalsIgnoreCase( "MASTER" )) {
            word = SqlParserUtil.nextKeyword( toker );
            if (word.equalsIgnoreCase( "STATUS" )) {
                this.kind = MASTER_STATUS;
            }
        } else if (word.equalsIgnoreCase( "MUTEX" )) {
            word = SqlParserUtil.nextKeyword( toker );
            if (word.equalsIgnoreCase( "STATUS" )) {
                this.kind = MUTEX_STATUS;
            }
        } else if (word.equalsIgnoreCase( "OPEN" )) {
            word = SqlParserUtil.nextKeyword( toker );
            if (word.equalsIgnoreCase( "TABLES" )) {
                this.kind = OPEN_TABLES;
                parseFromDatabase( toker, false );
                parseCondition( toker, false );
            }
        } else if (word.equalsIgnoreCase( "PRIVILEGES" )) {
            this.kind = PRIVILEGES;
        } else if (word.equalsIgnoreCase( "PROCEDURE" )) {
            word = SqlParserUtil.nextKeyword( toker );
            if (word.equalsIgnoreCase( "CODE" )) {
                this.kind = PROCEDURE_CODE;
                this.procedureName = toker.readName();
            } else if (word.equalsIgnoreCase( "STATUS" )) {
                this.kind = PROCEDURE_STATUS;
                parseCondition( toker, false );
            }
        } else if (word.equalsIgnoreCase( "PROCESSLIST" )) {
            this.kind = PROCESSLIST;
        } else if (word.equalsIgnoreCase( "PROFILE" )) {
            this.kind = PROFILE;
        } else if (word.equalsIgnoreCase( "PROFILES" )) {
            this.kind = PROFILES;
        } else if (word.equalsIgnoreCase( "SLAVE" )) {
            word = SqlParserUtil.nextKeyword( toker );
            if (word.equalsIgnoreCase( "HOSTS" )) {
                this.kind = SLAVE_HOSTS;
            } else if (word.equalsIgnoreCase( "STATUS" )) {
                this.kind = SLAVE_STATUS;
            }
        } else if (word.equalsIgnoreCase( "STATUS" )) {
            this.kind = STATUS;
            parseCondition( toker, false );
        } else if (word.equalsIgnoreCase( "TABLE" )) {
            word = SqlParserUtil.nextKeyword( toker );
            if (word.equalsIgnoreCase( "STATUS" )) {
                this.kind = TABLE_STATUS;
                parseFromDatabase( toker, false );
                parseCondition( toker, false );
            }
        } else if (word.equalsIgnoreCase( "TABLES" )) {
            this.kind = TABLES;
            parseFromDatabase( toker, false );
            parseCondition( toker, false );
        } else if (word.equalsIgnoreCase( "TRIGGERS" )) {
            this.kind = TRIGGERS;
            parseFromTable( toker, false );
            parseCondition( toker, false );
        } else if (word.equalsIgnoreCase( "VARIABLES" )) {
            this.kind = VARIABLES;
            parseCondition( toker, false );
        } else if (word.equalsIgnoreCase( "WARNINGS" )) {
            this.kind = WARNINGS;
            parseCondition( toker, false );
        }

        // -1 here means no form matched, including a known first word followed by an unknown
        // second word.
        if (this.kind == -1) {
            throw ErrorUtil.create( "sqlSyntaxException", "Syntax error." );
        }
    }

    /**
     * Returns the type of information being requested by the SHOW statement.
     * 
     * @return An integer with a value of STATUS, COLUMNS, TABLES, DATABASES,
     *         INDEXES, TABLE_STATUS, PROCESSLIST, GRANTS, VARIABLES,
     *         WARNINGS, CHARACTER_SET, COLLATION, ENGINES, ENGINE, INNODB_STATUS, etc.
     */
    public int getKind() {
        return this.kind;
    }

    /**
     * Returns the scope indicated in the SQL statement. If no scope was
     * declared, then the method returns null.
     * 
     * @return The scope declared in the statement or null.
     */
    public String getScope() {
        return this.scope;
    }

    /**
     * Returns the name of the database indicated by the statement. Otherwise,
     * a null is returned.
     * 
     * @return Returns the name of the database if instructed by the statement.
     */
    public String getSchema() {
        return this.database;
    }

    /**
     * Sets the name of the database to the given String. If a name was or was
     * not indicated by the parsed SQL statement.
     * 
     * @param name
     *            Indicates the new database name.
     */
    public void setSchema( String name ) {
        this.database = name;
    }

    public boolean isTableScoped() {
        // Only these five kinds count as table-scoped. TRIGGERS and OPEN_TABLES also take a FROM
        // clause, but they return false.
        switch (this.kind) {
        case COLUMNS:
        case DATABASE:
        case INDEXES:
        case TABLE_STATUS:
        case TABLES:
            return true;
        }
        return false;
    }

    /**
     * Given a table reference of the form "db.table", sets the database to
     * "db" and the table name to "table". Since the database name does not
     * support multiple words separated by periods, this string will parse out
     * the two items accurately.
     * 
     * @param tname
     *            The table name with or without the database.
     */
    private void setTableReference( String tname ) {
        String[] pieces = SqlParserUtil.splitName( tname );

        // Any piece count other than two keeps the whole text, unsplit, as the table name.
        if (pieces.length == 2) {
            this.database = pieces[0];
            this.tableName = pieces[1];
        } else {
            this.tableName = tname;
        }
    }

    /**
     * This method checks the tokenizer for a conditional parameter used by
     * MySql.
     * 
     * <pre>
     * There are two forms of condition
     * * [LIKE 'pattern']
     * * [WHERE criteria]
     * </pre>
     * 
     * @param toker
     *            The tokenizer to be parsed.
     * @param required
     *            Set to true to throw a syntax error if the condition is not
     *            found.
     * @throws Exception
     *             A syntax error was encountered.
     */
    private void parseCondition( SqlTokenizer toker, boolean required )
            throws Exception {
        // This only peeks. No token is consumed unless it is LIKE or WHERE, so the next parse step
        // still sees it.
        if (!toker.atEnd()) {
            Token next = toker.peek();
            String word = (next == null) ? "" : next.text;

            // Try for a LIKE condition first.
            if (word.equalsIgnoreCase( "LIKE" )) {
                // No field is given, so compare against an empty identifier
                toker.next();
                // The token after LIKE becomes the pattern whatever its type.
                this.criteria = new Comparison( new Token( "",
                        TokenType.Identifier ), "like", toker.next() );
                return;
            }

            // No LIKE, so check for a WHERE clause
            if (word.equalsIgnoreCase( "WHERE" )) {
                parseWhere( toker, true );
                return;
            }
        }

        // Every caller here passes false, so a missing condition is accepted without error.
        if (required) {
            throw ErrorUtil
                    .create( "parseConditionException", "LIKE or WHERE clause is missing." );
        }
    }

    /**
     * Checks for a "FROM" or "IN" keyword that indicates a table. The following
     * markers in the string denote a table.
     * 
     * <pre>
     * FROM table_name
     * IN table_name
     * </pre>
     * 
     * @param toker
     *            The tokenizer to be parsed.
     * @param required
     *            Set to true to throw a syntax error if the table is not found.
     * @throws Exception
     *             A syntax error was encountered.
     */
    private void parseFromTable( SqlTokenizer toker, boolean required )
            throws Exception {
        // FROM is tried before IN. tableName becomes null when neither appears, replacing any
        // earlier value.
        String table = parseFirstKeyword( toker, new String[] { "FROM", "IN" } );
        this.tableName = table;
        if (required) {
            if (table == null) {
                throw ErrorUtil
                        .create( "parseTable", "FROM clause is missing." );
            }
        }
                
        if (toker.peek().equals( "FROM" )) {
            database = parseFirstKeyword( toker, new String[] { "FROM" } );
        }
    }

    /**
     * Checks for a "FROM" keyword that indicates a database. The following
     * markers in the string denote a database.
     * 
     * <pre>
     * FROM db_name
     * </pre>
     * 
     * @param toker
     *            The tokenizer to be parsed.
     * @param required
     *            Set to true to throw a syntax error if the database is not
     *            found.
     * @throws Exception
     *             A syntax error was encountered.
     */
    private void parseFromDatabase( SqlTokenizer toker, boolean required )
            throws Exception {
        String db = parseKeywordValue( toker, "FROM" );
        // A missing FROM keeps any database set earlier.
        if (db != null) {
            this.database = db;
        }
        if (required) {
            if (db == null) {
                throw ErrorUtil.create( "parseDatabase", "FROM clause is missing." );
            }
        }
    }

    /**
     * Retrieves the word that follows the given keyword if the next token
     * matches the keyword. Otherwise, a null is returned.
     * 
     * @param toker
     *            The tokenizer to be parsed.
     * @param option
     *            The keyword to search for.
     * @return The single word value after the key, if the key matched.
     * @throws Exception
     *             An error occurred parsing the option.
     */
    private String parseKeywordValue( SqlTokenizer toker, String option )
            throws Exception {
        // At end of input nothing is consumed and null is returned.
        if (!toker.atEnd()) {
            Token next = toker.peek();
            // A null token becomes an empty word, which never matches a keyword.
            String word = (next == null) ? "" : next.text;
            // The match is case-insensitive. On a match two tokens are consumed, and the second is
            // returned as it is, even if it is another keyword.
            if (word.equalsIgnoreCase( option )) {
                toker.next();

                // the word after the keyword is the value
                return toker.next().text;
            }
        }
        return null;
    }

    /**
     * Retrieves the first matched pattern in the given option list from the
     * symbol list. This method is used when a pattern can match one of several
     * different symbols.
     * 
     * @param toker
     *            The tokenizer to be parsed.
     * @param options
     *            An array of symbols to be searched
     * @return Value of the option if matched, null otherwise
     * @see #parseKeywordValue(SqlTokenizer, String)
     */
    private String parseFirstKeyword( SqlTokenizer toker, String[] options )
            throws Exception {
        // Array order sets priority. The first match consumes its tokens, so later options are not
        // tried.
        for (int i = 0; i < options.length; i++) {
            String value = parseKeywordValue( toker, options[i] );
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
