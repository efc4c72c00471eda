package ZenveRa;

/**
 * A quoted string of an Expression; a backslash takes the next character as it is.
 */
class StringNode extends Expression {
    private final int index;
    private final String value;

    StringNode(int index, String quoted, int flags) {
        super(flags);
        this.index = index;
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < quoted.length() - 1; i++) {
            char c = quoted.charAt(i);
            sb.append(c == '\\' && i + 1 < quoted.length() - 1 ? quoted.charAt(++i) : c);
        }
        value = sb.toString();
    }

    public int getIndex() {
        return index;
    }

    protected Object evaluateValue(String[] record) {
        return value;
    }
}
