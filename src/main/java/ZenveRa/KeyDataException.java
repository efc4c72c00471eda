package ZenveRa;

/**
 * An error in key material or field data, with a numeric code.
 */
public class KeyDataException extends Exception {
    private final int code;

    public KeyDataException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
