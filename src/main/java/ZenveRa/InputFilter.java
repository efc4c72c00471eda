package ZenveRa;

/**
 * Keeps an item of the script (the handler's input) set to the values of the row produced last.
 */
public class InputFilter {
    private final ResultRow input;

    public InputFilter(ResultRow input) {
        this.input = input;
    }

    public void onRow(RequestContext context, ResultRow row) throws SqlException {
        input.clear();
        input.values.putAll(row.values);
    }
}
