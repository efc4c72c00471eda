package ZenveRa;

class CompositeCodec extends BinaryCodec{
	StringFieldCodec headerCodec = new StringFieldCodec();
	IntFieldCodec bodyCodec = new IntFieldCodec();
	LongFieldCodec trailerCodec = new LongFieldCodec();
	public CompositeCodec(){
		// Byte count that the encoded fields are padded to.
		this.size = 48;
	}
	//@category Generating
	@Override
	public void encode(OutputBuffer packet) throws QbException{
		// The fields are encoded into their own buffer so the padding covers them alone, not bytes
		// already in packet.
		OutputBuffer x = new OutputBuffer();
		this.headerCodec.encode(x);
		this.bodyCodec.encode(x);
		this.trailerCodec.encode(x);
		// Force to field-specific number of bytes
		x.padTo(this.size);
		packet.append(x.toByteArray());
	}
	//@category Parsing
	@Override
	protected int decode(byte[] stream, int cursor){
		// Each field is parsed only after the previous one completes. An incomplete field returns
		// the cursor reached so far, and parseTrailing runs only when all three are complete.
		cursor = this.headerCodec.parse(stream, cursor);
		if(!this.headerCodec.complete){ return cursor; }
		cursor = this.bodyCodec.parse(stream, cursor);
		if(!this.bodyCodec.complete){ return cursor; }
		cursor = this.trailerCodec.parse(stream, cursor);
		if(!this.trailerCodec.complete){ return cursor; }
		return this.parseTrailing(stream, cursor);
	}
}
