package ZenveRa;

class RequestAdapter extends StreamRecord
{
	HeaderRecord header = new HeaderRecord();
	FilterRecord filter = new FilterRecord();
	IncludeRecord include = new IncludeRecord();

	public RequestAdapter()
	{
		// Record type 48 is also stamped on the nested block in writeTo.
		recordType = 4 * 12;
	}

	@Override
	public void writeTo(DataStream out) throws StreamException
	{
		DataStream headerStream = new DataStream();

		// Header, filter and include are written in this order into one block. readFrom reads them
		// back in the same order.
		header.writeTo(headerStream);
		filter.writeTo(headerStream);
		include.writeTo(headerStream);
		headerStream.setType(recordType);

		out.writeBlock(headerStream.getBuffer(), headerStream.getStart(), headerStream.getEnd(), headerStream.getType());
	}

	@Override
	public void readFrom(DataStream in) throws StreamException
	{
		// The three parts are read from the nested block and then the block is closed.
		DataStream headerStream = in.readBlock();
		readHeader(headerStream);
		header.readFrom(headerStream);
		filter.readFrom(headerStream);
		include.readFrom(headerStream);
		headerStream.closeBlock();
	}
}
