package ZenveRa;

/**
 * A key derivation or key encoding error, with a numeric code.
 */
public class KeyDerivationException extends CryptoException {
    public KeyDerivationException(int code, String message) {
        super(code, message);
    }
}
