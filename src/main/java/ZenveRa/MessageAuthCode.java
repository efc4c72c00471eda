package ZenveRa;

import java.security.NoSuchAlgorithmException;
import javax.crypto.Mac;

/**
 * A message authentication code on the JDK's Mac; MacUtil keys it and finishes it.
 */
public class MessageAuthCode {
    final Mac mac;

    MessageAuthCode(String algorithm) throws CryptoException {
        try {
            mac = Mac.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new CryptoException(201, "Unsupported algorithm: " + algorithm);
        }
    }

    public void reset() {
        mac.reset();
    }

    public void update(byte[] data, int offset, int length) {
        mac.update(data, offset, length);
    }
}
