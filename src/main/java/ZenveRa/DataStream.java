package ZenveRa;

/**
 * DER bytes read and written as blocks (tag, length, content). writeBlock appends one block;
 * readBlock reads the next one as a stream of its own whose type is the block's tag.
 */
class DataStream {
    private byte[] buffer;
    private int position;
    private int type;

    public DataStream() {
        this(new byte[0]);
    }

    public DataStream(byte[] data) {
        buffer = data;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getStart() {
        return 0;
    }

    public int getLength() {
        return buffer.length;
    }

    /** Appends length bytes of data from offset as one block with the given tag. */
    public void writeBlock(byte[] data, int offset, int length, int tag) {
        OutputBuffer all = new OutputBuffer();
        all.write(buffer);
        AsnEncoder block = new AsnEncoder();
        block.writeElement(ByteUtil.copy(data, offset, length), tag);
        all.write(block.toByteArray());
        buffer = all.toByteArray();
    }

    public DataStream readBlock() throws StreamException {
        AsnDecoder element = new AsnDecoder();
        element.setCheckTag(false);
        try {
            position += element.decodeFrom(ByteUtil.copy(buffer, position, buffer.length - position), 0);
        }
        catch (StatusException ex) {
            throw new StreamException(ex.getCode(), ex.getMessage());
        }
        if (!element.done) throw new StreamException(447, "No more data.");
        DataStream block = new DataStream(element.value);
        block.type = element.tag;
        return block;
    }

    public boolean atEnd() {
        return position >= buffer.length;
    }

    /** Ends reading a block; bytes left over are an error. */
    public void closeBlock() throws StreamException {
        if (!atEnd()) throw new StreamException(446, "Error decoding.");
    }
}
