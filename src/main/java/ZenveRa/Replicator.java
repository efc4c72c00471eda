/*
 * Copies a source table into a cache table in time-windowed passes and records progress per cache
 * table in a sync status table. The constructor resolves the source and cache table names, picks
 * the time column from a configured candidate list and builds the SELECT column list. replicate()
 * then ensures the status table exists, optionally alters the cache schema, finds a start time,
 * removes deleted rows, and loops over replicateRange or replicateColumns, writing the status row
 * after each pass. Cache statements run through runQuery, while status and count queries go
 * straight to dataConnection, which each helper opens and closes itself. columnList is shared
 * state: it is built once, read by several methods and overwritten per batch by replicateColumns.
 */
package ZenveRa;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Performs the replication operation.
 */
public class Replicator {
    /**
     * Source of the connection, column metadata, connection properties, logging and the final
     * result and row count.
     */
    protected Provider provider;
    protected DataConnection dataConnection;
    /**
     * Holds "*" when none of the configured candidates matches a column. That value turns off
     * windowing, deleted-row handling and the key check in replicate, and makes getMinTimestamp
     * return null.
     */
    protected String timeColumn;
    /**
     * Source table: the inner query's table when the cache statement wraps a query, otherwise the
     * cache statement's own table name.
     */
    protected String tableName;
    protected String cacheTableName;
    /**
     * Name of the aggregate used by getMinTimestamp. It is null when the setting is absent, and
     * replicate then skips that fallback.
     */
    protected String minFunction;
    protected boolean replicateDeleted = false;
    /**
     * Window width passed to addInterval. Zero or less makes computeBatchEnd return null, so
     * replication runs as one unbounded pass.
     */
    protected int replicateInterval = 0;
    /**
     * Comma-separated SELECT list, or "*". replicateColumns replaces it for each batch, so later
     * readers see the last batch's list.
     */
    protected StringBuilder columnList;
    protected SqlTextBuilder query;
    protected boolean alterSchemaFirst = false;
    protected boolean useTimeCheck = false;
    protected boolean useExtendedSettings = false;
    protected boolean skipGetDeleted = false;
    /**
     * Source table names from ReplicationSkipGetDeleted. A name is matched by exact,
     * case-sensitive equality.
     */
    ArrayList<String> skipDeletedTables = new ArrayList<String>();
    /**
     * Filled by replicate from metadata rows flagged isKey, then checked against columnList before
     * any data is copied.
     */
    ArrayList<String> primaryKeys = new ArrayList<String>();

    /**
     * replicateDeleted never searches for deletions earlier than now moved back by this interval.
     */
    static final int LOOKBACK_DAYS = -28;

