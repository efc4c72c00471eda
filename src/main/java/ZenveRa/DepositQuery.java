/*
 * Looks up one deposit by id as a script operation. processRequest checks the id and then runs the
 * inherited initialize, prepare and execute steps, with the id placed on the response between
 * prepare and execute. getInfo returns markup that describes the inputs and outputs from shared
 * fragments and deposit-specific entries.
 */
package ZenveRa;

public class DepositQuery extends QuickbooksOperation implements ScriptOperation
{
	public void processRequest(ScriptInput input) throws SqlException
	{
		QbResponse response = new QbResponse();

		initialize(input);
		String id = input.getValue("id");
		// A missing or empty id throws before prepare, so no request is prepared or executed.
		if (id == null || id.equals(""))
			throw new ValidationException("Please enter the ID of the Deposit you want to retrieve.");

		prepare(input, response);
		// The id is set after prepare, so execute receives a response that already carries it.
		response.setObjectId(id);
		execute(input, response);
	}

	public String getInfo()
	{
		StringBuffer text = new StringBuffer();

		// The markup is built by plain string concatenation. The inherited fragments commonInputs,
		// searchInputs and commonOutputs are placed at fixed points between the deposit entries.
		text.append("<rsb:info ");
		text.append("              desc='Searches Deposit in QuickBooks by id.'>");
		text.append(commonInputs);
		text.append(searchInputs);

		text.append("<input name=id      \t\tdesc='The Deposit ID.'  req='true' />");
		// outputitem takes transaction or lineitem and defaults to transaction.
		text.append("<input name='outputitem'         desc='The type of item to output. Unless otherwise specified, each output item will be a transaction.' default='transaction' values='transaction,lineitem'/>");

		text.append(commonOutputs);
		// The item outputs ending in # each describe a field of a deposit line item; itemcount
		// gives how many line items there are.
		text.append("<output name=itemcount                     desc='The count of line items.'/><output name=itemaccount#                  desc='A reference to the account funds are being deposited to.'/><output name=itemaccountid#                desc='A reference to the account funds are being deposited to.'/><output name=itemamount#                   desc='The total amount of this deposit line item. This should be a positive number.'/><output name=itemchecknumber#              desc='The check number for this deposit line item.'/><output name=itemclass#                    desc='Specifies the class of the deposit line item.'/><output name=itemclassid#                  desc='Specifies the class of the deposit line item.'/><output name=itementityname#               desc='An entity name for this deposit line item.'/><output name=itementityid#                 desc='An entity name for this deposit line item.'/><output name=itemmemo#                     desc='A memo for this deposit line.'/><output name=itempaymentid#                desc='The PaymentTxnId for this deposit line item.'/><output name=itempaymentlineid#            desc='The PaymentTxnLineId for this deposit line item.'/><output name=itempaymentmethod#            desc='The payment method (funding source) for this deposit line item. For example: \"cash\", \"check\", or \"Master Card\".'/><output name=itempaymentmethodid#          desc='The payment method (funding source) for this deposit line item.'/><output name=itemlineid#                   desc='The line id of the item. This lineId can be used to update this item.'/><output name=itemrefid#                    desc='Identification number of the transaction associated with this deposit line.'/><output name=itemtxntype#                  desc='Type of a linked transaction.'/>");

		text.append("</rsb:info>");

		return text.toString();
	}
}
