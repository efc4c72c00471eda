package ZenveRa;

/**
 * An error of a MAC, cipher or key derivation, with a numeric code.
 */
public class CryptoException extends Exception {
    private final int code;

    public CryptoException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
