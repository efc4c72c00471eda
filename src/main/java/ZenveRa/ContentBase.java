package ZenveRa;

/**
 * A DER element over a DataStream. A plain element keeps its content in value; a constructed one
 * overrides encode and decode.
 */
class ContentBase {
    int tag = 0x04;
    byte[] value = new byte[0];

    public void encode(DataStream stream) throws StreamException {
        stream.writeBlock(value, 0, value.length, tag);
    }

    public void decode(DataStream stream) throws StreamException {
        DataStream block = stream.readBlock();
        readHeader(block);
        value = ByteUtil.copy(block.getBuffer(), block.getStart(), block.getLength());
    }

    /** Checks that a block read from a stream has this element's tag. */
    protected void readHeader(DataStream block) throws StreamException {
        if (block.getType() != tag)
            throw new StreamException(222, "ASN type mismatch. Expected: " + tag + " Found: " + block.getType());
    }
}
