/*
 * Holds a numeric literal of an expression, parsed once when built and returned unchanged for
 * every record.
 */
package ZenveRa;

/**
 * A number of an Expression (true is 1, false 0).
 */
class NumberNode extends Expression {
    private final int index;
    private final Object value;

    NumberNode(int index, String text, int flags) throws ParseException {
        super(flags);
        this.index = index;
        try {
            // Case is ignored for true and false, so "TRUE" gives 1.0; text that Double.valueOf
            // rejects fails with the node's position.
            value = text.equalsIgnoreCase("true") ? 1.0 : text.equalsIgnoreCase("false") ? 0.0 : Double.valueOf(text);
        } catch (NumberFormatException e) {
            throw new ParseException(index, "Not a number: " + text + ".");
        }
    }

    public int getIndex() {
        return index;
    }

    protected Object evaluateValue(String[] record) {
        return value;
    }
}
