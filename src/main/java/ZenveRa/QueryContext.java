package ZenveRa;

import java.util.List;
import java.util.Properties;

/**
 * What a QueryHandler reads while a table's request is built: the statement, its parameters, the
 * connection's settings (with "_temp_qbxmlversion", the qbXML version asked for) and the schema
 * rows of the table. SqlStatement.parse also asks it where unqualified table names belong.
 */
public class QueryContext {
    public SqlStatement query;
    public List<Parameter> parameters;
    public Properties properties;
    public List<DataRow> schemaRows;
    private final DataRow tableRow;

    public QueryContext(SqlStatement query, List<Parameter> parameters, Properties properties, DataRow tableRow, List<DataRow> schemaRows) {
        this.query = query;
        this.parameters = parameters;
        this.properties = properties;
        this.tableRow = tableRow;
        this.schemaRows = schemaRows;
    }

    /**
     * The schema row of the statement's table; required: a missing one is an error.
     */
    public DataRow getTableRow(boolean required) throws QbQueryException {
        if (tableRow == null && required) {
            throw new QbQueryException("500", "The statement has no table.");
        }
        return tableRow;
    }

    /**
     * The driver has one unnamed schema and catalog.
     */
    public String[] getSchemas() {
        return null;
    }

    public String getCatalog() {
        return null;
    }
}
