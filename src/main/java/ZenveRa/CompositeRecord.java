/*
 * Encodes and decodes a record of three fields under tag 48. encode writes first, second and third
 * into a scratch buffer, wraps it with the tag and copies the bytes out; decode reads the same
 * three fields in that order, each starting where the previous one ended.
 */
package ZenveRa;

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
    public void encode(final OutputBuffer out) throws QbException {
        final OutputBuffer content = new OutputBuffer();
        this.first.encode(content);
        this.second.encode(content);
        this.third.encode(content);
        content.wrapWithTag(super.tag);
        out.write(content.toByteArray());
    }
    
    @Override
    protected int decode(final byte[] data, final int offset) {
        final int next = this.first.parse(data, offset);
        // Stops at the first absent field and returns the offset its parse gave; finishDecode runs
        // only when all three fields are present.
        if (!this.first.present) {
            return next;
        }
        final int next2 = this.second.parse(data, next);
        if (!this.second.present) {
            return next2;
        }
        final int next3 = this.third.parse(data, next2);
        if (!this.third.present) {
            return next3;
        }
        return this.finishDecode(data, next3);
    }
}
