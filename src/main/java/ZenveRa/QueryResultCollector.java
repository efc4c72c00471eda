package ZenveRa;

import java.util.Vector;

/**
 * <b>QueryResultCollector</b> runs its handler and collects the rows passed to
 * it, handing them to the provider's settings once the handler is done.
 */
public class QueryResultCollector extends BaseHandler {
	private int callDepth = 0;
	private InputFilter inputFilter = null;

	public QueryResultCollector(String name, String inputName)
			throws SqlException {
		super(name, inputName);
	}

	public QueryResultCollector(String name) throws SqlException {
		super(name);
	}

	/**
	 * Runs the handler with this collector registered on the context and
	 * passes the collected rows to the provider's settings.
	 */
	@Override
	public void execute(RequestContext context, boolean filterFirstRequest)
			throws SqlException {

		// The provider is pushed before anything that can throw, and the finally block pops it, so
		// the scope stack stays balanced even when writeBody fails.
		context.contentInfos.scopes.push(handler.provider);

		context.getVariable("_input").setValue(inputName);
		rows = new Vector<>();

		try {

			inputFilter = context.createInputFilter();

			// Registering this collector lets onRow receive each row produced while writeBody runs
			// below.
			context.addHandler(this);

			if (context.getNode() != null
					&& context.getNode().findChild("@info") != null) {
				context.contentInfos.kind = "info";
			}

			// Rows gathered through onRow during this call are handed on only if at least one was
			// collected.
			handler.writeBody(context);

			// hand the collected rows to the provider's settings
			if (rows != null && rows.size() > 0) {
				handler.provider.get().writeRows(context, rows);
			}
		} finally {

			// release and pop run even when writeBody throws.
			context.release();
			context.contentInfos.scopes.pop();
		}
	}

	@Override
	public void onRow(RequestContext context, ResultRow row)
			throws SqlException {
		callDepth++;

		if (inputFilter != null){
			inputFilter.onRow(context, row);
		}

		// only when the provider has settings
		if (handler.provider != null && handler.provider.get() != null) {
			ResultSettings s = handler.provider.get();
			if (!s.isDone() && s.collecting) {

				// the first entry is a copy of the current row
				if (rows.size() == 0) {
					// The context's current row goes in once, ahead of the rows. For example,
					// three onRow calls give four entries.
					rows.add(ResultRow.copyOf(context.getCurrentRecord(), false));
				}
				// add the row to the table
				rows.add(ResultRow.copyOf(row, false));
			}
		}
	}
}
