package ZenveRa;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The body of a TDS message being written: numbers little-endian, text as UTF-16LE.
 * TdsCommand.sendPacket cuts what it holds into packets and empties it.
 */
public class PacketWriter {
    private byte[] data = new byte[1024];
    private int size;

    private void ensure(int more) {
        if (size + more > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + more));
        }
    }

    public void writeByte(int b) {
        ensure(1);
        data[size++] = (byte) b;
    }

    public void writeShort(int v) {
        writeByte(v);
        writeByte(v >> 8);
    }

    public void writeInt(int v) {
        writeShort(v);
        writeShort(v >> 16);
    }

    public void writeLong(long v) {
        writeInt((int) v);
        writeInt((int) (v >> 32));
    }

    public void writeBytes(byte[] b) {
        ensure(b.length);
        System.arraycopy(b, 0, data, size, b.length);
        size += b.length;
    }

    /** Text as UTF-16LE, without a length. */
    public void writeText(String s) {
        writeBytes(s.getBytes(StandardCharsets.UTF_16LE));
    }

    /** Text with its length in characters in one byte (B_VARCHAR). */
    public void writeByteText(String s) {
        String t = s == null ? "" : s;
        writeByte(t.length());
        writeText(t);
    }

    /** Text with its length in characters in two bytes (US_VARCHAR). */
    public void writeShortText(String s) {
        String t = s == null ? "" : s;
        writeShort(t.length());
        writeText(t);
    }

    int size() {
        return size;
    }

    byte[] buffer() {
        return data;
    }

    /** Drops the first n bytes, once they have been sent. */
    void consume(int n) {
        System.arraycopy(data, n, data, 0, size - n);
        size -= n;
    }
}
