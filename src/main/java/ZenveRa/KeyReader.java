package ZenveRa;

/**
 * Reads key data made of blobs, each a four-byte big-endian length and that many bytes (as in an
 * SSH public key).
 */
class KeyReader {
    private final byte[] data;
    private int offset;

    KeyReader(byte[] data) {
        this.data = data;
    }

    byte[] readBlob() throws KeyDataException {
        if (data.length - offset < 4) throw new KeyDataException(280, "Key data ended early.");
        int length = ByteUtil.readInt(data, offset, 4);
        if (length < 0 || data.length - offset - 4 < length) throw new KeyDataException(280, "Key data ended early.");
        byte[] blob = ByteUtil.copy(data, offset + 4, length);
        offset += 4 + length;
        return blob;
    }
}
