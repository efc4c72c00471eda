package ZenveRa;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Stack;

/**
 * The state of one script request: its output, its named items and variables, the stack of
 * records that handlers read values from, and the handlers that take the rows the script produces.
 */
public class RequestContext {

    /** The body of the response and the scopes and kind of what is being written. */
    public static class Content {
        public byte[] body;
        public Stack<Object> scopes = new Stack<>();
        public String kind;
    }

    /** The entity sets of a data-service request: those being written, and all by name. */
    public static class State {
        public Stack<EntitySetRef> entitySetStack = new Stack<>();
        public Hashtable<String, EntitySetDef> entitySetsByName = new Hashtable<>();
    }

    /** A named value of the script. */
    public static class Variable {
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public OutputStream out;
    public final Content contentInfos = new Content();
    public final State state = new State();

    private final XmlElement node;
    private final Hashtable<String, ResultRow> items = new Hashtable<>();
    private final Hashtable<String, Variable> variables = new Hashtable<>();
    private final Stack<ResultRow> records = new Stack<>();
    private final Stack<Integer> locations = new Stack<>();
    private final Stack<ResponseHandler> handlers = new Stack<>();

    /**
     * @param node the script element the request runs, or null
     * @param out where the response goes, or null
     */
    public RequestContext(XmlElement node, OutputStream out) {
        this.node = node;
        this.out = out;
    }

    public XmlElement getNode() {
        return node;
    }

    /**
     * The item of that name, made empty on first use.
     */
    public ResultRow getItem(String name) {
        return items.computeIfAbsent(name, ResultRow::new);
    }

    /**
     * The variable of that name, made unset on first use.
     */
    public Variable getVariable(String name) {
        return variables.computeIfAbsent(name, n -> new Variable());
    }

    /**
     * base, or base followed by the first number that names no item or variable yet.
     */
    public String createVariableName(String base) {
        String name = base;
        for (int i = 1; items.containsKey(name) || variables.containsKey(name); i++) {
            name = base + i;
        }
        return name;
    }

    /**
     * A new empty record, kept as the item of that name.
     */
    public ResultRow createRecord(String name) {
        ResultRow record = new ResultRow(name);
        items.put(name, record);
        return record;
    }

    public void pushRecord(ResultRow record) {
        records.push(record);
    }

    public void popRecord() {
        records.pop();
    }

    /**
     * The record pushed last, or null when none is.
     */
    public ResultRow getCurrentRecord() {
        return records.isEmpty() ? null : records.peek();
    }

    /**
     * Records the script position being run, for error reports.
     */
    public void pushLocation(int location) {
        locations.push(location);
    }

    /**
     * Forgets the script positions recorded so far.
     */
    public void reset() {
        locations.clear();
    }

    /**
     * A filter that keeps the item named by the "_input" variable set to each row produced, or
     * null when that variable is unset.
     */
    public InputFilter createInputFilter() {
        String input = getVariable("_input").getValue();
        return StringUtils.isNullOrEmpty(input) ? null : new InputFilter(getItem(input));
    }

    /**
     * handler takes the rows written from now until the matching release.
     */
    public void addHandler(ResponseHandler handler) {
        handlers.push(handler);
    }

    /**
     * Undoes the last addHandler.
     */
    public void release() {
        if (!handlers.isEmpty()) {
            handlers.pop();
        }
    }

    /**
     * Passes a row the script produced to the handlers added, the last added first.
     */
    public void writeRow(ResultRow row) throws SqlException {
        for (int i = handlers.size() - 1; i >= 0; i--) {
            handlers.get(i).onRow(this, row);
        }
    }
}
