package ZenveRa;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Opens and deletes files of this machine for script operations.
 */
public class FileService {

    /**
     * @param mode "r"
     * @param create whether a missing file is made empty first
     */
    public InputStream openInput(String path, String mode, boolean create) throws IOException {
        if (create && !Files.exists(Paths.get(path))) {
            Files.createFile(Paths.get(path));
        }
        return new FileInputStream(path);
    }

    /**
     * @param mode "w" to replace the file's content, "a" to append to it
     * @param create whether missing parent folders are made
     */
    public OutputStream openOutput(String path, String mode, boolean create) throws IOException {
        Path parent = Paths.get(path).toAbsolutePath().getParent();
        if (create && parent != null) {
            Files.createDirectories(parent);
        }
        return new FileOutputStream(path, mode.startsWith("a"));
    }

    public void delete(String path) throws IOException {
        Files.delete(Paths.get(path));
    }
}
