package ZenveRa;

class CompositeFieldCodec extends DerElement{
	StringFieldCodec headerCodec = new StringFieldCodec();
	IntFieldCodec bodyCodec = new IntFieldCodec();
	LongFieldCodec trailerCodec = new LongFieldCodec();
	public CompositeFieldCodec(){
		// The SEQUENCE tag that wraps the encoded fields.
		this.tag = 48;
	}
	//@category Generating
	@Override
	public void encode(OutputBuffer packet) throws QbException{
		// The fields are encoded into their own buffer so the tag wraps them alone, not bytes
		// already in packet.
		OutputBuffer x = new OutputBuffer();
		this.headerCodec.encode(x);
		this.bodyCodec.encode(x);
		this.trailerCodec.encode(x);
		// Wrap with the SEQUENCE tag
		x.wrapWithTag(this.tag);
		packet.write(x.toByteArray());
	}
	//@category Parsing
	@Override
	protected int decode(byte[] stream, int cursor){
		// Each field is parsed only after the previous one completes. An incomplete field returns
		// the cursor reached so far, and finishDecode runs only when all three are complete.
		cursor = this.headerCodec.parse(stream, cursor);
		if(!this.headerCodec.present){ return cursor; }
		cursor = this.bodyCodec.parse(stream, cursor);
		if(!this.bodyCodec.present){ return cursor; }
		cursor = this.trailerCodec.parse(stream, cursor);
		if(!this.trailerCodec.present){ return cursor; }
		return this.finishDecode(stream, cursor);
	}
}
