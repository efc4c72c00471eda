package ZenveRa;

/**
 * A DER element with a tag, read with parse and written with encode. A plain element keeps its
 * content in value; a constructed one overrides decode (its content) and encode. parse sets present
 * once the whole element is read; with too little data, or another tag there, it returns the
 * offset reached without present, and can be called again.
 */
class DerElement {
    int tag = 0x04;
    byte[] value = new byte[0];
    boolean present = false;

    // Reads tag and length; the content is this element's decode.
    private final AsnDecoder reader = new AsnDecoder() {
        @Override
        protected int readValue(byte[] data, int offset) {
            return DerElement.this.decode(data, offset);
        }
    };

    public int parse(byte[] data, int offset) {
        if (present) return offset;
        reader.setExpectedTag(tag);
        try {
            int next = reader.decodeFrom(data, offset);
            present = reader.done;
            return next;
        }
        catch (StatusException ex) {
            reader.lengthKnown = false;
            return offset;
        }
    }

    protected int decode(byte[] data, int offset) {
        if (offset + reader.length > data.length) return offset;
        value = ByteUtil.copy(data, offset, reader.length);
        return finishDecode(data, offset + reader.length);
    }

    /** Ends the element (definite length) at offset. */
    public int finishDecode(byte[] data, int offset) {
        reader.done = true;
        return offset;
    }

    public void encode(OutputBuffer out) throws QbException {
        OutputBuffer element = new OutputBuffer();
        element.write(value);
        element.wrapWithTag(tag);
        out.write(element.toByteArray());
    }
}
