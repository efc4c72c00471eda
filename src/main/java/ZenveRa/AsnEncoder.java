package ZenveRa;

/**
 * Writes whole elements (tag, length, value) one after another.
 */
class AsnEncoder extends OutputBuffer {
    public void writeElement(byte[] value, int tag) {
        OutputBuffer element = new OutputBuffer();
        element.write(value);
        element.wrapWithTag(tag);
        write(element.toByteArray());
    }

    public EncodedData finish() {
        return new EncodedData(toByteArray());
    }
}
