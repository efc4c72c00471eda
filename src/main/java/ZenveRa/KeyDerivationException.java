package ZenveRa;

/**
 * An error while deriving key material or preparing its files, with a numeric code.
 */
public class KeyDerivationException extends Exception {
    private final int code;

    public KeyDerivationException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
