package ZenveRa;

import java.util.Hashtable;
import java.util.Vector;
import java.util.function.Supplier;

/**
 * A step of a script that writes a response. A handler made with a name runs the body of the
 * handler registered under that name; the methods of ResponseHandler do nothing unless a subclass
 * writes them.
 */
public abstract class BaseHandler implements ResponseHandler {
    private static final Hashtable<String, BaseHandler> registered = new Hashtable<>();

    protected String name;
    protected String inputName;
    protected Vector<ResultRow> rows = new Vector<>();
    /** The handler registered under this one's name. */
    protected BaseHandler handler;
    /** The settings that take the rows of this handler's body. */
    public Supplier<ResultSettings> provider;

    /**
     * A body handler, to be registered under a name.
     */
    protected BaseHandler() {
    }

    /**
     * @param name the name the handler to run is registered under
     * @param inputName the name of the item that holds each row the body produces
     * @exception SqlException when no handler is registered under name
     */
    protected BaseHandler(String name, String inputName) throws SqlException {
        this.name = name;
        this.inputName = inputName;
        this.handler = name == null ? null : registered.get(name);
        if (handler == null) {
            throw new SqlException("rsb:handler", "No handler is registered as " + name + ".");
        }
    }

    protected BaseHandler(String name) throws SqlException {
        this(name, name);
    }

    public static void register(String name, BaseHandler handler) {
        registered.put(name, handler);
    }

    /**
     * Writes the body.
     */
    public void execute(RequestContext context, boolean filterFirstRequest) throws SqlException {
        writeBody(context);
    }

    public void writeBody(RequestContext context) throws SqlException {
    }

    public void onRow(RequestContext context, ResultRow row) throws SqlException {
    }

    public void finish(RequestContext context) throws SqlException {
    }

    public void writeError(RequestContext context, SqlException error) throws SqlException {
    }
}
