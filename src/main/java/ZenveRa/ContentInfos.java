package ZenveRa;

import java.util.Vector;

class ContentInfos extends ContentBase
{
	Vector items = new Vector();

	public ContentInfos()
	{
		tag = 48;
	}

	public void addItem(ContentItem item)
	{
		items.add(item);
	}

	/// <summary>
	/// Enumerates the ContentItem list and asks each ContentItem to render
	/// on a child datastream. The child data is surrounded by this object's
	/// tag and appended to the datastream parameter.
	/// </summary>
	/// <param name="ds">A DataStream to which this object writes.</param>
	@Override
	public void encode(DataStream ds) throws StreamException
	{
		// Items are written to a separate stream first, so the whole list is wrapped in one tag.
		// An empty list still writes the tag.
		DataStream dsChild = new DataStream();
		for (int i = 0; i < items.size(); i++)
		{
			// The Vector is untyped, so any entry that is not a ContentItem stops the write with
			// error 222.
			if (!(items.get(i) instanceof ContentItem)) 
				throw new StreamException(222, "Type validation error in ContentInfos.");
			((ContentItem) items.get(i)).encode(dsChild);
		}
		dsChild.setType(tag);
		ds.writeBlock(dsChild.getBuffer(), dsChild.getStart(), dsChild.getLength(), dsChild.getType());
	}

	/// <summary>
	/// Reads the tagged child stream from the datastream parameter and asks a new
	/// ContentItem to instantiate from each entry of it.
	/// </summary>
	/// <param name="ds">The input DataStream from which this object reads.</param>
	@Override
	public void decode(DataStream ds) throws StreamException
	{
		DataStream dsData = ds.readBlock();
		readHeader(dsData);

		// The previous items are replaced, not added to. An empty child stream gives an empty
		// list.
		items = new Vector();
		while (!dsData.atEnd()) 
		{
			ContentItem item = new ContentItem();
			item.decode(dsData);
			items.add(item);
		}
		dsData.closeBlock();
	}

}
