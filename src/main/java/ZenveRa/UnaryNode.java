package ZenveRa;

/**
 * -x, !x (1 when x is not above 0, else 0) or ~x (on whole numbers) of an Expression.
 */
class UnaryNode extends Expression {
    private final int operator;
    private final Expression operand;

    UnaryNode(int operator, Expression operand, int flags) {
        super(flags);
        this.operator = operator;
        this.operand = operand;
    }

    public int getIndex() {
        return operand.getIndex();
    }

    protected Object evaluateValue(String[] record) throws ParseException {
        Object v = operand.evaluateValue(record);
        if (!isNumber(v)) {
            return ERROR_TOKEN;
        }
        double x = toDouble(v);
        switch (operator) {
            case UNARY_MINUS: return -x;
            case UNARY_NOT: return x > 0 ? 0.0 : 1.0;
            default: return (double) ~(long) x;
        }
    }
}
