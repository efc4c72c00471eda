package ZenveRa;

/**
 * A DER element with a tag, read with decode and written with encode. A plain codec keeps its
 * content in value; a constructed one overrides decodeContent and encode. decode sets decoded once
 * the whole element is read; with too little data, or another tag there, it returns the offset
 * reached without decoded, and can be called again. An optional element is written only when
 * present.
 */
class Codec {
    int tag = 0x04;
    byte[] value = new byte[0];
    boolean decoded = false;
    private boolean present = false;

    // Reads tag and length; the content is this codec's decodeContent.
    private final AsnDecoder reader = new AsnDecoder() {
        @Override
        protected int readValue(byte[] data, int offset) {
            return Codec.this.decodeContent(data, offset);
        }
    };

    public void setType(int type) {
        tag = type;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public int decode(byte[] data, int offset) {
        if (decoded) return offset;
        reader.setExpectedTag(tag);
        try {
            int next = reader.decodeFrom(data, offset);
            decoded = reader.done;
            return next;
        }
        catch (StatusException ex) {
            reader.lengthKnown = false;
            return offset;
        }
    }

    protected int decodeContent(byte[] data, int offset) {
        if (offset + reader.length > data.length) return offset;
        value = ByteUtil.copy(data, offset, reader.length);
        return finishDecode(data, offset + reader.length);
    }

    /** Ends the element (definite length) at offset. */
    public int finishDecode(byte[] data, int offset) {
        reader.done = true;
        return offset;
    }

    /** The byte at offset, 0 to 255. */
    protected int readUnsigned(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public void encode(OutputBuffer out) throws KeyDerivationException {
        OutputBuffer element = new OutputBuffer();
        element.write(value);
        element.wrapWithTag(tag);
        out.write(element.toByteArray());
    }
}
