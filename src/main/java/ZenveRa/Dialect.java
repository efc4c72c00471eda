package ZenveRa;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The cache database's SQL: its name, how it quotes names and the case it stores them in (read
 * from its JDBC metadata when the connection first opens), and the column types the cache uses.
 */
public class Dialect {
    private String name = "";
    private String quote = "\"";
    private boolean upper = true;
    private boolean lower = false;

    void read(DatabaseMetaData meta) throws SQLException {
        name = meta.getDatabaseProductName();
        quote = meta.getIdentifierQuoteString().trim();
        upper = meta.storesUpperCaseIdentifiers();
        lower = meta.storesLowerCaseIdentifiers();
    }

    public String getName() {
        return name;
    }

    public String getCharType(int length) {
        return "VARCHAR(" + length + ")";
    }

    public String getDateTimeType() {
        return "TIMESTAMP";
    }

    public String getTextType() {
        return "VARCHAR(4000)";
    }

    /** The cache column type for a column of the driver's results (a java.sql.Types value). */
    String getType(int sqlType) {
        switch (sqlType) {
            case Types.BOOLEAN: case Types.BIT: return "BOOLEAN";
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIGINT: return "BIGINT";
            case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return "DECIMAL(28,8)";
            case Types.DATE: return "DATE";
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return getDateTimeType();
            default: return getTextType();
        }
    }

    /**
     * A name quoted for the cache database, in the case it stores unquoted names in, so that
     * quoted and unquoted mentions of a name meet.
     */
    public String quote(String name) {
        String n = upper ? name.toUpperCase() : lower ? name.toLowerCase() : name;
        return quote.isEmpty() ? n : quote + n.replace(quote, quote + quote) + quote;
    }

    /**
     * The statement's text for the cache database: [bracketed] and "quoted" names are quoted the
     * cache database's way; the rest (strings, ? markers) stays as written. A statement that did
     * not parse raises its error.
     */
    public String translate(SqlTextBuilder query) throws Exception {
        if (query.getError() != null) {
            throw query.getError();
        }
        String text = query.getText();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int end = c == '\'' ? text.indexOf('\'', i + 1) : c == '[' ? text.indexOf(']', i + 1) : c == '"' ? text.indexOf('"', i + 1) : -1;
            if (end < 0) {
                sb.append(c);
            } else if (c == '\'') {
                sb.append(text, i, end + 1);
                i = end;
            } else {
                sb.append(quote(text.substring(i + 1, end)));
                i = end;
            }
        }
        return sb.toString();
    }
}
