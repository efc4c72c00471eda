package ZenveRa;

/**
 * Base of the formatters that change a value's text; a formatter of no value gives no value.
 */
public abstract class FormatterBase {
    public abstract String format(String value, String[] parameters) throws SqlException;

    public abstract String getInfo();

    public String getDescription() {
        return getInfo();
    }

    public String evaluate(String[] values, String[] args) throws SqlException {
        return values.length == 0 || values[0] == null ? null : format(values[0], args);
    }
}
