package ZenveRa;

import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * One connection's settings and its way to the accounting program, the Remote Connector named by
 * the URL setting.
 */
public class Provider {
    public String connectionString;
    private final String name;
    private int affectedRows = -1;
    private final Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Provider(String name) {
        this.name = name;
    }

    /**
     * Setting names ignore case.
     */
    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public String getProperty(String name) {
        return properties.getOrDefault(name, "");
    }

    /**
     * Checks the settings: URL must be the http or https address of the Remote Connector.
     */
    public void initialize() throws SqlException {
        String url = getProperty("URL");
        if (url.isEmpty()) {
            throw new SqlException(name, "The URL setting is required: the address of the Remote Connector, for example URL=http://127.0.0.1:8166/.");
        }
        try {
            URI uri = new URI(url);
            if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null) {
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            throw new SqlException(name, Messages.format("The URL setting is not an http or https address: {0}", url));
        }
    }

    /**
     * Runs SQL with its parameters: parses it (SqlStatement.parseAll) and runs each statement by
     * its kind; returns the last one's rows, or a result whose count getAffectedRows gives. A kind
     * not run yet raises an SqlException saying it is not supported.
     */
    public Result execute(String sql, List<Parameter> parameters) throws SQLException {
        Logger log = getLogger();
        if (log != null) {
            log.info("Executing: " + sql);
        }
        try {
            // The cache statements are SqlTextBuilder's kinds, named by their first keyword:
            // QueryBuilder runs them.
            String keyword = new SqlTokenizer(sql).next().text.toUpperCase();
            if (QueryBuilder.CACHE_STATEMENTS.stream().anyMatch(type -> type.name().equals(keyword))) {
                SqlTextBuilder command = SqlTextBuilder.parse(sql, false);
                affectedRows = -1;
                QueryBuilder builder = new QueryBuilder();
                builder.provider = this;
                builder.session = new Session();
                builder.session.setProvider(this);
                builder.setParameters(nameParameters(sql, parameters));
                try {
                    return builder.execute(command);
                } catch (SQLException e) {
                    throw e;
                } catch (Exception e) {
                    throw new SqlException(name, StringUtils.toMessage(e));
                }
            }
            SqlStatement[] statements;
            try {
                statements = SqlStatement.parseAll(sql, null, null);
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new SqlException(name, StringUtils.toMessage(e));
            }
            parameters = nameParameters(sql, parameters);
            // "A; B" runs each statement in turn; the last one's result is the answer.
            Result result = null;
            for (SqlStatement statement : statements) {
                affectedRows = -1;
                generatedKeys = null;
                result = run(statement, parameters);
            }
            return result;
        } catch (SQLException e) {
            if (log != null) {
                log.error(StringUtils.toMessage(e));
            }
            throw e;
        }
    }

    /**
     * Runs one parsed statement by its kind.
     */
    private Result run(SqlStatement statement, List<Parameter> parameters) throws SQLException {
        String kind = statement.getType().isEmpty() ? statement.query.getClass().getSimpleName() : statement.getType();
        switch (kind) {
            case "SELECT":
            case "MEMORYQUERY":
                return new SelectRunner(this, statement, parameters).run();
            case "LOADMEMORYQUERY":
                return loadMemoryRows(statement.query.tableName, new SelectRunner(this, statement, parameters).run());
            case "INSERT":
            case "UPDATE":
            case "DELETE":
            case "UPSERT":
                QbWriter writer = new QbWriter(this, statement, parameters);
                affectedRows = writer.run();
                generatedKeys = writer.keys();
                return new EmptyResult();
            case "EXEC":
            case "CALL":
                return Procedures.call(this, (StoredProcedureCommand) statement.query, parameters);
            case "SHOW":
            case "DESCRIBE":
                return new ShowRunner(this, statement, parameters).run();
            case "SET":
            case "USE":
            case "DECLARE":
            case "SELECT VARIABLE":
            case "UserStatement":
            case "NoOpFunction":
                // The session's statements; LOCK, COMMIT, ROLLBACK, UNLOCK and BEGIN, START,
                // SAVEPOINT, RELEASE are acknowledged.
                Result result = session.run(statement.query);
                affectedRows = result instanceof ResultRows ? -1 : 0;
                return result;
            default:
                throw new SqlException(name, Messages.format("{0} statements are not supported.", kind));
        }
    }

