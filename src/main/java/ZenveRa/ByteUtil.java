package ZenveRa;

import java.nio.charset.StandardCharsets;

/**
 * Byte-array helpers.
 */
public class ByteUtil {
    public static byte[] copy(byte[] data, int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return part;
    }

    /**
     * One byte per character (ISO-8859-1).
     */
    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static String readString(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.ISO_8859_1);
    }

    /**
     * A big-endian unsigned integer of the given number of bytes.
     */
    public static int readInt(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    /**
     * Whether two texts are equal, both null included.
     */
    public static boolean matches(String text, String search) {
        return text == null ? search == null : text.equals(search);
    }
}
