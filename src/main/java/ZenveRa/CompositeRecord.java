package ZenveRa;

/**
 * A DER SEQUENCE of exactly three fields; 48 is the SEQUENCE tag.
 */
class CompositeRecord extends DerElement
{
    DerField first;
    DerField second;
    DerField third;
    
    public CompositeRecord() {
        super();
        this.first = new DerField();
        this.second = new DerField();
        this.third = new DerField();
        super.tag = 48;
    }
    
    @Override
    public void encode(final OutputBuffer outputBuffer) throws QbException {
        // Children go into a separate buffer, so the whole body exists before it is wrapped with
        // the tag.
        final OutputBuffer outputBuffer2 = new OutputBuffer();
        this.first.encode(outputBuffer2);
        this.second.encode(outputBuffer2);
        this.third.encode(outputBuffer2);
        outputBuffer2.wrapWithTag(super.tag);
        outputBuffer.write(outputBuffer2.toByteArray());
    }
    
    @Override
    protected int decode(final byte[] array, final int n) {
        // Stops at the first absent field and returns the offset reached; finishDecode runs only
        // when all three are present.
        final int next = this.first.parse(array, n);
        if (!this.first.present) {
            return next;
        }
        final int next2 = this.second.parse(array, next);
        if (!this.second.present) {
            return next2;
        }
        final int next3 = this.third.parse(array, next2);
        if (!this.third.present) {
            return next3;
        }
        return this.finishDecode(array, next3);
    }
}
