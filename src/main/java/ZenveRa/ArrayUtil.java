/*
 * Copies a byte range between arrays by delegating to System.arraycopy.
 */
package ZenveRa;

/**
 * Array helpers.
 */
class ArrayUtil {
    static void copy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }
}
