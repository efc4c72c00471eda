package ZenveRa;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest on the JDK's MessageDigest, fed with the data given (null: none) and update.
 */
public class DigestHash {
    private final MessageDigest digest;

    public DigestHash(String algorithm, byte[] data) throws HashException {
        try {
            digest = MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new HashException(201, "Unsupported algorithm: " + algorithm);
        }
        if (data != null) digest.update(data);
    }

    public void update(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
    }

    /** The hash of the data so far; the digest starts again afterwards. */
    public byte[] digest() {
        return digest.digest();
    }
}
