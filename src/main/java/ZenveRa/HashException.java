package ZenveRa;

/**
 * An error of a message digest, with a numeric code.
 */
public class HashException extends Exception {
    private final int code;

    public HashException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