    Replicator(Provider provider, SqlTextBuilder query)
        throws Exception {
        this.provider = provider;
        this.query = query;
        // The connection gets a back-reference to the provider before any query runs on it.
        this.dataConnection = this.provider.getDataConnection();
        this.dataConnection.provider = this.provider;
        this.tableName = query.asCache().query == null ?
                query.asCache().tableName : query.asCache().query.tableName;
        this.cacheTableName = query.asCache().tableName;

        String []  columns = parseColumnList(
            Settings.current.get("ReplicationTimeCheckColumn"));

        // The first candidate, in list order, that equals a column name wins. For the setting
        // "Modified,Updated" on a table with both columns, Modified is chosen.
        List meta = this.provider.getColumns(this.tableName);
        this.timeColumn = findTimeColumn(meta, columns);
        // findTimeColumn returns "*" for a null list, so this check, placed after it, is what
        // rejects a missing ReplicationTimeCheckColumn setting.
        if (columns == null)
            throw Messages.exception("ReplicationException",
                "Replication is not currently supported for this data source.", new Object[0]);

        if (this.query.asCache().alterSchema) alterSchemaFirst = true;
        if (this.query.asCache().timeCheck) useTimeCheck = true;
        if (this.query.asCache().extendedSettings) useExtendedSettings = true;
        if (this.query.asCache().skipDeleted) skipGetDeleted = true;

        // Deleted-row replication is off unless the ReplicationSupportDeleted setting turns it on.
        this.replicateDeleted =
            Settings.current.getBoolean("ReplicationSupportDeleted", false);

        // The skip list is only read when deleted rows are replicated and the cache statement does
        // not already skip them.
        if(this.replicateDeleted && !skipGetDeleted){
            String skipDeletedTableList_Temp = Settings.current.get("ReplicationSkipGetDeleted");
            if(!StringUtils.isNullOrEmpty(skipDeletedTableList_Temp)){
                for(String toSkipTable : StringUtils.split(skipDeletedTableList_Temp, ","))
                    skipDeletedTables.add(toSkipTable);
            }
        }

        this.minFunction =
                Settings.current.getString("ReplicationMinFunction", null);
        // 180 is the default handed to toInt for the ReplicateInterval property.
        this.replicateInterval =
            StringUtils.toInt(this.provider.getProperty("ReplicateInterval"), 180);

        this.columnList = new StringBuilder();
        int maxNameLength = this.dataConnection.getOptions().getMaxNameLength();
        boolean hasMaxNameLength = this.dataConnection.getOptions().hasMaxNameLength();

        // False only for an explicit length limit of -1. No limit, or any other limit, gives true.
        boolean hasCols = hasMaxNameLength && maxNameLength == -1 ? false : true;

        // With an inner query and nothing omitted, the query's own column choice is used.
        // Otherwise the else branch works from the full table metadata.
        if(query.asCache().query != null && query.asCache().omittedColumns.size() == 0){
            // Select columns from query
            if(hasCols) // If result will return columns.
                query.asCache().query.appendSelectedColumns(this.columnList, SqlDialect.DEFAULT,
                        this.provider.getColumns(tableName), maxNameLength, !hasMaxNameLength);
            else
                query.asCache().query.appendColumns(this.columnList, SqlDialect.DEFAULT);
        }
        else{
            int omitted;
            // "*" is used only when names can't be listed and nothing has to be left out. Once
            // columns are omitted, they must be named explicitly.
            if(!hasCols && query.asCache().omittedColumns.size() == 0){ // If no columns listed
                this.columnList.append("*"); // Append *
            }
            else{
                List tableColumns = this.provider.getColumns(tableName);
                List validCols = new ArrayList();
                // Loop through columns on table.
                for (Iterator i = tableColumns.iterator(); i.hasNext();) {
                    omitted = 0;
                    DataRow ci = (DataRow) i.next();
                    Vector omittedCols = query.asCache().omittedColumns;
                    // Loop through the columns listed in the query.
                    for(int x = 0; x < omittedCols.size(); x++){
                        String omittedName = (String)omittedCols.get(x);
                        // Compare the table column with the listed column.
                        if(ci.getValue("columnname").toLowerCase().equals(omittedName.toLowerCase())){
                            omitted = 1;
                        }
                    }
                    if(omitted == 0) // Keep columns that are not listed.
                        validCols.add(ci.getValue("columnname"));
                }
                // With hasCols, SelectQuery formats each column with the length limit. Otherwise
                // names are quoted by the driver and joined with commas.
                if(hasCols){
                    for(Iterator v = validCols.iterator(); v.hasNext();){
                        SelectQuery.appendColumn(this.columnList,
                            (String)v.next(), maxNameLength, !hasMaxNameLength);
                    }
                }
                else{
                    for(Iterator v = validCols.iterator(); v.hasNext();){
                        String appendName = (String)v.next();
                        // A comma follows each name except the one found at the last position of
                        // validCols.
                        this.columnList.append(dataConnection.getDriver().quoteIdentifier(
                            appendName)).append((validCols.indexOf(appendName) != (validCols.size()-1)) ?
                                "," : "");
                    }
                }
            }
        }
    }

    /**
     * Each call builds a fresh QueryBuilder with its own Session bound to the provider, so
     * statements share no session state. Every caller here passes null parameters.
     */
    private Result runQuery(List<Parameter> params, SqlTextBuilder query)
    throws Exception {
        QueryBuilder builder = new QueryBuilder();
        builder.session = new Session();
        builder.provider = provider;
        builder.session.setProvider(provider);

        builder.setParameters(params);
        builder.mode = 1;
        builder.offset = 0;

        return builder.execute(query);
    }

    public boolean tableExists() {
        return this.dataConnection.tableExists(this.cacheTableName);
    }

