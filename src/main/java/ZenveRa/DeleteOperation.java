package ZenveRa;

public class DeleteOperation extends QuickbooksOperation implements ScriptOperation {
	
	/**
	 * The id is checked before the request is sent. With raw XML the response is written
	 * unparsed, and id is not required.
	 */
	public void delete(ScriptInput input) throws SqlException {
		initialize(input);
		
		QbResponse response = new QbResponse();
		String id = input.getValue("id");
			
		if (!super.isRawXmlResult(response) && (id == null || id.equals(""))) {
			throw new OperationException("The id must be specified.");
		}
		
		// SEND THE MESSAGE TO THE QUICKBOOKS PROCESSOR
		sendRequest(request, response);

		if (!super.isRawXmlResult(response)) {		
			response.setObjectId(id);

			// Process the response
			processResponse(request, response);
									
			// Prepare the output message
			response.prepareOutput();

			this.writeResult("Object deleted successfully.", response, false);
		}
		
	} //end delete
	
	/**
	 * Returns the info markup that declares this operation's inputs.
	 */
	public String getInfo() {
		StringBuffer info = new StringBuffer();
		
		info.append("<rsb:info                         desc='Generic delete, applicable to all objects in your Quickbooks account.'>");
		info.append(commonInputs);
		info.append(connectionInputs);
		info.append("<rsb:input name=objectname    desc='The name of the object being added. It must be exactly as found in the QuickBooks SDK documentation. For instance: Customer, ItemService etc.'/>");
		info.append("<rsb:input name=objecttype    desc='The type of the object being added. List for list items, or Txn for transaction items. Note that the name of the object&apos;s Id property determines the object type: List items have a ListID property, and transaction items have a TxnID property.' Values='List, Txn' def='List'/>");
		info.append("<rsb:input name=id                desc='The id of the object to delete.'/>");
		info.append("<rsb:input name=rawxml            desc='The raw xml to send to Quickbooks processor. If the rawxml is set, the other properties will be ignored and the output will be the unparsed response xml. ' />");
		info.append("</rsb:info>");

		return info.toString();
	} //end getInfo
	
} //end class definition
