package ZenveRa;

/**
 * A function that formula columns call by name (see Functions). evaluate gets the values of the
 * call's arguments: the first, the value the function works on, in values; the others in args.
 */
public interface FunctionInfo {
    String evaluate(String[] values, String[] args) throws SqlException;

    /**
     * The function's descriptor markup.
     */
    String getDescription();
}