    /**
     * COUNT of the time column counts its non-null values in the cache table. Any failure is
     * logged and yields 0, which makes replicateDeleted skip its work.
     */
    public int countCacheRows() throws Exception {
        ResultSet rs = null;
        int rows = 0;
        StringBuffer logMessage = new StringBuffer();
        long startTime = System.currentTimeMillis();
        try
        {
            this.dataConnection.open();
            String cacheQuery = "SELECT COUNT(" + this.timeColumn + ") AS Count FROM [" +
                this.cacheTableName + "]";
            // The bracketed SQL is parsed and translated into the connection's own dialect before
            // it is executed.
            cacheQuery = this.dataConnection.getDriver().getDialect().translate
                    (SqlTextBuilder.parse(cacheQuery, true));
            logMessage.append("Executed cache query: " + cacheQuery);
            rs = this.dataConnection.executeQuery(
                        cacheQuery, 0, null, 3);

            while(rs.next()) {
                if(!rs.wasNull())
                    rows = rs.getInt("Count");
            }
        }
        catch (Exception ex) {
            logMessage.append("Error: " + StringUtils.toMessage(ex));
            this.provider.log(logMessage.toString(), 0);
        }
        finally
        {
            try {
                this.dataConnection.close();
            }
            catch (Exception ex) { }
            if (rs != null) {
                try { rs.close(); }
                catch (Exception ex) {}
            }
        }
        long endTime = System.currentTimeMillis();
        logMessage.append(" Success: ");
        logMessage.append("(").append(endTime - startTime).append(" ms)");
        this.provider.log(logMessage.toString(), 1);
        return rows;
    }

    /**
     * Looks first for the recorded LastModTime in the sync status table, then for the maximum time
     * value already in the cache. It returns null when both fail or find nothing.
     */
    public TimeStamp getLastModTime()
    throws Exception {
        ResultSet rs = null;
        TimeStamp lastMod = null;
        StringBuffer logMessage = new StringBuffer();
        long startTime = System.currentTimeMillis();
        try
        {
            this.dataConnection.open();
            Dialect d = this.dataConnection.getDriver().getDialect();
            // Apostrophes are doubled inside the literal, so a name a'b becomes 'a''b'.
            String cacheQuery = "SELECT LastModTime AS Max FROM CDATA_SYNC_STATUS WHERE TableName='"
                + String.valueOf(this.cacheTableName).replace("'", "''") + "'";
            cacheQuery = d.translate
                    (SqlTextBuilder.parse(cacheQuery,true));
            logMessage.append("Executed cache query: " + cacheQuery);
            // The inner try lets a failed status query fall through to the MAX query on the cache
            // table instead of aborting.
            try {
                rs = this.dataConnection.executeQuery(
                        cacheQuery, 0, null, 3);

                while(rs.next()) {
                    Object o = rs.getObject("Max");
                    if(!rs.wasNull())
                        lastMod = TimeStamp.parse(StringUtils.toStringValue(o));
                }
            }
            catch (Exception ex) {
                logMessage.append("Error: " + StringUtils.toMessage(ex));
                this.provider.log(logMessage.toString(), 0);
            }
            if(lastMod == null) {
                cacheQuery = "SELECT MAX(" + this.timeColumn + ") AS Max FROM [" +
                    this.cacheTableName + "]";
                cacheQuery = d.translate
                    (SqlTextBuilder.parse(cacheQuery, true));
                logMessage.append("Executed cache query: " + cacheQuery);
                // The first result set is closed before the variable is reused for the second
                // query.
                if(rs != null)
                    rs.close();
                rs = this.dataConnection.executeQuery(
                        cacheQuery, 0, null, 3);

                while(rs.next()) {
                    Object o = rs.getObject("Max");
                    if(!rs.wasNull())
                        lastMod = TimeStamp.parse(StringUtils.toStringValue(o));
                }
            }
        }
        catch (Exception ex) {
            logMessage.append("Error: " + StringUtils.toMessage(ex));
            this.provider.log(logMessage.toString(), 0);
        }
        finally {
            try {
                this.dataConnection.close();
            }
            catch (Exception ex) {}

            if(rs != null) {
                try { rs.close(); }
                catch (Exception ex) {}
            }
        }
        long endTime = System.currentTimeMillis();
        logMessage.append(" Success: ");
        logMessage.append("(").append(endTime - startTime).append(" ms)");
        this.provider.log(logMessage.toString(), 1);
        // Move the last modified time back by a small offset
        if(lastMod != null){
            lastMod.addOffset(-5);
        }
        return lastMod;
    }

    /**
     * Runs the configured aggregate over the source table's time column through runQuery. It
     * returns null on any failure, on a non-row result or on an empty result.
     */
    public TimeStamp getMinTimestamp() throws Exception {
        if (this.timeColumn.equalsIgnoreCase("*")) return null;
        TimeStamp min = null;
        String query = "SELECT " + this.minFunction + "(" + this.timeColumn +
            ") AS Min FROM [" + this.tableName + "]";
        SqlTextBuilder q = SqlTextBuilder.parseSingle(query);

        try {
            Result result = this.runQuery(null, q);
            if (!(result instanceof ResultRows)) {
                return null;
            }
            ResultRows rs = (ResultRows)result;
            if (!rs.next()) {
                return null;
            }
            min = TimeStamp.parse(rs.getString("Min"));
        }
        catch (Exception e) {
            return null;
        }

        return min;
    }

