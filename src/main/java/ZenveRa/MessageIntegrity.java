package ZenveRa;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * The X-AcctSyncMIC value: the Base64 SHA-256 digest of the request text's UTF-8 bytes, so the
 * Remote Connector can tell that the posted body is the one the headers were made for.
 */
class MessageIntegrity {
    public static String compute(String requestXml) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(digest.digest(Encoding.toBytes(requestXml)));
        }
        catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
