package ZenveRa;

/**
 * Base of the functions that quote a name; all the call's arguments go to quoteName.
 */
public abstract class BaseQuoteFunction {
    public abstract String quoteName(String[] arguments) throws SqlException;

    public String evaluate(String[] values, String[] args) throws SqlException {
        String[] all = new String[values.length + args.length];
        System.arraycopy(values, 0, all, 0, values.length);
        System.arraycopy(args, 0, all, values.length, args.length);
        return quoteName(all);
    }
}
