package ZenveRa;

/**
 * The bytes an AsnEncoder wrote.
 */
class EncodedData {
    final byte[] bytes;

    EncodedData(byte[] bytes) {
        this.bytes = bytes;
    }
}
