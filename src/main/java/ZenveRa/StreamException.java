package ZenveRa;

/**
 * An error while reading or writing a stream, with a numeric code.
 */
public class StreamException extends Exception {
    private final int code;

    public StreamException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
