/*
 * Answers JDBC metadata calls for a DriverConnection by reading its provider: table and column
 * DataRows from getTables and getColumns, the session's catalog, the getQbXmlVersion string, and
 * the stored procedure names and inputs from Procedures. Each row-returning method builds a list
 * of Object arrays in the order of a comma-separated header and hands both to ShowRunner.table.
 * Name patterns go through SelectRunner.like with a backslash escape, and every table sits under
 * the session's one catalog and the fixed SCHEMA. The many yes/no and limit methods return
 * constants that never consult the provider.
 */
package ZenveRa;

import java.sql.*;
import java.util.ArrayList;
import java.util.List;

/**
 * The driver's DatabaseMetaData: its names and versions, and the tables, columns, keys and stored
 * procedures of the schema under the session's catalog and the one schema. Name arguments are
 * patterns (% any text, _ one character, \ escapes); null matches all. Methods with no job here
 * throw SQLFeatureNotSupportedException.
 */
class DriverMetaData implements DatabaseMetaData {
    /**
     * Fixed identification returned by getDriverName and getDriverVersion; getDriverMajorVersion
     * and getDriverMinorVersion return their own constant ints.
     */
    static final String DRIVER_NAME = "Example JDBC Driver for QuickBooks 2015";
    static final String DRIVER_VERSION = "15.0.5998.0";
    /** The one schema the tables stand in. */
    static final String SCHEMA = "QuickBooks";
    /** The schema's datatypes and their precisions. */
    private static final Object[][] TYPES = {{"bool", 1}, {"date", 10}, {"datetime", 23}, {"decimal", 38}, {"int", 10}, {"varchar", 2000}};
    /**
     * Every answer reads through this connection's provider, so catalog, URL, user and schema
     * contents follow that provider's current state.
     */
    private final DriverConnection connection;

    DriverMetaData(DriverConnection connection) {
        this.connection = connection;
    }

    /**
     * Builds the exception without throwing it; callers write 'throw unsupported()' so the
     * compiler sees those methods end.
     */
    private static SQLFeatureNotSupportedException unsupported() {
        return new SQLFeatureNotSupportedException("This operation is not supported by the driver.");
    }

    public String getDatabaseProductName() throws SQLException { return "QuickBooks"; }
    public String getDriverName() throws SQLException { return DRIVER_NAME; }
    public String getDriverVersion() throws SQLException { return DRIVER_VERSION; }
    public int getDriverMajorVersion() { return 15; }
    public int getDriverMinorVersion() { return 0; }
    /**
     * Names are quoted with double quotes, and a backslash escapes % and _ in the patterns that
     * matches passes to like.
     */
    public String getIdentifierQuoteString() throws SQLException { return "\""; }
    public String getSearchStringEscape() throws SQLException { return "\\"; }
    public String getCatalogSeparator() throws SQLException { return "."; }
    public String getCatalogTerm() throws SQLException { return "catalog"; }
    public String getSchemaTerm() throws SQLException { return "schema"; }
    public String getProcedureTerm() throws SQLException { return "procedure"; }
    /**
     * The URL reported is the provider's connectionString field and the user name its 'User'
     * property, both as the provider holds them.
     */
    public String getURL() throws SQLException { return connection.provider.connectionString; }
    public String getUserName() throws SQLException { return connection.provider.getProperty("User"); }
    public Connection getConnection() throws SQLException { return connection; }
    /**
     * A single row holding the session's catalog, the same value inSchema compares catalog
     * arguments against.
     */
    public ResultSet getCatalogs() throws SQLException { return ShowRunner.table("TABLE_CAT", java.util.Collections.singletonList(new Object[] {connection.provider.session.catalog})); }
    /**
     * With null catalog and null pattern inSchema is true, so the lone schema row always appears.
     */
    public ResultSet getSchemas() throws SQLException { return getSchemas(null, null); }
    public String getDatabaseProductVersion() throws SQLException { return connection.provider.getQbXmlVersion(); }
    /**
     * Both parse the same version string through version(), so a string with no digits gives 0 for
     * each.
     */
    public int getDatabaseMajorVersion() throws SQLException { return version(0); }
    public int getDatabaseMinorVersion() throws SQLException { return version(1); }

