package ZenveRa;

import java.io.File;

/**
 * Paths of this machine as shown in messages.
 */
public class LocalPath {

    /**
     * The path with this machine's separators; "" for null.
     */
    public static String toText(String path) {
        return path == null ? "" : new File(path).getPath();
    }
}
