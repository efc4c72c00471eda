package ZenveRa;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Text helpers of the transport. Responses are UTF-8; the alternate decoding, used for point of
 * sale responses, reads one byte per character (ISO-8859-1).
 */
class TextUtils {
    public static String decode(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static String decodeAlternate(byte[] data) {
        return ByteUtil.readString(data, 0, data.length);
    }

    public static String decodeRange(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }

    public static String decodeRangeAlternate(byte[] data, int offset, int length) {
        return ByteUtil.readString(data, offset, length);
    }

    public static String substring(String s, int start, int end) {
        return s.substring(start, end);
    }

    public static String substringFrom(String s, int start) {
        return s.substring(start);
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