    public int getAffectedRows() {
        return affectedRows;
    }

    private List<DataRow> tables;
    private final Map<String, List<DataRow>> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * The schema's tables (rows of "tablename", "request", "ret", "key", "filters" ...), read once
     * from the driver's schema, or the copy that Location names (the file, or schema.xml in that
     * folder); Tables (names separated by commas) keeps only the tables it lists.
     */
    public List<DataRow> getTables() throws SqlException {
        if (tables != null) {
            return tables;
        }
        String location = getProperty("Location");
        Element root;
        try (java.io.InputStream in = location.isEmpty() ? Provider.class.getResourceAsStream("schema.xml")
                : new java.io.FileInputStream(new java.io.File(location).isDirectory() ? new java.io.File(location, "schema.xml") : new java.io.File(location))) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new SqlException(name, Messages.format("Cannot read the schema {0}: {1}", location.isEmpty() ? "schema.xml" : location, StringUtils.toMessage(e)));
        }
        List<String> only = new ArrayList<>();
        for (String t : getProperty("Tables").split(",")) {
            if (!t.trim().isEmpty()) {
                only.add(t.trim().toLowerCase());
            }
        }
        List<DataRow> list = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName("table");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element table = (Element) nodes.item(i);
            DataRow row = toRow(table, null);
            String tableName = row.getValue("tablename");
            if (!only.isEmpty() && !only.contains(tableName.toLowerCase())) {
                continue;
            }
            list.add(row);
            List<DataRow> cols = new ArrayList<>();
            NodeList columnNodes = table.getElementsByTagName("column");
            for (int j = 0; j < columnNodes.getLength(); j++) {
                cols.add(toRow((Element) columnNodes.item(j), tableName));
                // The column of the table's key (ListID or TxnID) is its key column.
                if (row.getValue("key") != null && row.getValue("key").equals(cols.get(j).getValue("other:columnname"))) {
                    cols.get(j).set("iskey", "True");
                }
            }
            columns.put(tableName, cols);
        }
        tables = list;
        return tables;
    }

    private static DataRow toRow(Element element, String tableName) {
        DataRow row = new DataRow();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            row.set(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        if (tableName != null) {
            row.set("tablename", tableName);
        }
        return row;
    }

    /**
     * The schema row of a table, by name ignoring case; null when the schema has none.
     */
    public DataRow getTable(String table) throws SqlException {
        for (DataRow row : getTables()) {
            if (row.getValue("tablename").equalsIgnoreCase(table)) {
                return row;
            }
        }
        return null;
    }

    /**
     * The column rows of a table ("columnname", "datatype", "other:columnname", "iskey" ...); an unknown
     * table raises an SqlException naming it.
     */
    public List<DataRow> getColumns(String table) throws SqlException {
        if (getTable(table) == null) {
            throw new SqlException(name, Messages.format("Table not found: {0}.", table));
        }
        return columns.get(table);
    }

    /**
     * Parameters set by position (DriverStatement names them "1", "2" ...) also stand for the
     * @name markers of a text without ? markers, in the order the names first appear.
     */
    private static List<Parameter> nameParameters(String sql, List<Parameter> parameters) throws SqlException {
        List<Parameter> all = new ArrayList<>(parameters);
        List<String> names = new ArrayList<>();
        SqlTokenizer tokenizer = new SqlTokenizer(sql);
        while (!tokenizer.atEnd()) {
            Token token = tokenizer.next();
            if (token.equals(Token.PARAMETER_MARKER)) {
                return parameters;
            }
            if (token.isParameter() && !names.contains(token.text.substring(1).toLowerCase())) {
                names.add(token.text.substring(1).toLowerCase());
            }
        }
        for (int i = 0; i < names.size(); i++) {
            Parameter byPosition = ParameterUtils.findParameter(parameters, String.valueOf(i + 1));
            if (byPosition != null && ParameterUtils.findParameter(parameters, names.get(i)) == null) {
                all.add(new Parameter(names.get(i), byPosition.value));
            }
        }
        return all;
    }

    private FileLogger logger;
    private QbComponent component;

    /**
     * The connection's log (Logfile, Verbosity, MaxLogFileSize); null without a Logfile.
     */
    public Logger getLogger() {
        if (logger == null) {
            logger = FileLogger.create(this);
        }
        return logger;
    }

    /**
     * The settings for QbRequestWorker: timeout, proxy, firewall, and the log.
     */
    private QbComponent getComponent() {
        if (component == null) {
            component = new QbComponent();
            component.timeout = (int) StringUtils.toDouble(getProperty("Timeout"), 0);
            component.verbosity = (int) StringUtils.toDouble(getProperty("Verbosity"), 1);
            component.logger = getLogger();
            component.firewallHost = getProperty("FirewallServer");
            component.firewallType = getProperty("FirewallType");
            component.firewallUser = getProperty("FirewallUser");
            component.firewallPassword = getProperty("FirewallPassword");
            component.proxyServer = getProperty("ProxyServer");
            component.proxyPort = (int) StringUtils.toDouble(getProperty("ProxyPort"), 0);
            component.proxyAutoDetect = StringUtils.toBoolean(getProperty("ProxyAutoDetect"), false);
            component.proxyAuthScheme = getProperty("ProxyAuthScheme");
            component.proxyUser = getProperty("ProxyUser");
            component.proxyPassword = getProperty("ProxyPassword");
        }
        return component;
    }

    /**
     * The qbXML version of the requests: QBXMLVersion, or 13.0 for QBDEFAULT (or none).
     */
    public String getQbXmlVersion() {
        String version = getProperty("QBXMLVersion");
        return version.matches(".*\\d.*") ? version : "13.0";
    }

    /**
     * The connection's settings by lowercase name, for QueryHandlers; "_temp_qbxmlversion" is the
     * qbXML version of the requests.
     */
    public Properties getSettings() {
        Properties settings = new Properties();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            settings.setProperty(e.getKey().toLowerCase(), e.getValue());
        }
        settings.setProperty("_temp_qbxmlversion", getQbXmlVersion());
        return settings;
    }

    /**
     * Posts a qbXML request to the Remote Connector (URL, ApplicationName, CompanyFile, Timeout,
     * SSLServerCert: the certificate to accept, as PEM or base 64 text, or a PEM or DER file) and
     * returns its answer.
     */
    public String send(String request) throws SqlException {
        String cert = getProperty("SSLServerCert").isEmpty() ? getProperty("SSLAcceptServerCert") : getProperty("SSLServerCert");
        byte[] serverCert = null;
        try {
            if (new java.io.File(cert).isFile()) {
                serverCert = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(cert));
                cert = new String(serverCert, java.nio.charset.StandardCharsets.ISO_8859_1);
            }
            if (!cert.isEmpty() && (serverCert == null || cert.startsWith("-----"))) {
                serverCert = java.util.Base64.getMimeDecoder().decode(cert.replaceAll("-----[A-Z ]+-----", ""));
            }
            QbComponent settings = getComponent();
            QbRequestWorker worker = new QbRequestWorker(settings, settings);
            String answer = worker.sendWithConnection(request, 0, getProperty("URL"), "", "", settings.timeout, "", getProperty("ApplicationName"),
                getProperty("CompanyFile"), 0, 0, getQbXmlVersion(), serverCert);
            if (answer.startsWith("Error: ")) {
                throw new SqlException(name, Messages.format("The Remote Connector did not answer ({0}): {1}", answer, worker.errorMessage));
            }
            return answer;
        } catch (SqlException e) {
            throw e;
        } catch (Exception e) {
            throw new SqlException(name, StringUtils.toMessage(e));
        }
    }

    private Result result;

    /**
     * The cache database that CacheConnection (a JDBC URL; CacheDriver names its driver class when
     * needed) or else CacheLocation (the file of an H2 database) names.
     */
    public DataConnection getDataConnection() throws SqlException {
        String url = getProperty("CacheConnection");
        if (url.isEmpty() && !getProperty("CacheLocation").isEmpty()) {
            url = "jdbc:h2:" + new java.io.File(getProperty("CacheLocation")).getAbsolutePath();
        }
        if (url.isEmpty()) {
            throw new SqlException(name, "The cache statements need a cache database: set CacheConnection to its JDBC URL (for example CacheConnection=jdbc:h2:./cache) or CacheLocation to an H2 database file.");
        }
        return new DataConnection(this, getProperty("CacheDriver"), url);
    }

    /**
     * Writes to the connection's log: level 0 as an error, 1 as information, more as debug lines.
     */
    public void log(String message, int level) {
        Logger log = getLogger();
        if (log != null) {
            if (level <= 0) {
                log.error(message);
            } else if (level == 1) {
                log.info(message);
            } else {
                log.debug(message);
            }
        }
    }

    /** The result of the statement that runs. */
    public void setResult(Result result) {
        this.result = result;
    }

    /** The count getAffectedRows gives. */
    public void setRowCount(int rows) {
        this.affectedRows = rows;
    }

    private final Map<String, List<Object[]>> memory = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * LOADMEMORYQUERY: the query's rows are held for MEMORYQUERY in the table's column order
     * (columns it did not select are null); the count is the rows held.
     */
    private Result loadMemoryRows(String table, ResultRows rows) throws SQLException {
        List<DataRow> columns = getColumns(table);
        List<Object[]> held = new ArrayList<>();
        while (rows.next()) {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                for (int j = 0; j < rows.names.length; j++) {
                    if (rows.names[j].equalsIgnoreCase(columns.get(i).getValue("columnname"))) {
                        row[i] = rows.getObject(j + 1);
                    }
                }
            }
            held.add(row);
        }
        memory.put(table, held);
        affectedRows = held.size();
        return EmptyResult.create();
    }

    /** A copy of the rows held for the table; none held raises an SqlException. */
    List<Object[]> getMemoryRows(String table) throws SqlException {
        if (!memory.containsKey(table)) {
            throw new SqlException(name, Messages.format("No rows of {0} are held in memory: load them with LOADMEMORYQUERY.", table));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] row : memory.get(table)) {
            rows.add(row.clone());
        }
        return rows;
    }

    /** RESET: forgets the rows held for the table, or for every table (null); the count is theirs. */
    int forgetMemoryRows(String table) {
        int count = 0;
        for (String held : new ArrayList<>(memory.keySet())) {
            if (table == null || held.equalsIgnoreCase(table)) {
                count += memory.remove(held).size();
            }
        }
        return count;
    }

    private java.sql.Connection connection;

    /**
     * Checks the settings and opens the provider's JDBC connection (getConnection).
     */
    public void connect() throws SqlException {
        initialize();
        connection = EmptyResult.createConnection(this);
    }

    /**
     * The connection that connect opened, or null; with create, connect opens one when none is.
     */
    public Object getConnection(boolean create) throws SqlException {
        if (connection == null && create) {
            connect();
        }
        return connection;
    }

    /**
     * Closes the connection that connect opened.
     */
    public void release() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * The schema's tables or views, each a row with its tablename. Views are the tables that
     * cannot be changed (no add, mod or deltype: the deleted-object lists). filter (null for all)
     * keeps the names it matches: exactly, or as a pattern with % and _; ignoreCase as it says.
     */
    public List<DataRow> getSchemaObjects(SchemaType type, String filter, boolean exact, boolean ignoreCase) throws SqlException {
        String regex = filter == null ? ".*" : exact ? java.util.regex.Pattern.quote(filter)
            : java.util.regex.Pattern.quote(filter).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(regex, ignoreCase ? java.util.regex.Pattern.CASE_INSENSITIVE : 0);
        List<DataRow> rows = new ArrayList<>();
        for (DataRow table : getTables()) {
            boolean view = table.getValue("add") == null && table.getValue("mod") == null && table.getValue("deltype") == null;
            if (view == (type == SchemaType.ST_VIEW) && pattern.matcher(table.getValue("tablename")).matches()) {
                DataRow row = new DataRow();
                row.set("tablename", table.getValue("tablename"));
                rows.add(row);
            }
        }
        return rows;
    }

    private ResultRows generatedKeys;

    /**
     * The keys the last statement generated: the ids an INSERT or UPSERT added; null when it was
     * no write.
     */
    public ResultRows getGeneratedKeys() {
        return generatedKeys;
    }

    /**
     * The connection's session: catalog, variables, character set.
     */
    final SessionState session = new SessionState();
}
