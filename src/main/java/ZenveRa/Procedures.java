package ZenveRa;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stored procedures that EXEC and CALL run, by name ignoring case: GetDeposit (DepositQuery),
 * DeleteObject (DeleteOperation) and GetTables (TableListing.listTables). Each has descriptor
 * markup (getInfo) whose inputs are the procedure's parameters (getInputs).
 */
public final class Procedures {
    /** What a procedure does: it reads its input and writes its rows there. */
    interface Body {
        void run(ScriptInput input) throws SQLException;
    }

    private static final String TABLES_INFO = "<rsb:info desc='Lists the tables and views, sorted by name.'>"
        + "<rsb:input name=tableorview desc='What to list: TABLES, VIEWS or ALL.' values='TABLES,VIEWS,ALL' def='ALL'/>"
        + "<rsb:input name=dsn desc='The connection string of another data source to list, such as URL=http://127.0.0.1:8166/; the connection itself when unset.'/>"
        + "<rsb:output name=tablename desc='The name of the table or view.'/><rsb:output name=type desc='table or view.'/></rsb:info>";
    private static final Pattern INPUT = Pattern.compile("<(?:rsb:)?input\\b(.*?)/>", Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\"|([^\\s'\"/>]+))");
    private static final Map<String, String> infos = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static final Map<String, Body> bodies = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        register("GetDeposit", new DepositQuery().getInfo(), input -> new DepositQuery().processRequest(input));
        register("DeleteObject", new DeleteOperation().getInfo(), input -> new DeleteOperation().delete(input));
        register("GetTables", TABLES_INFO, input -> {
            ConnectionRegistry registry = new ConnectionRegistry();
            try {
                TableListing.listTables(registry, input, input.getValue("dsn"));
            } finally {
                registry.close();
            }
        });
    }

    private Procedures() {
    }

    static void register(String name, String info, Body body) {
        infos.put(name, info);
        bodies.put(name, body);
    }

    public static Set<String> getNames() {
        return infos.keySet();
    }

    /**
     * The descriptor markup of the procedure, or null when there is none of that name.
     */
    public static String getInfo(String name) {
        return infos.get(name);
    }

    /**
     * The parameters of the procedure in order, each {name, description, default ("" for none),
     * "true" when required else "false"}; null when there is no procedure of that name.
     */
    public static List<String[]> getInputs(String name) {
        String info = infos.get(name);
        if (info == null) {
            return null;
        }
        List<String[]> inputs = new ArrayList<>();
        Matcher m = INPUT.matcher(info);
        while (m.find()) {
            Map<String, String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Matcher a = ATTRIBUTE.matcher(m.group(1));
            while (a.find()) {
                String value = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
                attributes.put(a.group(1), value.replace("&apos;", "'").replace("&quot;", "\"").replace("&amp;", "&"));
            }
            String def = attributes.getOrDefault("def", attributes.getOrDefault("default", ""));
            inputs.add(new String[] {attributes.get("name"), attributes.getOrDefault("desc", ""), def,
                String.valueOf("true".equalsIgnoreCase(attributes.get("req")))});
        }
        return inputs;
    }

    /**
     * Runs the procedure that an EXEC or CALL names over the provider's connection. Its items are
     * the inputs: name = value by name (ignoring case, a leading @ dropped), bare values in the
     * order of the inputs not named; an @ value or ? marker takes the parameter's value. Inputs
     * left unset take their defaults. The rows the procedure writes are the result.
     */
    static ResultRows call(Provider provider, StoredProcedureCommand command, List<Parameter> parameters) throws SQLException {
        String procedure = command.tableName;
        Body body = bodies.get(procedure);
        if (body == null) {
            throw new SqlException("Procedures", Messages.format("No stored procedure is named {0}.", procedure));
        }
        List<String[]> inputs = getInputs(procedure);
        ResultRow values = new ResultRow();
        List<ColumnDef> positional = new ArrayList<>();
        for (ColumnDef item : command.columns) {
            if (item.name.matches("@\\d+")) {
                positional.add(item);
                continue;
            }
            String name = item.name.startsWith("@") ? item.name.substring(1) : item.name;
            for (String[] input : inputs) {
                name = input[0].equalsIgnoreCase(name) ? input[0] : name;
            }
            values.set(name, valueOf(item.constantValue, parameters));
        }
        int next = 0;
        for (ColumnDef item : positional) {
            while (next < inputs.size() && values.values.containsKey(inputs.get(next)[0])) {
                next++;
            }
            if (next == inputs.size()) {
                throw new SqlException(procedure, Messages.format("{0} takes {1} parameters.", procedure, inputs.size()));
            }
            values.set(inputs.get(next++)[0], valueOf(item.constantValue, parameters));
        }
        for (String[] input : inputs) {
            if (!values.values.containsKey(input[0]) && !input[2].isEmpty()) {
                values.set(input[0], input[2]);
            }
        }
        ScriptInput input = new ScriptInput(values, null);
        input.putService("provider", provider);
        try {
            body.run(input);
        } catch (ValidationException e) {
            throw new SqlException(procedure, e.getMessage());
        }
        List<String> names = new ArrayList<>();
        for (ResultRow row : input.getItems()) {
            for (String name : row.values.keySet()) {
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (ResultRow row : input.getItems()) {
            Object[] cells = new Object[names.size()];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = row.values.get(names.get(i));
            }
            rows.add(cells);
        }
        int[] types = new int[names.size()];
        Arrays.fill(types, Types.VARCHAR);
        return new ResultRows(names.toArray(new String[0]), types, rows);
    }

    private static String valueOf(Token value, List<Parameter> parameters) throws SqlException {
        if (!value.isParameter()) {
            return value.text;
        }
        Parameter p = ParameterUtils.findParameter(parameters, value.text);
        if (p != null) {
            return p.value == null ? null : p.value.toString();
        }
        throw new SqlException("Procedures", Messages.format("No value was given for the parameter {0}.", value.text));
    }
}