    /**
     * Returns 0 without querying when the table is on the skip list, no start time is known or the
     * cache holds no time values.
     */
    public int replicateDeleted(TimeStamp lastModified)
        throws Exception {
        if(skipDeletedTables.size() > 0 && skipDeletedTables.contains(this.tableName))
            return 0;
        if (lastModified == null) {
            return 0;
        }
        int rows = this.countCacheRows();
        if (rows <= 0) {
            return 0;
        }
        lastModified = new TimeStamp(lastModified.getDate());

        // Check earliest date for getdeleted. Move LastModTime to the lookback limit if needed.
        TimeStamp lookbackLimit = TimeStamp.now();
        lookbackLimit.addInterval(LOOKBACK_DAYS);
        // A start older than the lookback limit is replaced by the limit itself, so GETDELETED
        // never looks further back than that.
        if(lastModified.compare(lookbackLimit) < 0)
            lastModified = lookbackLimit;
        String query = "CACHE [" + this.cacheTableName + "] GETDELETED " +
                "FROM [" + this.tableName + "] " +
                "WHERE " + this.timeColumn + " >= '" +
                lastModified.toString() + "'";

        SqlTextBuilder q = SqlTextBuilder.parseSingle(query);
        Result result = null;
        try {
            result = this.runQuery(null, q);
        } catch(Exception ex){
            // Failures propagate unless ReplicateIgnoreDeletedErrors is true. In that case the
            // error is only logged and result stays null.
            if(!StringUtils.toBoolean(this.provider.getProperty("ReplicateIgnoreDeletedErrors"),false)){
                throw ex;
            }
            else{ // Setting is set to ignore
                this.provider.log("Warning: ReplicateIgnoreDeletedErrors is set to true, " +
                    "an error occured in GETDELETED but was ignored.", 1);
            }
        }
        // The count is 0 after an ignored error or any result other than DeletedRowsResult.
        rows = 0;
        if (result instanceof DeletedRowsResult) {
            rows = this.provider.getAffectedRows();
        }
        return rows;
    }

    /**
     * Used for the OleDb dialect. It copies the same time window in several column batches, each
     * led by the key columns, and returns the count from the last batch only.
     */
    public int replicateColumns(TimeStamp startDate, TimeStamp endDate, boolean includeHighEnd)
        throws Exception {
        // The SCHEMA ONLY pass with all columns sets up the cache table's full structure before
        // the partial-column batches write into it.
        String useTempLoadQuery = "CACHE [" + this.cacheTableName + "] SCHEMA ONLY " +
            " SELECT * FROM [" + this.tableName + "]";
        runQuery(null, SqlTextBuilder.parseSingle(useTempLoadQuery));

        int fetchLimit = 127; // Maximum columns per batch.
        int rows = 0;
        List listTempSelected = new ArrayList(this.provider.getColumns(this.tableName));
        String primaryKey = "";
        int pkcount = 0;
        // Pull key columns.
        for (int x = 0; x < listTempSelected.size(); x++) {
            if(StringUtils.toBoolean(((DataRow)listTempSelected.get(x)).getValue("iskey"), false)){
                // Each key is followed by a comma, so keys "Id," plus a batch "A,B" form "Id,A,B".
                primaryKey += ((DataRow)listTempSelected.get(x)).getValue("columnname") + ",";
                // After a removal the next element shifts into index x, so x is stepped back to
                // check it too.
                listTempSelected.remove(x);
                x--;
                pkcount ++;
            }
        }
        // Batch width is fetchLimit minus the key count. Example: 300 non-key columns and 2 keys
        // give (300 - 1) / 125 + 1 = 3 slots.
        int batchCount = (listTempSelected.size() - 1) / (fetchLimit - pkcount) + 1;
        // The list is filled with batchCount empty strings first so that set(batch, ...) has a
        // slot to overwrite.
        ArrayList columns = new ArrayList();
        int batch = 0, iterator, counter;
        for(iterator = 0; iterator < batchCount; iterator ++){
            columns.add("");
        }

        StringBuilder sb = new StringBuilder();
        for(counter = 0; counter < listTempSelected.size(); counter++){
            if(sb.length() > 0){
                sb.append(",");
            }
            sb.append(((DataRow)listTempSelected.get(counter)).getValue("columnname"));
            // A batch closes when it holds the width of columns and at the last column.
            if((((counter + 1) % (fetchLimit - pkcount)) == 0) || counter == listTempSelected.size()-1){
                columns.set(batch, sb.toString());
                batch++;
                sb.setLength(0);
            }
        }

        // Updating table columns
        for (Iterator i = columns.iterator(); i.hasNext();){
            // Each batch replaces columnList and copies the same window again; rows keeps only the
            // latest batch's count.
            String colstr = (String)i.next();
            this.columnList = new StringBuilder();
            this.columnList.append(primaryKey);
            this.columnList.append(colstr);
            rows = replicateRange(startDate, endDate, includeHighEnd);
        }
        return rows;
    }

