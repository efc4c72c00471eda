package ZenveRa;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;

/**
 * The connection's log (settings Logfile, Verbosity, MaxLogFileSize). Verbosity 1 writes errors,
 * warnings and the steps of each request; 2 and more also debug lines (QbRequestWorker adds the
 * request and response documents from 2 on). A file that would grow past MaxLogFileSize bytes
 * (a number, or with KB, MB or GB) is moved to name.1 and a new one begun.
 */
class FileLogger extends AbstractLogger implements Logger {
    private final File file;
    private final long maxSize;

    private FileLogger(String path, int level, long maxSize) {
        super(level);
        this.file = new File(path);
        this.maxSize = maxSize;
    }

    /**
     * The log the settings ask for; null when Logfile is empty.
     */
    static FileLogger create(Provider provider) {
        String path = provider.getProperty("Logfile");
        if (StringUtils.isNullOrEmpty(path)) {
            return null;
        }
        int verbosity = (int) StringUtils.toDouble(provider.getProperty("Verbosity"), 1);
        int level = verbosity <= 0 ? LEVEL_OFF : Math.min(verbosity + 2, LEVEL_DEBUG);
        String size = provider.getProperty("MaxLogFileSize").trim().toUpperCase();
        long unit = size.endsWith("GB") ? 1L << 30 : size.endsWith("MB") ? 1L << 20 : size.endsWith("KB") ? 1L << 10 : 1;
        double count = StringUtils.toDouble(unit == 1 ? size : size.substring(0, size.length() - 2).trim(), -1);
        return new FileLogger(path, level, count > 0 ? (long) (count * unit) : 100L << 20);
    }

    @Override
    protected synchronized void write(String s) {
        String line = LocalDateTime.now() + " " + s + System.lineSeparator();
        try {
            if (file.length() > 0 && file.length() + line.length() > maxSize) {
                File old = new File(file.getPath() + ".1");
                old.delete();
                file.renameTo(old);
            }
            try (FileWriter out = new FileWriter(file, true)) {
                out.write(line);
            }
        } catch (IOException e) {
            // A log that cannot be written does not stop the statement.
        }
    }

    @Override
    protected void writeError(String s) {
        write(s);
    }

    public void debug(String text) { log(LEVEL_DEBUG, text); }
    public void info(String text) { log(LEVEL_INFO, text); }
    public void warn(String text) { log(LEVEL_WARN, text); }
    public void error(String text) { log(LEVEL_ERROR, text); }

    public void log(int level, String message) {
        logMessage(null, message, null, level);
    }
}
