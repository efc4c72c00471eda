package ZenveRa;

/**
 * Base of the formatters that take a value and optional parameters: a subclass overrides format
 * or evaluate(value, parameters), and describes itself in describe.
 */
public abstract class BaseFunction2 {
    public abstract String describe();

    public String getDescription() {
        return describe();
    }

    public String evaluate(String[] values, String[] args) throws SqlException {
        return evaluate(values.length > 0 ? values[0] : null, args);
    }

    public String evaluate(String value, String[] parameters) throws SqlException {
        return format(value, parameters);
    }

    public String format(String value, String[] parameters) throws SqlException {
        throw new SqlException(StringUtils.getClassName(this), "The formatter has no format.");
    }
}