    /**
     * Builds CACHE ... SELECT with an optional WHERE on the time column. With both bounds it reads
     * col > 'S' AND col <= 'E', and includeHighEnd turns the start test into >=. It returns -1
     * unless the result is a DeletedRowsResult.
     */
    public int replicateRange(TimeStamp startDate, TimeStamp endDate, boolean includeHighEnd)
        throws Exception {
        int rows = -1;
        String query =
            "CACHE [" + this.cacheTableName + "] " +
            "SELECT " + this.columnList;
        query += " FROM [" + this.tableName + "]";
        if (startDate != null || endDate != null) {
            query += " WHERE ";
            if (startDate != null) {
                if (includeHighEnd) {
                    query += this.timeColumn + " >= '" + startDate.toString() + "'";
                }
                else {
                    query += this.timeColumn + " > '" + startDate.toString() + "'";
                }
            }
            if (startDate != null && endDate != null) {
                query += " AND ";
            }
            if (endDate != null) {
                query += this.timeColumn + " <= '" + endDate.toString() + "'";
            }
        }


        SqlTextBuilder q = SqlTextBuilder.parseSingle(query);
        Result result = runQuery(null, q);
        if (result instanceof DeletedRowsResult) {
            rows = this.provider.getAffectedRows();
        }
        return rows;
    }

    /**
     * Issues ALTER SCHEMA SCHEMA ONLY with the current columnList. replicate runs it only when the
     * cache table already exists and the statement asked for it.
     */
    private void alterCacheSchema()
        throws Exception {
        String cacheQuery = "CACHE [" + this.cacheTableName + "]";
        cacheQuery += " ALTER SCHEMA";
        cacheQuery += " SCHEMA ONLY";
        cacheQuery += " SELECT " + this.columnList;
        cacheQuery += " FROM [" + this.tableName + "]";

        SqlTextBuilder q = SqlTextBuilder.parseSingle(cacheQuery);
        this.runQuery(null, q);
    }

