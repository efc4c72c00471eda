package ZenveRa;

import java.sql.Types;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * One connection's session, which the accounting program does not keep: the catalog that USE (or
 * Connection.setCatalog) names, the system variables that SET writes by scope (GLOBAL, or the
 * session's: SESSION, LOCAL or none), the character set that SET NAMES / CHARACTER SET choose,
 * and the @user variables of SET and DECLARE. SHOW VARIABLES and SELECT @var read them back.
 * Names ignore case.
 */
class SessionState {
    /** The one database the driver holds. */
    static final String DEFAULT_CATALOG = "QuickBooks";

    String catalog = DEFAULT_CATALOG;
    private final Map<String, String> globals = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> locals = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    SessionState() {
        for (String name : new String[] {"character_set_client", "character_set_connection", "character_set_results"}) {
            globals.put(name, "utf8");
        }
        globals.put("version", DriverMetaData.DRIVER_VERSION);
    }

    /**
     * Runs SET, USE, DECLARE and SELECT @var; the other statements given (LOCK, COMMIT, ROLLBACK,
     * UNLOCK, BEGIN ...) are acknowledged. SELECT @var answers one row; the others none.
     */
    Result run(SelectQuery query) {
        if (query instanceof SessionVariableParser) {
            set((SessionVariableParser) query);
        } else if (query instanceof UseStatement) {
            catalog = ((UseStatement) query).database;
        } else if (query instanceof DeclareStatement) {
            declare((DeclareStatement) query);
        } else if (query instanceof SelectVariableStatement) {
            String[] names = new String[query.columns.size()];
            Object[] row = new Object[names.length];
            int[] types = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = query.columns.get(i).alias;
                row[i] = get(query.columns.get(i).name);
                types[i] = Types.VARCHAR;
            }
            return new ResultRows(names, types, Collections.singletonList(row));
        }
        return new EmptyResult();
    }

    /**
     * SET: each assignment in its scope ("@" a user variable). NAMES v [COLLATE c] (the value
     * "v.c") sets the client, connection and result character sets (and the collation);
     * CHARACTER SET v the client and result ones. TRANSACTION is acknowledged: the host has no
     * transactions.
     */
    private void set(SessionVariableParser set) {
        for (int i = 0; i < set.size(); i++) {
            String name = set.getName(i);
            String value = set.getValue(i);
            if ("@".equals(set.getScope(i))) {
                users.put(name, value);
            } else if (name.equals("NAMES") || name.equals("CHARACTER SET")) {
                String[] names = value.split("\\.", 2);
                locals.put("character_set_client", names[0]);
                locals.put("character_set_results", names[0]);
                if (name.equals("NAMES")) {
                    locals.put("character_set_connection", names[0]);
                }
                if (names.length > 1) {
                    locals.put("collation_connection", names[1]);
                }
            } else if (!name.equals("TRANSACTION")) {
                ("GLOBAL".equals(set.getScope(i)) ? globals : locals).put(name, value);
            }
        }
    }

    /**
     * DECLARE: each @variable with its value (null without one).
     */
    private void declare(DeclareStatement declare) {
        for (ColumnDef column : declare.columns) {
            users.put(column.name.substring(1), column.constantValue == null ? null : column.constantValue.text);
        }
    }

    /**
     * The value of @name, @@name or @@scope.name as written; null when unset.
     */
    private String get(String variable) {
        if (!variable.startsWith("@@")) {
            return users.get(variable.substring(1));
        }
        String name = variable.substring(2);
        int dot = name.indexOf('.');
        boolean global = dot > 0 && name.substring(0, dot).equalsIgnoreCase("GLOBAL");
        return variables(global).get(name.substring(dot + 1));
    }

    /**
     * The system variables: the global ones, or the session's (the global ones with the
     * session's own values over them).
     */
    Map<String, String> variables(boolean global) {
        if (global) {
            return globals;
        }
        Map<String, String> all = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        all.putAll(globals);
        all.putAll(locals);
        return all;
    }
}
