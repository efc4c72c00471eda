package ZenveRa;

import java.util.regex.Pattern;

/**
 * A binary operation of an Expression. Two numbers give a number; + with a string joins the texts;
 * comparisons give 1 or 0, comparing texts when either side is one; =~ matches a pattern where *
 * is any text and ? one character, =# finds a regular expression. Anything else is ERROR_TOKEN.
 */
class BinaryNode extends Expression {
    private final int operator;
    private final Expression right;
    private final Expression left;

    /**
     * The right-hand operand comes first, as Expression.parse pops it.
     */
    BinaryNode(int operator, Expression right, Expression left, int flags) {
        super(flags);
        this.operator = operator;
        this.right = right;
        this.left = left;
    }

    public int getIndex() {
        // The node reports the index of its left operand.
        return left.getIndex();
    }

    private static String text(Object v) {
        return isNumber(v) ? TextUtil.formatNumber(toDouble(v)) : v.toString();
    }

    protected Object evaluateValue(String[] record) throws ParseException {
        Object a = left.evaluateValue(record);
        Object b = right.evaluateValue(record);
        if (ERROR_TOKEN.equals(a) || ERROR_TOKEN.equals(b)) {
            return ERROR_TOKEN;
        }
        // A single non-number side switches every operator to text; compareTo orders by character
        // code, so "10" is less than "9".
        if (!isNumber(a) || !isNumber(b)) {
            String x = text(a);
            String y = text(b);
            switch (operator) {
                case ADD: return x + y;
                case LESS_THAN: return x.compareTo(y) < 0 ? 1.0 : 0.0;
                case LESS_EQUAL: return x.compareTo(y) <= 0 ? 1.0 : 0.0;
                case GREATER_EQUAL: return x.compareTo(y) >= 0 ? 1.0 : 0.0;
                case GREATER_THAN: return x.compareTo(y) > 0 ? 1.0 : 0.0;
                case EQUAL: return x.equals(y) ? 1.0 : 0.0;
                case NOT_EQUAL: return x.equals(y) ? 0.0 : 1.0;
                case MATCHES: return TextUtil.matchesPattern(x, y) ? 1.0 : 0.0;
                // The right side is compiled as a regular expression on every evaluation, and find
                // succeeds on a match anywhere in the left text.
                case LIKE: return Pattern.compile(y).matcher(x).find() ? 1.0 : 0.0;
                default: return ERROR_TOKEN;
            }
        }
        double x = toDouble(a);
        double y = toDouble(b);
        switch (operator) {
            case POWER: return Math.pow(x, y);
            case MULTIPLY: return x * y;
            case DIVIDE: return x / y;
            case MODULO: return x % y;
            // INT_DIVIDE floors the quotient: -7 and 2 give -4.0, not -3.0.
            case INT_DIVIDE: return Math.floor(x / y);
            case ADD: return x + y;
            case SUBTRACT: return x - y;
            case LESS_THAN: return x < y ? 1.0 : 0.0;
            case LESS_EQUAL: return x <= y ? 1.0 : 0.0;
            case GREATER_EQUAL: return x >= y ? 1.0 : 0.0;
            case GREATER_THAN: return x > y ? 1.0 : 0.0;
            case EQUAL: return x == y ? 1.0 : 0.0;
            case NOT_EQUAL: return x != y ? 1.0 : 0.0;
            // The bitwise operators truncate each side toward zero to a long first: 5.9 & 3 gives
            // 5 & 3, which is 1.0.
            case BIT_AND: return (double) ((long) x & (long) y);
            case BIT_XOR: return (double) ((long) x ^ (long) y);
            case BIT_OR: return (double) ((long) x | (long) y);
            // Only values above 0 count as true, so -1 is false here.
            case LOGICAL_AND: return x > 0 && y > 0 ? 1.0 : 0.0;
            case LOGICAL_OR: return x > 0 || y > 0 ? 1.0 : 0.0;
            default: return ERROR_TOKEN;
        }
    }
}