    public Result replicate()
        throws Exception {
        TimeStamp jobStartTime = TimeStamp.now();
        try
        {
            this.provider.log("Executing query: [" + this.query.getSql() + "].", 2);
            // The status table must exist before getLastModTime reads it and updateSyncStatus
            // writes it.
            this.ensureStatusTable();

            TimeStamp lastModTime = null;
            TimeStamp endDate = null;
            boolean cacheExists = this.tableExists();
            int deletedRows = 0;
            int totalRows = 0;
            boolean includeHighEnd = false;

            if(cacheExists && this.alterSchemaFirst)
                alterCacheSchema();

            // Check for key columns;
            List metaData = this.provider.getColumns(this.tableName);

            for (Iterator i = metaData.iterator(); i.hasNext();) {
                DataRow ci = (DataRow) i.next();
                String colName = ci.getValue("columnname");
                if(StringUtils.toBoolean(ci.getValue("isKey"), false))
                    primaryKeys.add(colName);
            }

            // All time logic is skipped for "*", so the loop below then runs once with no WHERE
            // clause.
            if (!this.timeColumn.equalsIgnoreCase("*")) {
                // Keys are checked before any data is copied, so a column list that leaves out a
                // key fails early.
                this.checkPrimaryKeysSelected();

                if (cacheExists) {
                    lastModTime = this.getLastModTime();
                }
                // Start-time fallbacks, in order: recorded or cached time, then the
                // ReplicateStartDate property, then the source minimum.
                if (lastModTime == null) {
                    String reloadDate = this.provider.getProperty("ReplicateStartDate");
                    if (!StringUtils.isNullOrEmpty(reloadDate)) {
                        try {
                            lastModTime = TimeStamp.parse(reloadDate);
                        }
                        catch (Exception ex) {
                            // An unparseable start date ends the job. The outer catch records it
                            // as an error status.
                            throw Messages.exception("ReplicationException",
                                "Failed to parse ReplicateStartDate.", new Object[0]);
                        }
                    }
                }
                if (lastModTime == null && !StringUtils.isNullOrEmpty(this.minFunction)) {
                    lastModTime = this.getMinTimestamp();
                    // Starting from the source minimum, the first pass uses >= so the row holding
                    // that minimum is included.
                    includeHighEnd = true;
                }
                endDate = this.computeBatchEnd(this.replicateInterval, lastModTime);
                // Deleted rows are handled once, before the copy, from the same start time.
                if (this.replicateDeleted && !this.skipGetDeleted && cacheExists) {
                    deletedRows = this.replicateDeleted(lastModTime);
                }
            }
            boolean more = true;
            int rows = 0;
            // Trace with window w and start L far in the past: L..L+w, then L+w..L+2w, and so on.
            // When the next end would reach now, computeBatchEnd returns null, and the final
            // open-ended pass then breaks.
            while (more) {
                if(dataConnection.getDriver().getDialect().getName().equals("System.Data.OleDb")){
                    rows = replicateColumns(lastModTime, endDate, includeHighEnd);
                }
                else{
                    rows = replicateRange(lastModTime, endDate, includeHighEnd);
                }
                // The status is written after every pass, so a failure in a later pass leaves
                // LastModTime at the last completed window end. Without a window, the job start
                // time is recorded.
                this.updateSyncStatus("", endDate == null ? jobStartTime : endDate);
                // Only the first pass may include its lower bound.
                includeHighEnd = false;
                if (rows <= -1) {
                    // No row count returned.
                    break;
                }
                totalRows += rows;
                if (endDate == null) {
                    // No time window.
                    break;
                }
                else if (rows == 0) {
                    // An empty window keeps lastModTime and widens the window by one more interval
                    // instead of advancing the start.
                    endDate = this.computeBatchEnd(this.replicateInterval, endDate);
                }
                else {
                    lastModTime = new TimeStamp(endDate.getDate());
                    endDate = this.computeBatchEnd(this.replicateInterval, lastModTime);
                }
            }
            Result result = null;
            // result is always replaced by an empty result here; the copied row count reaches the
            // caller through setRowCount.
            if (result == null) {
                result = EmptyResult.create();
            }
            this.provider.setResult(result);
            this.provider.setRowCount(totalRows);
            TimeStamp jobEndTime = TimeStamp.now();
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("Executed query: [" + this.query.getSql() + "].");
            logMessage.append(" Success: ");
            logMessage.append(deletedRows + " rows deleted ");
            logMessage.append(totalRows + " rows inserted/updated ");
            logMessage.append("(").append(StringUtils.dateDiff(
                jobEndTime.getDate(), jobStartTime.getDate(), "millisecond")).append(" ms)");
            this.provider.log(logMessage.toString(), 1);
            return result;
        }
        catch (Exception e) {
            // Any failure writes an error status stamped with the job start time, then rethrows
            // the original exception.
            this.updateSyncStatus(StringUtils.toMessage(e), jobStartTime);
            throw e;
        }
    }

    /**
     * Probes the status table with a query that returns no rows. Any failure of that probe, not
     * only a missing table, leads to CREATE TABLE, and an error from the create propagates.
     */
    private void ensureStatusTable()
        throws Exception {
        ResultSet rs = null;
        StringBuffer logMessage = new StringBuffer();
        long startTime = System.currentTimeMillis();
        Dialect d = this.dataConnection.getDriver().getDialect();
        try
        {
            this.dataConnection.open();
            String cacheQuery = "SELECT * FROM CDATA_SYNC_STATUS WHERE 0=1";
            cacheQuery = d.translate
                (SqlTextBuilder.parse(cacheQuery, true));
            logMessage.append("Executed cache query: " + cacheQuery);
            rs = this.dataConnection.executeQuery(
                        cacheQuery, 0, null, 4);
        }
        catch (Exception ex) {
            logMessage.append("Error: " + StringUtils.toMessage(ex));
            String query = "CREATE TABLE CDATA_SYNC_STATUS (" +
                    "TableName {0}, " +
                    "LastModTime {1}, " +
                    "LastRunTime {1}, " +
                    "Status {2}, " +
                    "Info {3}, " +
                    "PRIMARY KEY (TableName)" +
                    ")";
            String nameType = d.getCharType(100);
            String dateTimeType = d.getDateTimeType();
            String statusType = d.getCharType(1);
            String infoType = d.getTextType();
            // Placeholders {0} to {3} take the dialect's types: a 100-character name, a datetime
            // shared by both time columns, a 1-character status and a text info column.
            query = Messages.format(query, (Object[]) new String[] {
                nameType,
                dateTimeType,
                statusType,
                infoType
            });
            SqlTextBuilder q = SqlTextBuilder.parseSingle(query);
            query = d.translate(q);
            logMessage.append("Executed cache query: " + query);
            this.dataConnection.executeUpdate(query, null);
        }
        finally {
            try {
                this.dataConnection.close();
            }
            catch (Exception ex) { }
            if (rs != null) {
                try { rs.close(); }
                catch (Exception ex) {}
            }
        }
        long endTime = System.currentTimeMillis();
        logMessage.append(" Success: ");
        logMessage.append("(").append(endTime - startTime).append(" ms)");
        this.provider.log(logMessage.toString(), 4);
    }

