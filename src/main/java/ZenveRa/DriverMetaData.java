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
    static final String DRIVER_NAME = "Example JDBC Driver for QuickBooks 2015";
    static final String DRIVER_VERSION = "15.0.5998.0";
    /** The one schema the tables stand in. */
    static final String SCHEMA = "QuickBooks";
    /** The schema's datatypes: name, java.sql.Types, precision. */
    private static final Object[][] TYPES = {
        {"bool", Types.BOOLEAN, 1}, {"date", Types.DATE, 10}, {"datetime", Types.TIMESTAMP, 23},
        {"decimal", Types.DECIMAL, 38}, {"int", Types.INTEGER, 10}, {"varchar", Types.VARCHAR, 2000},
    };
    private final DriverConnection connection;

    DriverMetaData(DriverConnection connection) {
        this.connection = connection;
    }

    private static SQLFeatureNotSupportedException unsupported() {
        return new SQLFeatureNotSupportedException("This operation is not supported by the driver.");
    }

    private List<Object[]> one(Object... values) {
        List<Object[]> rows = new ArrayList<>();
        rows.add(values);
        return rows;
    }

    public String getDatabaseProductName() throws SQLException { return "QuickBooks"; }
    public String getDriverName() throws SQLException { return DRIVER_NAME; }
    public String getDriverVersion() throws SQLException { return DRIVER_VERSION; }
    public int getDriverMajorVersion() { return 15; }
    public int getDriverMinorVersion() { return 0; }
    public String getIdentifierQuoteString() throws SQLException { return "\""; }
    public String getSearchStringEscape() throws SQLException { return "\\"; }
    public String getCatalogSeparator() throws SQLException { return "."; }
    public String getCatalogTerm() throws SQLException { return "catalog"; }
    public String getSchemaTerm() throws SQLException { return "schema"; }
    public String getProcedureTerm() throws SQLException { return "procedure"; }
    public String getURL() throws SQLException { return connection.provider.connectionString; }
    public String getUserName() throws SQLException { return connection.provider.getProperty("User"); }
    public Connection getConnection() throws SQLException { return connection; }
    public ResultSet getCatalogs() throws SQLException { return ShowRunner.table("TABLE_CAT", one(connection.provider.session.catalog)); }
    public ResultSet getSchemas() throws SQLException { return getSchemas(null, null); }
    public String getDatabaseProductVersion() throws SQLException { throw unsupported(); }
    public int getDatabaseMajorVersion() throws SQLException { throw unsupported(); }
    public int getDatabaseMinorVersion() throws SQLException { throw unsupported(); }
    public ResultSet getSchemas(String a, String b) throws SQLException { throw unsupported(); }
    public ResultSet getTables(String a, String b, String c, String[] d) throws SQLException { throw unsupported(); }
    public ResultSet getColumns(String a, String b, String c, String d) throws SQLException { throw unsupported(); }
    public ResultSet getPrimaryKeys(String a, String b, String c) throws SQLException { throw unsupported(); }
    public ResultSet getProcedures(String a, String b, String c) throws SQLException { throw unsupported(); }
    public ResultSet getProcedureColumns(String a, String b, String c, String d) throws SQLException { throw unsupported(); }
    public ResultSet getTableTypes() throws SQLException { return ShowRunner.table("TABLE_TYPE", one("TABLE")); }

    public ResultSet getTypeInfo() throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (Object[] t : TYPES) {
            boolean text = t[0].equals("varchar") || t[0].toString().startsWith("date");
            rows.add(new Object[] {t[0], t[1], t[2], text ? "'" : null, text ? "'" : null, null, typeNullable, false, typeSearchable,
                false, t[0].equals("decimal"), false, t[0], 0, t[0].equals("decimal") ? 38 : 0, null, null, 10});
        }
        rows.sort((a, b) -> Integer.compare((Integer) a[1], (Integer) b[1]));
        return ShowRunner.table("TYPE_NAME,DATA_TYPE#,PRECISION#,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE#,CASE_SENSITIVE?,SEARCHABLE#,"
            + "UNSIGNED_ATTRIBUTE?,FIXED_PREC_SCALE?,AUTO_INCREMENT?,LOCAL_TYPE_NAME,MINIMUM_SCALE#,MAXIMUM_SCALE#,SQL_DATA_TYPE#,SQL_DATETIME_SUB#,NUM_PREC_RADIX#", rows);
    }

    public boolean allProceduresAreCallable() throws SQLException { return true; }
    public boolean allTablesAreSelectable() throws SQLException { return true; }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
    public boolean deletesAreDetected(int a) throws SQLException { return false; }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
    public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
    public boolean insertsAreDetected(int a) throws SQLException { return false; }
    public boolean isCatalogAtStart() throws SQLException { return true; }
    public boolean isReadOnly() throws SQLException { return false; }
    public boolean locatorsUpdateCopy() throws SQLException { return false; }
    public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
    public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
    public boolean nullsAreSortedAtStart() throws SQLException { return false; }
    public boolean nullsAreSortedHigh() throws SQLException { return false; }
    public boolean nullsAreSortedLow() throws SQLException { return true; }
    public boolean othersDeletesAreVisible(int a) throws SQLException { return false; }
    public boolean othersInsertsAreVisible(int a) throws SQLException { return false; }
    public boolean othersUpdatesAreVisible(int a) throws SQLException { return false; }
    public boolean ownDeletesAreVisible(int a) throws SQLException { return false; }
    public boolean ownInsertsAreVisible(int a) throws SQLException { return false; }
    public boolean ownUpdatesAreVisible(int a) throws SQLException { return false; }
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
    public boolean supportsBatchUpdates() throws SQLException { return false; }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
    public boolean supportsColumnAliasing() throws SQLException { return true; }
    public boolean supportsConvert() throws SQLException { return false; }
    public boolean supportsConvert(int a, int b) throws SQLException { return false; }
    public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
    public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return true; }
    public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
    public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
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
    public boolean supportsResultSetConcurrency(int a, int b) throws SQLException { return a == ResultSet.TYPE_FORWARD_ONLY && b == ResultSet.CONCUR_READ_ONLY; }
    public boolean supportsResultSetHoldability(int a) throws SQLException { return a == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    public boolean supportsResultSetType(int a) throws SQLException { return a == ResultSet.TYPE_FORWARD_ONLY; }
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
    public boolean supportsTransactionIsolationLevel(int a) throws SQLException { return a == Connection.TRANSACTION_NONE; }
    public boolean supportsTransactions() throws SQLException { return false; }
    public boolean supportsUnion() throws SQLException { return false; }
    public boolean supportsUnionAll() throws SQLException { return false; }
    public boolean updatesAreDetected(int a) throws SQLException { return false; }
    public boolean usesLocalFilePerTable() throws SQLException { return false; }
    public boolean usesLocalFiles() throws SQLException { return false; }
    public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_NONE; }
    public int getJDBCMajorVersion() throws SQLException { return 4; }
    public int getJDBCMinorVersion() throws SQLException { return 2; }
    public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    public int getSQLStateType() throws SQLException { return sqlStateSQL; }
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
    public String getExtraNameCharacters() throws SQLException { return "@#$"; }
    public String getNumericFunctions() throws SQLException { return ""; }
    public String getStringFunctions() throws SQLException { return ""; }
    public String getSystemFunctions() throws SQLException { return ""; }
    public String getTimeDateFunctions() throws SQLException { return ""; }
    public String getSQLKeywords() throws SQLException { return ""; }
    public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
    public ResultSet getAttributes(String a, String b, String c, String d) throws SQLException { throw unsupported(); }
    public ResultSet getBestRowIdentifier(String a, String b, String c, int d, boolean e) throws SQLException { throw unsupported(); }
    public ResultSet getClientInfoProperties() throws SQLException { throw unsupported(); }
    public ResultSet getColumnPrivileges(String a, String b, String c, String d) throws SQLException { throw unsupported(); }
    public ResultSet getCrossReference(String a, String b, String c, String d, String e, String f) throws SQLException { throw unsupported(); }
    public ResultSet getExportedKeys(String a, String b, String c) throws SQLException { throw unsupported(); }
    public ResultSet getFunctionColumns(String a, String b, String c, String d) throws SQLException { throw unsupported(); }
    public ResultSet getFunctions(String a, String b, String c) throws SQLException { throw unsupported(); }
    public ResultSet getImportedKeys(String a, String b, String c) throws SQLException { throw unsupported(); }
    public ResultSet getIndexInfo(String a, String b, String c, boolean d, boolean e) throws SQLException { throw unsupported(); }
    public ResultSet getPseudoColumns(String a, String b, String c, String d) throws SQLException { throw unsupported(); }
    public ResultSet getSuperTables(String a, String b, String c) throws SQLException { throw unsupported(); }
    public ResultSet getSuperTypes(String a, String b, String c) throws SQLException { throw unsupported(); }
    public ResultSet getTablePrivileges(String a, String b, String c) throws SQLException { throw unsupported(); }
    public ResultSet getUDTs(String a, String b, String c, int[] d) throws SQLException { throw unsupported(); }
    public ResultSet getVersionColumns(String a, String b, String c) throws SQLException { throw unsupported(); }
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
    public <T> T unwrap(Class<T> iface) throws SQLException { if (iface.isInstance(this)) return iface.cast(this); throw unsupported(); }
}
