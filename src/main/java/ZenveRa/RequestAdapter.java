package ZenveRa;

class RequestAdapter extends ContentBase
{
	HeaderRecord header = new HeaderRecord();
	FilterRecord filter = new FilterRecord();
	IncludeRecord include = new IncludeRecord();

	public RequestAdapter()
	{
		// Record type 48 is also stamped on the nested block in encode.
		tag = 4 * 12;
	}

	@Override
	public void encode(DataStream out) throws StreamException
	{
		DataStream headerStream = new DataStream();

		// Header, filter and include are written in this order into one block. decode reads them
		// back in the same order.
		header.encode(headerStream);
		filter.encode(headerStream);
		include.encode(headerStream);
		headerStream.setType(tag);

		out.writeBlock(headerStream.getBuffer(), headerStream.getStart(), headerStream.getLength(), headerStream.getType());
	}

	@Override
	public void decode(DataStream in) throws StreamException
	{
		// The three parts are read from the nested block and then the block is closed.
		DataStream headerStream = in.readBlock();
		readHeader(headerStream);
		header.decode(headerStream);
		filter.decode(headerStream);
		include.decode(headerStream);
		headerStream.closeBlock();
	}
}
