package ZenveRa;

import java.nio.file.Paths;
import java.util.Hashtable;

/**
 * The input of a script operation: its attributes, the folder its relative paths start from, and
 * the services it may use, by name (for example "file.service").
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
}
