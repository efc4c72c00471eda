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
		DataStream block = new DataStream();

		// Header, filter and include are written in this order into one block. decode reads them
		// back in the same order.
		header.encode(block);
		filter.encode(block);
		include.encode(block);
		block.setType(tag);

		out.writeBlock(block.getBuffer(), block.getStart(), block.getLength(), block.getType());
	}

	@Override
	public void decode(DataStream in) throws StreamException
	{
		// The three parts are read from the nested block and then the block is closed.
		DataStream block = in.readBlock();
		readHeader(block);
		header.decode(block);
		filter.decode(block);
		include.decode(block);
		block.closeBlock();
	}
}
