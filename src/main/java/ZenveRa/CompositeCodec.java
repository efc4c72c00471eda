package ZenveRa;

/**
 * Codec for a composite item made of a length part, an optional part and a
 * bit string part.
 */

class CompositeCodec extends Codec {
	LengthCodec primary = new LengthCodec();
	Codec secondary = new Codec();
	BitStringCodec tertiary = new BitStringCodec();
	private boolean flagParsed = false;

	public CompositeCodec() {
		// This tag is wrapped around the encoded parts by encode.
		tag = (byte) 0x30;
		secondary.setType(1);
	}

	/**
	 * Add the value to the OutputBuffer
	 * 
	 * @param w
	 *            the OutputBuffer to write to.
	 */

	@Override
	public void encode(OutputBuffer w) throws KeyDerivationException {
		// The parts go into a separate writer first so the tag can wrap their full content.
		OutputBuffer parts = new OutputBuffer();
		primary.encode(parts);

		if (secondary.isPresent())
			secondary.encode(parts);

		tertiary.encode(parts);
		parts.wrapWithTag(tag);
		w.write(parts.toByteArray());
	}

	@Override
	protected int decodeContent(byte[] source, int start) {

		// Decode the first part.

		int offset = primary.decode(source, start);

		// Decoding stops at any incomplete part; flagParsed keeps the flag from being read twice
		// across calls.
		if (!primary.decoded)
			return offset;

		// Read the flag if we have not already.

		if (!flagParsed) {
			// readFlag does not move offset, so the optional part is decoded from the same offset.
			if (offset < source.length)
				readFlag(source, offset);
			else
				return offset;
		}

		// Decode the optional part if there is one.

		if (secondary.isPresent() == true) {
			offset = secondary.decode(source, offset);
			if (!secondary.decoded)
				return offset;
		}

		// The last part.

		offset = tertiary.decode(source, offset);

		if (!tertiary.decoded)
			return offset;

		return finishDecode(source, offset);
	}

	private void readFlag(byte[] src, int start) {
		// Only a value of exactly 1 marks the optional part present.
		if (readUnsigned(src, start) == 1)
			secondary.setPresent(true);
		else
			secondary.setPresent(false);

		flagParsed = true;
	}

}
