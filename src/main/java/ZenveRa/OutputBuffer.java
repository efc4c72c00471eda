package ZenveRa;

import java.io.ByteArrayOutputStream;

/**
 * Collects DER bytes; wrapWithTag makes what is there the content of one element.
 */
class OutputBuffer {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void write(byte[] data) {
        bytes.writeBytes(data);
    }

    /** Replaces the bytes with tag, DER length and the bytes (for example 0x30 0x03 ...). */
    public void wrapWithTag(int tag) {
        byte[] content = bytes.toByteArray();
        int length = content.length;
        bytes.reset();
        bytes.write(tag);
        if (length < 128) {
            bytes.write(length);
        }
        else {
            int octets = (39 - Integer.numberOfLeadingZeros(length)) / 8;
            bytes.write(0x80 | octets);
            for (int i = octets - 1; i >= 0; i--) bytes.write(length >>> (8 * i));
        }
        bytes.writeBytes(content);
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
