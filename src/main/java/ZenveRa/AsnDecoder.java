/*
 * Decodes one tag-length-value element in BER form from a byte array into value, and re-encodes
 * value under expectedTag through AsnEncoder. decodeFrom can be called again as more data arrives.
 * readHeader leaves lengthKnown false until the tag and the whole length field are present, and
 * readValue leaves done false until every value byte is present, so the fields carry progress
 * between calls. Only definite lengths are decoded; an indefinite length is recognised, but the
 * value step then throws. Subclasses hook onComplete, which decodeFrom calls when it finishes an
 * element.
 */
package ZenveRa;

class AsnDecoder
{
	/**
	 * When checkTag is set, this is compared with the decoded tag. encodeTo always writes value
	 * under it.
	 */
	int expectedTag = 0x05;
	byte[] value = new byte[0];

	boolean checkTag = true;
	boolean definiteLength = true;

	/**
	 * Counts the tag byte, the length byte and any long-form length octets; for 04 82 01 00 it is
	 * 4.
	 */
	int headerLength = 0;

	// DECODER SPECIFIC.
	int tag = 0;
	int length = 0;
	boolean indefinite = false;
	boolean lengthKnown = false;
	boolean done = false;

	public void setExpectedTag(int value) { this.expectedTag = value; }

	public void setCheckTag(boolean value) { this.checkTag = value; }
	
	public void setDefiniteLength(boolean value) { this.definiteLength = value; }

	public boolean isDefiniteLength() { return definiteLength; }

	public void encodeTo(AsnEncoder encoder) throws StatusException
	{
		encoder.writeElement(value, expectedTag); 
	}

	public void decode(byte[] data) throws StatusException
	{
		decodeFrom(data, 0);
		// The whole element must be in data. If the header or value bytes run short, done stays
		// false and this throws 447.
		if (!done) throw new StatusException(447, "No more data.");
	}

	public int decodeFrom(byte[] data, int offset) throws StatusException
	{
		// Once the element is finished, later calls consume nothing and return the offset
		// unchanged.
		if (done) return offset;

		if (!lengthKnown)
		{
			offset = readHeader(data, offset);
			// When the header is incomplete, the returned offset lets the caller retry from the
			// same place once more bytes arrive.
			if (!lengthKnown) return offset;
			if (checkTag) checkExpectedTag();
			// A zero definite length finishes at once, once the tag is checked.
			if (!indefinite && length == 0) { done = true; onComplete(); return offset; }
		}

		offset = readValue(data, offset);

		if (done) onComplete();

		return offset;
	}

	protected int readValue(byte[] data, int offset) throws StatusException
	{
		if (indefinite)
		{
			throw new StatusException(702, "Not implemented.");
		}

		// When the value bytes are short, the offset is returned unchanged and done stays false,
		// so a later call must pass the offset of the value's first byte.
		if (lengthKnown && offset + length <= data.length)
		{
			value = ByteUtil.copy(data, offset, length);

			offset += length;
			done = true;
			offset = readEndOfContents(data, offset);
		}

		return offset;
	}

	protected void onComplete() { }

	public int readHeader(byte[] data, int offset) throws StatusException
	{
		// A header needs at least the tag byte and the first length byte.
		if (data.length - offset < 2) return offset;

		tag = readUnsigned(data, offset++);
		int headerBytes = 1;

		// All five low tag bits set marks the multi-byte tag form, which is rejected.
		if ((tag & 31) == 31) throw new StatusException(305, "Unsupported version.");

		int lenByte = readUnsigned(data, offset++);
		++headerBytes;
		// A zero tag (ignoring bit 32) with a zero length is an end-of-contents pair.
		done = ((tag & ~32) == 0 && lenByte == 0);
		// done is set here without lengthKnown, so decodeFrom returns before the value step and
		// does not call onComplete.
		if (done)
		{
			return offset;
		}

		// When the high bit is set, the length is in long form and the low seven bits count the
		// length octets; 0x82 means two octets follow.
		if ((lenByte & 128) > 0)
		{
			// Calculate length octets needed.
			byte octets = (byte) (lenByte & ~128);

			// Detect indefinite length mode.
			indefinite = octets == 0;
			if (indefinite)
			{
				lengthKnown = true;
				return offset;
			}

			// More than four octets could not fit in an int.
			if (octets > 4) throw new StatusException(446, "Error decoding.");

			length = 0;
			// When the length octets are incomplete, this rewinds over the tag and length byte,
			// and lengthKnown stays false, so a retry rereads the whole header.
			if (offset + octets > data.length)
				return offset - 2;

			// Read each length octet. Octets form a numeric value.
			for (int i = 0; i < octets; i++, ++headerBytes)
			{
				// The octets are read big-endian: 01 00 gives 256.
				length = (length << 8) | readUnsigned(data, offset++);
			}
			// Four octets with the top bit set overflow to a negative int and are rejected.
			if (length < 0) throw new StatusException(446, "Error decoding.");
		}
		else
		{
			// In short form the byte itself is the length, from 0 to 127.
			length = lenByte;
		}

		this.lengthKnown = true;
		this.headerLength = headerBytes;

		return offset;
	}

	protected int readUnsigned(byte[] data, int offset)
	{
		// The mask makes 0x80 read as 128 instead of -128.
		return data[offset] & 0xFF;
	}

	public byte[] getBytes() throws StatusException { return encode().bytes; }

	public EncodedData encode() throws StatusException { AsnEncoder encoder = new AsnEncoder(); encodeTo(encoder); return encoder.finish(); }

	protected void checkExpectedTag() throws StatusException
	{
		// Masking 0x20 lets the primitive and constructed forms of a tag match: an expected 0x05
		// accepts a found 0x25.
		if ((tag & ~32) != (expectedTag & ~32))
		{
			throw new StatusException(222, "ASN type mismatch. Expected: " + expectedTag + " Found: " + tag);
		}
	}

	/**
	 * After decoding with checkTag off, this makes encode write back the tag that was actually
	 * found.
	 */
	public void adoptTag() { this.expectedTag = this.tag; }

	public int readEndOfContents(byte[] data, int offset) throws StatusException
	{
		// In definite mode nothing is read; only done is set.
		if (indefinite)
		{
			// Short circuit on NULL/end of packet.
			if (offset + 1 >= data.length) return offset;

			// Detect end of contents markers.
			if (readUnsigned(data, offset) != 0 || readUnsigned(data, offset + 1) != 0)
			{
				throw new StatusException(446, "Error decoding.");
			}

			offset += 2;
		}

		// Mark processing done.
		done = true;
		return offset;
	}
}
