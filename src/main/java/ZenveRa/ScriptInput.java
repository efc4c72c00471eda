package ZenveRa;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The input of a script operation: its attributes, the folder its relative paths start from, and
 * the services it may use, by name (for example "file.service"); and the output the operation
 * writes: rows (items) and named results.
 */
public class ScriptInput {
    private final ResultRow attributes;
    private final String directory;
    private final Hashtable<String, Object> services = new Hashtable<>();

    /**
     * @param directory the folder relative paths are resolved against, or null for the working
     *            folder
     */
    public ScriptInput(ResultRow attributes, String directory) {
        this.attributes = attributes;
        this.directory = directory;
    }

    public ResultRow getAttributes() {
        return attributes;
    }

    /**
     * The attribute's value, or null when it is unset.
     */
    public String getValue(String name) {
        return attributes.getValue(name);
    }

    /**
     * The path itself when absolute, else the path within the input's folder.
     */
    public String resolvePath(String path) {
        return directory == null ? path : Paths.get(directory).resolve(path).toString();
    }

    public Object getService(String name) {
        return services.get(name);
    }

    public void putService(String name, Object service) {
        services.put(name, service);
    }

    private final Map<String, Object> output = new HashMap<>();
    private final List<ResultRow> items = new ArrayList<>();
    private ResultRow item = new ResultRow();

    /**
     * The operation's named results besides its rows, such as "data:connection".
     */
    public Map<String, Object> getOutput() {
        return output;
    }

    /**
     * The output row being filled.
     */
    public ResultRow getItem() {
        return item;
    }

    public void setAttribute(String name, String value) {
        item.set(name, value);
    }

    /**
     * Ends the output row being filled: it joins the rows written, and an empty one follows.
     */
    public void pushItem() {
        items.add(item);
        item = new ResultRow();
    }

    /**
     * The output rows written, in order.
     */
    public List<ResultRow> getItems() {
        return items;
    }
}
