package ZenveRa;

import java.util.Hashtable;
import java.util.Map;

/**
 * Providers for script operations: one made from a connection string, or the one the script's
 * input carries (the connection that runs the EXEC); and the copying of schema rows into output.
 */
public class ProviderUtil {
    /**
     * A provider with the settings of a connection string such as URL=http://127.0.0.1:8166/;
     * connect checks them.
     */
    public static Provider fromDsn(String dsn) throws SqlException {
        Provider provider = new Provider("JDBC Driver");
        provider.connectionString = dsn;
        Hashtable<?, ?> settings = ParameterUtils.parse(dsn);
        for (Map.Entry<?, ?> e : settings.entrySet()) {
            provider.setProperty(((String) e.getKey()).replace(" ", ""), ((String) e.getValue()).trim());
        }
        return provider;
    }

    /**
     * The provider of the input's "provider" service.
     */
    public static Provider fromParams(ScriptInput params) throws SqlException {
        Provider provider = (Provider) params.getService("provider");
        if (provider == null) {
            throw new SqlException("ProviderUtil", "The operation's input carries no connection.");
        }
        return provider;
    }

    /**
     * Sets each value of the schema row on the output item.
     */
    public static void copyRow(DataRow row, ResultRow item) {
        for (Map.Entry<String, String> e : row.getValues().entrySet()) {
            item.set(e.getKey(), e.getValue());
        }
    }
}