    /**
     * A part of the qbXML version (13.0: 13, 0).
     */
    private int version(int part) {
        // Every character but digits and dots is removed before splitting on dots: 'v13.0' becomes
        // '13.0', giving 13 for part 0 and 0 for part 1; '12' gives 12, then 0 for part 1 because
        // it is past the end; an empty string splits to one empty piece and gives 0.
        String[] parts = connection.provider.getQbXmlVersion().replaceAll("[^0-9.]", "").split("\\.");
        return part < parts.length && !parts[part].isEmpty() ? Integer.parseInt(parts[part]) : 0;
    }

    /**
     * A null pattern matches everything without calling like, which keeps JDBC's rule that a null
     * pattern argument means any name.
     */
    private static boolean matches(String value, String pattern) {
        return pattern == null || SelectRunner.like(value, pattern, "\\");
    }

    /**
     * Whether the catalog (null: any) and the schema pattern take in the session's catalog and the
     * one schema.
     */
    private boolean inSchema(String catalog, String schemaPattern) {
        // The catalog is compared whole, ignoring case, not as a pattern, so an empty catalog
        // matches only when the session's catalog is empty too; the schema pattern is matched
        // against SCHEMA, so null or '%' passes.
        return (catalog == null || catalog.equalsIgnoreCase(connection.provider.session.catalog)) && matches(SCHEMA, schemaPattern);
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // Either one row or none, since there is only the one schema.
        if (inSchema(catalog, schemaPattern)) {
            rows.add(new Object[] {SCHEMA, connection.provider.session.catalog});
        }
        return ShowRunner.table("TABLE_SCHEM,TABLE_CATALOG", rows);
    }

    /**
     * The schema's tables that the patterns take in, by name.
     */
    private List<DataRow> tables(String catalog, String schemaPattern, String tablePattern) throws SQLException {
        List<DataRow> tables = new ArrayList<>();
        for (DataRow table : connection.provider.getTables()) {
            // inSchema does not depend on the table, so when it fails every table is skipped and
            // the list comes back empty.
            if (inSchema(catalog, schemaPattern) && matches(table.getValue("tablename"), tablePattern)) {
                tables.add(table);
            }
        }
        // Sorted by name ignoring case, the order getTables and getColumns then keep.
        tables.sort((x, y) -> x.getValue("tablename").compareToIgnoreCase(y.getValue("tablename")));
        return tables;
    }

