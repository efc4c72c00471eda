/*
 * Encodes and decodes a composite value as one tagged block holding three nested parts in a fixed
 * order: header, payload, then checksum item. encode builds the parts in a fresh DataStream and
 * writes it into the caller's stream as a single block. decode reads that block back and decodes
 * the parts in the same order, so the two sequences must stay in step.
 */
package ZenveRa;

class BinaryCodec extends ContentBase {

	HeaderCodec headerCodec = new HeaderCodec();

	PayloadCodec payloadCodec = new PayloadCodec();

	ContentItem checksumCodec = new ContentItem();
	
	public BinaryCodec(){
		super();
		
		// Every encoded section is stamped with this tag (48, SEQUENCE).
		this.tag = 48;
	}

		
  @Override
  public void encode(DataStream stream) throws StreamException{

    DataStream encodedStream = new DataStream();

    this.headerCodec.encode(encodedStream);
    this.payloadCodec.encode(encodedStream);

    this.checksumCodec.encode(encodedStream);

    encodedStream.setType(this.tag);

    stream.writeBlock(encodedStream.getBuffer(), encodedStream.getStart(), encodedStream.getLength(), encodedStream.getType());
  }
  
  @Override
  public void decode(DataStream stream) throws StreamException{
    DataStream encodedStream = stream.readBlock();

    this.readHeader(encodedStream);

    this.headerCodec.decode(encodedStream);
    this.payloadCodec.decode(encodedStream);

    this.checksumCodec.decode(encodedStream);

    encodedStream.closeBlock();
  }
}
