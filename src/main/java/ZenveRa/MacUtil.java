package ZenveRa;

import java.security.InvalidKeyException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates, keys and finishes MessageAuthCode objects.
 */
public class MacUtil {
    /** The algorithm is a JDK MAC name such as HMACSHA1 (any case). */
    public static MessageAuthCode create(String algorithm) throws CryptoException {
        return new MessageAuthCode(algorithm);
    }

    /** The MAC length in bits. */
    public static int getMacLength(MessageAuthCode m) {
        return m.mac.getMacLength() * 8;
    }

    public static void init(MessageAuthCode m, byte[] key) throws CryptoException {
        try {
            // An HMAC pads its key with zeros, so an empty key acts as one zero byte (which the key
            // spec accepts).
            m.mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, m.mac.getAlgorithm()));
        }
        catch (InvalidKeyException ex) {
            throw new CryptoException(202, "Invalid key: " + StringUtils.toMessage(ex));
        }
    }

    public static byte[] doFinal(MessageAuthCode m) {
        return m.mac.doFinal();
    }
}
