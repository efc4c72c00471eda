package ZenveRa;

/**
 * An error to report to a TDS client: the daemon sends it as an ERROR token of this severity
 * (class) with the message.
 */
public class TdsException extends Exception {
    private final int severity;

    public TdsException(int severity, String message) {
        super(message);
        this.severity = severity;
    }

    public int getSeverity() {
        return severity;
    }
}
