package ZenveRa;

class BinaryCodec extends ContentBase {

	HeaderCodec headerCodec = new HeaderCodec();

	PayloadCodec payloadCodec = new PayloadCodec();

	ContentItem checksumCodec = new ContentItem();
	
	public BinaryCodec(){
		super();
		
		// Every encoded section is stamped with this 48-byte header size.
		this.headerSize = 48;
	}

		
  @Override
  public void encode(DataStream stream) throws StreamException{

    DataStream encodedStream = new DataStream();

    // Header, payload and checksum are written in the same order that decode reads them.
    this.headerCodec.encode(encodedStream);
    this.payloadCodec.encode(encodedStream);

    this.checksumCodec.encode(encodedStream);

    encodedStream.setHeaderSize(this.headerSize);

    stream.write(encodedStream.getData(), encodedStream.getOffset(), encodedStream.getLength(), encodedStream.getCount());
  }
  
  @Override
  public void decode(DataStream stream) throws StreamException{
    // Decoding works on one section read from the stream, finished after the checksum.
    DataStream encodedStream = stream.readSection();

    this.readHeader(encodedStream);

    this.headerCodec.decode(encodedStream);
    this.payloadCodec.decode(encodedStream);

    this.checksumCodec.decode(encodedStream);

    encodedStream.finish();
  }
}
