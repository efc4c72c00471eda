package ZenveRa;

import java.nio.charset.StandardCharsets;

/**
 * Text to bytes in the driver's encoding, UTF-8.
 */
public class Encoding {
    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