    /**
     * The tables (TABLE) and the lists that cannot be changed (VIEW) that the patterns and types
     * take in.
     */
    public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (DataRow table : tables(catalog, schemaPattern, tablePattern)) {
            // ShowRunner.isView decides from the provider and the table row whether a table is
            // reported as VIEW; all others are TABLE.
            String type = ShowRunner.isView(connection.provider, table) ? "VIEW" : "TABLE";
            // A null types array takes every table; otherwise the type must equal one of the
            // entries ignoring case, so an empty array yields no rows.
            if (types == null || java.util.Arrays.stream(types).anyMatch(type::equalsIgnoreCase)) {
                rows.add(new Object[] {connection.provider.session.catalog, SCHEMA, table.getValue("tablename"), type, null, null, null, null, null, null});
            }
        }
        // List.sort is stable, so ordering by TABLE_TYPE puts every TABLE row before every VIEW
        // row while keeping each group in the name order from tables(), the type-then-name order
        // JDBC expects.
        rows.sort((x, y) -> x[3].toString().compareTo(y[3].toString()));
        return ShowRunner.table("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SELF_REFERENCING_COL_NAME,REF_GENERATION", rows);
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (DataRow table : tables(catalog, schemaPattern, tablePattern)) {
            // Columns come in the provider's order and ORDINAL_POSITION is i + 1 over all of them,
            // so a column keeps its position even when columnPattern skips the ones before it.
            List<DataRow> columns = connection.provider.getColumns(table.getValue("tablename"));
            for (int i = 0; i < columns.size(); i++) {
                DataRow column = columns.get(i);
                if (!matches(column.getValue("columnname"), columnPattern)) {
                    continue;
                }
                String type = column.getValue("datatype");
                // The loop keeps the precision of the last TYPES entry whose name equals the
                // datatype exactly: 'varchar' gives 2000 and 'decimal' 38, while a datatype absent
                // from TYPES, or written in other case, leaves COLUMN_SIZE at 0.
                int size = 0;
                for (Object[] t : TYPES) {
                    size = t[0].equals(type) ? (Integer) t[1] : size;
                }
                // A key column is reported as columnNoNulls with IS_NULLABLE 'NO'; every other
                // column as nullable with 'YES'.
                boolean key = ShowRunner.isKey(table, column);
                // Values follow the 24 header names in order: DECIMAL_DIGITS is 2 only for
                // decimal, NUM_PREC_RADIX is always 10, CHAR_OCTET_LENGTH repeats the size only
                // for varchar, and IS_AUTOINCREMENT and IS_GENERATEDCOLUMN are both 'NO'.
                rows.add(new Object[] {connection.provider.session.catalog, SCHEMA, table.getValue("tablename"), column.getValue("columnname"), QbQuery.sqlType(type), type,
                    size, null, type.equals("decimal") ? 2 : null, 10, key ? columnNoNulls : columnNullable, null, null, null, null, type.equals("varchar") ? size : null,
                    i + 1, key ? "NO" : "YES", null, null, null, null, "NO", "NO"});
            }
        }
        return ShowRunner.table("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE#,TYPE_NAME,COLUMN_SIZE#,BUFFER_LENGTH#,DECIMAL_DIGITS#,NUM_PREC_RADIX#,NULLABLE#,REMARKS,"
            + "COLUMN_DEF,SQL_DATA_TYPE#,SQL_DATETIME_SUB#,CHAR_OCTET_LENGTH#,ORDINAL_POSITION#,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE#,"
            + "IS_AUTOINCREMENT,IS_GENERATEDCOLUMN", rows);
    }

    /**
     * The key of a table named exactly (ignoring case): its ListID or TxnID column.
     */
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // The table argument is an exact name looked up by provider.getTable, not a pattern, and
        // the schema is compared whole ignoring case; an unknown table or a different schema or
        // catalog gives an empty result.
        DataRow row = connection.provider.getTable(table);
        if (row != null && (schema == null || schema.equalsIgnoreCase(SCHEMA)) && inSchema(catalog, null)) {
            // Columns are fetched with the name as passed in, while TABLE_NAME reports the
            // provider's own spelling from the row's tablename.
            for (DataRow column : connection.provider.getColumns(table)) {
                if (ShowRunner.isKey(row, column)) {
                    // Every key column found gets KEY_SEQ 1 and the PK_NAME 'PRIMARY'.
                    rows.add(new Object[] {connection.provider.session.catalog, SCHEMA, row.getValue("tablename"), column.getValue("columnname"), 1, "PRIMARY"});
                }
            }
        }
        return ShowRunner.table("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ#,PK_NAME", rows);
    }

    /**
     * The stored procedures that EXEC and CALL run.
     */
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedurePattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // Names come from Procedures.getNames in its order, unsorted; each is reported as
        // procedureReturnsResult with SPECIFIC_NAME equal to its name.
        for (String name : Procedures.getNames()) {
            if (inSchema(catalog, schemaPattern) && matches(name, procedurePattern)) {
                rows.add(new Object[] {connection.provider.session.catalog, SCHEMA, name, null, null, null, null, procedureReturnsResult, name});
            }
        }
        return ShowRunner.table("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,reserved1,reserved2,reserved3,REMARKS,PROCEDURE_TYPE#,SPECIFIC_NAME", rows);
    }

    /**
     * The parameters of the stored procedures, from their descriptors: text inputs with their
     * descriptions and defaults; a required one takes no null.
     */
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedurePattern, String columnPattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (String name : Procedures.getNames()) {
            if (!inSchema(catalog, schemaPattern) || !matches(name, procedurePattern)) {
                continue;
            }
            // Each input array is read by position: [0] becomes COLUMN_NAME, [1] REMARKS, [2]
            // COLUMN_DEF with an empty string reported as null, and [3] decides nullability
            // through parseBoolean, so anything but 'true' in any case counts as optional.
            List<String[]> inputs = Procedures.getInputs(name);
            // ORDINAL_POSITION counts every input, matched or not, so positions do not shift under
            // columnPattern.
            for (int i = 0; i < inputs.size(); i++) {
                String[] input = inputs.get(i);
                boolean required = Boolean.parseBoolean(input[3]);
                if (matches(input[0], columnPattern)) {
                    // Every parameter is reported as an IN parameter of type VARCHAR with no
                    // precision, length or scale, in 20 values that follow the header order.
                    rows.add(new Object[] {connection.provider.session.catalog, SCHEMA, name, input[0], procedureColumnIn, Types.VARCHAR, "varchar", null, null, null,
                        10, required ? procedureNoNulls : procedureNullable, input[1], input[2].isEmpty() ? null : input[2], null, null, null, i + 1,
                        required ? "NO" : "YES", name});
                }
            }
        }
        return ShowRunner.table("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE#,DATA_TYPE#,TYPE_NAME,PRECISION#,LENGTH#,SCALE#,RADIX#,NULLABLE#,"
            + "REMARKS,COLUMN_DEF,SQL_DATA_TYPE#,SQL_DATETIME_SUB#,CHAR_OCTET_LENGTH#,ORDINAL_POSITION#,IS_NULLABLE,SPECIFIC_NAME", rows);
    }

    /**
     * Two fixed rows, the only TABLE_TYPE values getTables produces.
     */
    public ResultSet getTableTypes() throws SQLException { return ShowRunner.table("TABLE_TYPE", java.util.Arrays.asList(new Object[] {"TABLE"}, new Object[] {"VIEW"})); }

    public ResultSet getTypeInfo() throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (Object[] t : TYPES) {
            // 'date' and 'datetime' both start with 'date', so they and varchar get a single quote
            // as literal prefix and suffix; bool, decimal and int get none.
            boolean text = t[0].equals("varchar") || t[0].toString().startsWith("date");
            // Eighteen values in header order: decimal alone is marked fixed precision and scale,
            // with a maximum scale of 38, and every type is nullable, searchable, not case
            // sensitive, not unsigned and not auto-increment.
            rows.add(new Object[] {t[0], QbQuery.sqlType((String) t[0]), t[1], text ? "'" : null, text ? "'" : null, null, typeNullable, false, typeSearchable,
                false, t[0].equals("decimal"), false, t[0], 0, t[0].equals("decimal") ? 38 : 0, null, null, 10});
        }
        // JDBC orders type info by DATA_TYPE; the stable sort keeps TYPES order among entries that
        // map to the same code.
        rows.sort((a, b) -> Integer.compare((Integer) a[1], (Integer) b[1]));
        return ShowRunner.table("TYPE_NAME,DATA_TYPE#,PRECISION#,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE#,CASE_SENSITIVE?,SEARCHABLE#,"
            + "UNSIGNED_ATTRIBUTE?,FIXED_PREC_SCALE?,AUTO_INCREMENT?,LOCAL_TYPE_NAME,MINIMUM_SCALE#,MAXIMUM_SCALE#,SQL_DATA_TYPE#,SQL_DATETIME_SUB#,NUM_PREC_RADIX#", rows);
    }

    /**
     * From here the capability and limit methods return constants that read neither the provider
     * nor the connection, so their answers change only when edited here.
     */
    public boolean allProceduresAreCallable() throws SQLException { return true; }
    public boolean allTablesAreSelectable() throws SQLException { return true; }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
    public boolean deletesAreDetected(int type) throws SQLException { return false; }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
    public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
    public boolean insertsAreDetected(int type) throws SQLException { return false; }
    public boolean isCatalogAtStart() throws SQLException { return true; }
    public boolean isReadOnly() throws SQLException { return false; }
    public boolean locatorsUpdateCopy() throws SQLException { return false; }
    public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
    public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
    public boolean nullsAreSortedAtStart() throws SQLException { return false; }
    public boolean nullsAreSortedHigh() throws SQLException { return false; }
    /**
     * Nulls are declared to sort low, below every other value.
     */
    public boolean nullsAreSortedLow() throws SQLException { return true; }
    public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
    public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
    public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
    public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
    public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
    public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
    /**
     * Identifiers, quoted or not, are declared to be stored in mixed case.
     */
    public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseIdentifiers() throws SQLException { return true; }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }
    public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return false; }
    public boolean supportsANSI92FullSQL() throws SQLException { return false; }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
    /**
     * Batch updates are declared unsupported, like savepoints, generated keys and multiple open
     * results further on.
     */
    public boolean supportsBatchUpdates() throws SQLException { return false; }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
    public boolean supportsColumnAliasing() throws SQLException { return true; }
    public boolean supportsConvert() throws SQLException { return false; }
    public boolean supportsConvert(int fromType, int toType) throws SQLException { return false; }
    public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
    public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return true; }
    public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
    public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
    /**
     * Outer joins, GROUP BY and table aliases are declared supported; subqueries, UNION and
     * positioned updates and deletes are not.
     */
    public boolean supportsFullOuterJoins() throws SQLException { return true; }
    public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
    public boolean supportsGroupBy() throws SQLException { return true; }
    public boolean supportsGroupByBeyondSelect() throws SQLException { return true; }
    public boolean supportsGroupByUnrelated() throws SQLException { return true; }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
    public boolean supportsLikeEscapeClause() throws SQLException { return true; }
    public boolean supportsLimitedOuterJoins() throws SQLException { return true; }
    public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean supportsMultipleOpenResults() throws SQLException { return false; }
    public boolean supportsMultipleResultSets() throws SQLException { return false; }
    public boolean supportsMultipleTransactions() throws SQLException { return false; }
    public boolean supportsNamedParameters() throws SQLException { return false; }
    public boolean supportsNonNullableColumns() throws SQLException { return false; }
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return true; }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return true; }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return true; }
    public boolean supportsOrderByUnrelated() throws SQLException { return true; }
    public boolean supportsOuterJoins() throws SQLException { return true; }
    public boolean supportsPositionedDelete() throws SQLException { return false; }
    public boolean supportsPositionedUpdate() throws SQLException { return false; }
    /**
     * Only forward-only, read-only result sets that close at commit are declared, matching
     * getResultSetHoldability below.
     */
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY; }
    public boolean supportsResultSetHoldability(int holdability) throws SQLException { return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY; }
    public boolean supportsSavepoints() throws SQLException { return false; }
    public boolean supportsSchemasInDataManipulation() throws SQLException { return false; }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
    public boolean supportsSelectForUpdate() throws SQLException { return false; }
    public boolean supportsStatementPooling() throws SQLException { return false; }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
    public boolean supportsStoredProcedures() throws SQLException { return true; }
    public boolean supportsSubqueriesInComparisons() throws SQLException { return false; }
    public boolean supportsSubqueriesInExists() throws SQLException { return false; }
    public boolean supportsSubqueriesInIns() throws SQLException { return false; }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
    public boolean supportsTableCorrelationNames() throws SQLException { return true; }
    /**
     * Transactions are declared unsupported: TRANSACTION_NONE is the only level accepted and is
     * also the default.
     */
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return level == Connection.TRANSACTION_NONE; }
    public boolean supportsTransactions() throws SQLException { return false; }
    public boolean supportsUnion() throws SQLException { return false; }
    public boolean supportsUnionAll() throws SQLException { return false; }
    public boolean updatesAreDetected(int type) throws SQLException { return false; }
    public boolean usesLocalFilePerTable() throws SQLException { return false; }
    public boolean usesLocalFiles() throws SQLException { return false; }
    public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_NONE; }
    /**
     * The driver reports itself as JDBC 4.2, with SQL states in the SQL standard's form.
     */
    public int getJDBCMajorVersion() throws SQLException { return 4; }
    public int getJDBCMinorVersion() throws SQLException { return 2; }
    public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    public int getSQLStateType() throws SQLException { return sqlStateSQL; }
    /**
     * By JDBC's definition a 0 maximum means no limit or an unknown one.
     */
    public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
    public int getMaxCatalogNameLength() throws SQLException { return 0; }
    public int getMaxCharLiteralLength() throws SQLException { return 0; }
    public int getMaxColumnNameLength() throws SQLException { return 0; }
    public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
    public int getMaxColumnsInIndex() throws SQLException { return 0; }
    public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
    public int getMaxColumnsInSelect() throws SQLException { return 0; }
    public int getMaxColumnsInTable() throws SQLException { return 0; }
    public int getMaxConnections() throws SQLException { return 0; }
    public int getMaxCursorNameLength() throws SQLException { return 0; }
    public int getMaxIndexLength() throws SQLException { return 0; }
    public int getMaxProcedureNameLength() throws SQLException { return 0; }
    public int getMaxRowSize() throws SQLException { return 0; }
    public int getMaxSchemaNameLength() throws SQLException { return 0; }
    public int getMaxStatementLength() throws SQLException { return 0; }
    public int getMaxStatements() throws SQLException { return 0; }
    public int getMaxTableNameLength() throws SQLException { return 0; }
    public int getMaxTablesInSelect() throws SQLException { return 0; }
    public int getMaxUserNameLength() throws SQLException { return 0; }
    /**
     * '@', '#' and '$' may appear in unquoted names beyond letters, digits and underscore.
     */
    public String getExtraNameCharacters() throws SQLException { return "@#$"; }
    /**
     * Empty strings declare no scalar functions and no extra keywords.
     */
    public String getNumericFunctions() throws SQLException { return ""; }
    public String getStringFunctions() throws SQLException { return ""; }
    public String getSystemFunctions() throws SQLException { return ""; }
    public String getTimeDateFunctions() throws SQLException { return ""; }
    public String getSQLKeywords() throws SQLException { return ""; }
    public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
    /**
     * Each remaining lookup throws SQLFeatureNotSupportedException through unsupported() instead
     * of returning an empty result set.
     */
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw unsupported(); }
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw unsupported(); }
    public ResultSet getClientInfoProperties() throws SQLException { throw unsupported(); }
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw unsupported(); }
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw unsupported(); }
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { throw unsupported(); }
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw unsupported(); }
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw unsupported(); }
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { throw unsupported(); }
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { throw unsupported(); }
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw unsupported(); }
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw unsupported(); }
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw unsupported(); }
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw unsupported(); }
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw unsupported(); }
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw unsupported(); }
    /**
     * Only this object itself can be unwrapped: isWrapperFor is true for any interface or class it
     * is an instance of, and unwrap casts itself to that type or throws the same unsupported
     * exception.
     */
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw unsupported(); }
}