    /**
     * Writes one row per cache table. An existing row is updated and a new one inserted. A success
     * sets LastModTime with status S, while an error sets status E with the message and leaves
     * LastModTime untouched, so the next run resumes from the last successful point.
     */
    private void updateSyncStatus (String errorMessage, TimeStamp endTime) throws Exception {
        ResultSet rs = null;
        StringBuffer logMessage = new StringBuffer();
        long startTime = System.currentTimeMillis();
        Dialect d = this.dataConnection.getDriver().getDialect();
        boolean isOleDb = false;
        // For the OleDb dialect, dates are sent as strings in this pattern instead of date
        // objects.
        String formatDate = "MM/dd/yyyy HH:mm:ss";
        if(d.getName().equals("System.Data.OleDb")){
            isOleDb = true;
        }
        try
        {
            this.dataConnection.open();
            String query = "";
            int index = 0;
            ArrayList args = new ArrayList();
            String cacheQuery = "SELECT * FROM CDATA_SYNC_STATUS " +
                "WHERE TableName=?";
            cacheQuery = d.translate
                (SqlTextBuilder.parseSingle(cacheQuery));
            String tbl = this.cacheTableName;
            args.add(new Parameter("1", tbl));

            rs = this.dataConnection.executeQuery(
                cacheQuery, 0, args, 4);

            // The presence of a row decides between UPDATE and INSERT.
            boolean update = rs.next();

            if (update && StringUtils.isNullOrEmpty(errorMessage)) {
                query = "UPDATE CDATA_SYNC_STATUS " +
                        "SET LastModTime=?, LastRunTime=?, Status=?, Info=? " +
                        "WHERE TableName=?";
                query = d.translate
                        (SqlTextBuilder.parse(query,true));
                args.clear();
                // Parameter names "1" to "5" follow the order of the placeholders, so the table
                // name comes last here and first in the INSERTs.
                args.add(new Parameter("1", isOleDb ? StringUtils.formatDate(endTime.getDate(), formatDate) : endTime.getDate()));
                ((Parameter) args.get(0)).typeName = "datetime";
                args.add(new Parameter("2", isOleDb ? StringUtils.formatDate(TimeStamp.now().getDate(), formatDate) : TimeStamp.now().getDate()));
                ((Parameter) args.get(1)).typeName = "datetime";
                args.add(new Parameter("3", "S"));
                args.add(new Parameter("4", ""));
                args.add(new Parameter("5", tbl));
                logMessage.append("Executed cache query: " +
                        query + "; @lastmod: " +
                        endTime.toString() + ", @lastrun: " +
                        TimeStamp.now().toString() + ", @status: S, @info: , @tbl: " + tbl);
            }
            else if (update) {
                query = "UPDATE CDATA_SYNC_STATUS " +
                        "SET LastRunTime=?, Status=?, Info=? " +
                        "WHERE TableName=?";
                query = d.translate
                        (SqlTextBuilder.parse(query,true));
                args.clear();
                args.add(new Parameter("1", isOleDb ? StringUtils.formatDate(TimeStamp.now().getDate(), formatDate) : TimeStamp.now().getDate()));
                ((Parameter) args.get(0)).typeName = "datetime";
                args.add(new Parameter("2", "E"));
                args.add(new Parameter("3", errorMessage));
                args.add(new Parameter("4", tbl));
                logMessage.append("Executed cache query: " +
                        query + "; @lastrun: " +
                        TimeStamp.now().toString() + ", @status: E, @info: " + errorMessage + ", @tbl: " + tbl);
            }
            else if (StringUtils.isNullOrEmpty(errorMessage)) {
                query = "INSERT INTO CDATA_SYNC_STATUS (" +
                        "TableName, LastModTime, LastRunTime, Status, Info" +
                        ") VALUES (" +
                        "?, ?, ?, ?, ?" +
                        ")";
                query = d.translate
                        (SqlTextBuilder.parse(query, true));
                args.clear();
                args.add(new Parameter("1", tbl));
                args.add(new Parameter("2", isOleDb ? StringUtils.formatDate(endTime.getDate(), formatDate) : endTime.getDate()));
                ((Parameter) args.get(1)).typeName = "datetime";
                args.add(new Parameter("3", isOleDb ? StringUtils.formatDate(TimeStamp.now().getDate(), formatDate) : TimeStamp.now().getDate()));
                ((Parameter) args.get(2)).typeName = "datetime";
                args.add(new Parameter("4", "S"));
                args.add(new Parameter("5", ""));
                logMessage.append("Executed cache query: " +
                        query + "; @tbl: " + tbl + ", @lastmod: " +
                        endTime.toString() + ", @lastrun: " +
                        TimeStamp.now().toString() + ", @status: S, @info: ''");
            }
            else {
                query = "INSERT INTO CDATA_SYNC_STATUS (" +
                        "TableName, LastRunTime, Status, Info" +
                        ") VALUES (" +
                        "?, ?, ?, ?" +
                        ")";
                query = d.translate
                        (SqlTextBuilder.parse(query, true));
                args.clear();
                args.add(new Parameter("1", tbl));
                args.add(new Parameter("2", isOleDb ? StringUtils.formatDate(TimeStamp.now().getDate(), formatDate) : TimeStamp.now().getDate()));
                ((Parameter) args.get(1)).typeName = "datetime";
                args.add(new Parameter("3", "E"));
                args.add(new Parameter("4", errorMessage));
                logMessage.append("Executed cache query: " +
                        query + "; @tbl: " + tbl + ", @lastrun: " +
                        TimeStamp.now().toString() + ", @status: E, @info: " + errorMessage);
            }
            this.dataConnection.executeUpdate(query, args);
        }
        finally {
            try {
                this.dataConnection.close();
            }
            catch (Exception ex) { }
            if (rs != null) {
                try { rs.close(); }
                catch (Exception ex) {}
            }
        }
        long endT = System.currentTimeMillis();
        logMessage.append(" Success: ");
        logMessage.append("(").append(endT - startTime).append(" ms)");
        this.provider.log(logMessage.toString(), 4);
    }

