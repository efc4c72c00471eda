package ZenveRa;

import java.net.URI;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
     * Runs SQL with its parameters; returns its rows, or a result whose count getAffectedRows gives.
     */
    public Result execute(String sql, List<Parameter> parameters) throws SQLException {
        throw new SQLFeatureNotSupportedException("Statements are not part of this build yet.");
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
            row.setValue(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        if (tableName != null) {
            row.setValue("tablename", tableName);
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
     * The column rows of a table ("columnname", "datatype", "other:columnname" ...); an unknown
     * table raises an SqlException naming it.
     */
    public List<DataRow> getColumns(String table) throws SqlException {
        if (getTable(table) == null) {
            throw new SqlException(name, Messages.format("Table not found: {0}.", table));
        }
        return columns.get(table);
    }
}
