package ZenveRa;

import java.util.Map;
import java.util.TreeMap;

/**
 * The functions that formula columns call, by name ignoring case.
 */
final class Functions {
    private static final Map<String, FunctionInfo> BY_NAME = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        register(new UpperCaseFormatter(), "UPPER", "TOUPPER");
        register(new LowerCaseFormatter(), "ISLOWER");
        register(new Base64Formatter(), "BASE64ENCODE");
        register(new GreaterThanFormatter(), "GREATERTHAN");
        register(new SysDateTimeInfo(), "SYSDATETIME", "GETDATE", "CURRENT_TIMESTAMP");
        register(new QuoteNameFunction(), "QUOTENAME");
        register(new AttributeValueFunction(), "ATTR");
    }

    private Functions() {
    }

    private static void register(FunctionInfo function, String... names) {
        for (String name : names) {
            BY_NAME.put(name, function);
        }
    }

    /**
     * null when no function has the name.
     */
    static FunctionInfo get(String name) {
        return BY_NAME.get(name);
    }

    /**
     * Calls the function with the values of its arguments, the first apart from the others.
     */
    static String call(String name, String[] arguments) throws SqlException {
        FunctionInfo function = get(name);
        if (function == null) {
            throw new SqlException("Functions", Messages.format("Unknown function: {0}.", name));
        }
        String[] values = arguments.length == 0 ? new String[0] : new String[] {arguments[0]};
        String[] args = new String[Math.max(0, arguments.length - 1)];
        System.arraycopy(arguments, Math.min(1, arguments.length), args, 0, args.length);
        return function.evaluate(values, args);
    }
}