    /**
     * Returns the start plus one interval if that is still before now, otherwise null. For a start
     * L and interval w, the result is L+w while L+w is in the past. A null start or an interval of
     * zero or less also gives null.
     */
    private TimeStamp computeBatchEnd (int interval, TimeStamp lastModTime) {
        if (interval <= 0 || lastModTime == null) return null;
        TimeStamp endDate = new TimeStamp(lastModTime.getDate());

        endDate.addInterval(interval);
        if (endDate.compare(TimeStamp.now()) < 0) {
            return endDate;
        }
        return null;
    }

    /**
     * A null or empty setting gives null. A value with no comma is returned as one untrimmed
     * element, and anything else is split on commas with trimming.
     */
    private String[] parseColumnList(String columnList)
        throws SqlException {
        if (StringUtils.isNullOrEmpty(columnList)) return null;
        if (!columnList.contains(",")) {
            return new String[] {
                    columnList
            };
        }
        return StringUtils.splitTrim(columnList, true, ',');
    }

    private String findTimeColumn(List<DataRow> meta, String [] choices)
        throws SqlException {
        String timeColumn = "*";
        if (choices == null) return timeColumn;
        for (String choice : choices) {
            for (Iterator i = meta.iterator(); i.hasNext();) {
                DataRow ci = (DataRow) i.next();
                // The comparison is case-sensitive and reads the metadata key "ColumnName".
                if (choice.equals(ci.getValue("ColumnName"))) {
                    timeColumn = choice;
                    break;
                }
            }
            if (!timeColumn.equals("*")) break;
        }
        return timeColumn;
    }

    /**
     * "*" passes because it selects every column. Otherwise each key's lowercased text must occur
     * in the lowercased column list, or the method throws.
     */
    private void checkPrimaryKeysSelected()
        throws SqlException {
        String columns = this.columnList.toString().toLowerCase();
        if (columns.equals("*")) return;
        for (Iterator i = primaryKeys.iterator(); i.hasNext();) {
            String key = (String) i.next();
            if (!columns.contains(key.toLowerCase())) {
                throw new SqlException("ReplicationException",
                    "You must SELECT the primary key '" + key + "' to replicate this table.");
            }
        }
    }
}
