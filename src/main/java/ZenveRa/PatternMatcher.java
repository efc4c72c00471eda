package ZenveRa;

/**
 * A pattern given in a script attribute. A name in square brackets, such as "[code]", stands for
 * that value of the current record, read each time the pattern is evaluated.
 */
public class PatternMatcher {
    private final String pattern;
    private final XmlElement element;

    public PatternMatcher(String pattern, XmlElement element) {
        this.pattern = pattern;
        this.element = element;
    }

    public boolean isDynamic() {
        return pattern.indexOf('[') >= 0;
    }

    /**
     * The pattern with each bracketed name replaced by its value ("" when unset).
     */
    public String evaluate(RequestContext context) throws SqlException {
        StringBuilder text = new StringBuilder();
        ResultRow record = context.getCurrentRecord();
        int from = 0;
        int open;
        while ((open = pattern.indexOf('[', from)) >= 0) {
            int close = pattern.indexOf(']', open);
            if (close < 0) {
                throw new LocatedException("rsb:pattern", "The pattern " + pattern + " has no closing ].", element);
            }
            String value = record == null ? null : record.getValue(pattern.substring(open + 1, close));
            text.append(pattern, from, open).append(value == null ? "" : value);
            from = close + 1;
        }
        return text.append(pattern.substring(from)).toString();
    }
}
