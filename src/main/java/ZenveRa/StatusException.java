package ZenveRa;

/**
 * An error with a numeric status code, raised by the network and encoding helpers.
 */
public class StatusException extends Exception {
    private final int code;

    public StatusException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
