package ZenveRa;

import java.util.Enumeration;

/**
 * Catch block handler.
 */
public class CatchHandler implements ScriptHandler {

	private static final String ERROR_VAR_NAME = "_error";
	
	private boolean caught;
	private PatternMatcher codeMatcher;
	private String code;
	private ResultRow errorRecord;
	private String errorVarName = null;
	private SqlException error;
	private XmlElement element;

	/**
	 * Creates a new CatchHandler object.
	 * 
	 * @param element DOM element
	 * @exception LocatedException thrown if any problems occur
	 */
	public CatchHandler(XmlElement element) throws LocatedException {
		String attributeName;
		String attributeValue;
		XmlAttribute attribute;
		Enumeration e;
		int count = 0;

		// initialise
		this.element = element;
		this.caught = false;

		// validate the parent
		Validator.checkNotNull(this.element.getParent());
		// The check uses the parent's local name, but the message shows the full name.
		if (!this.element.getParent().getLocalName().equals("call") &&
				!this.element.getParent().getLocalName().equals("try") && 
				!this.element.getParent().getLocalName().equals("render") && 
				!this.element.getParent().getLocalName().equals("script")) { 
			throw new LocatedException("rsb:catch", "rsb:catch is not allowed as a child of " + this.element.getParent().getName() + ".", this.element);
		} 

		// handle attributes
		codeMatcher = new PatternMatcher("*", this.element);
		e = this.element.attributes.elements();
		while (e.hasMoreElements()) {
			count += 1;
			attribute = (XmlAttribute) e.nextElement();
			attributeName = attribute.getName();
			attributeValue = attribute.getValue();

			if (attributeName.equals("code")) {
				codeMatcher = new PatternMatcher(attributeValue, this.element);
			} else {
				throw new LocatedException("rsb:catch", "Unknown attribute " + attributeName + ".", this.element);
			} 
		} 
	} 

	public boolean hasError() {
		return caught;
	}
	
	/**
	 * Handles execution of the catch block.
	 * 
	 * @param context request context
	 * @exception SqlException thrown if any problems occur
	 */
	public void handle(RequestContext context) throws SqlException {
		Enumeration elements;
		String description;
		ResultRow currentRecord;

		// reset
		context.reset();

		// push the debug location
		context.pushLocation(element.location);

		// is there an error to catch?
		if (error == null) {
			return; 
		} 

		// runtime determination of matcher
		if (codeMatcher.isDynamic() || code == null) {
			// could be dynamic or not yet determined
			code = codeMatcher.evaluate(context);
		} 

		// does the error match the pattern?
		if (TextUtil.matchesPattern(error.getCode(), code)) {
			caught = true;

			// build the error record			
			description = error.getMessage();
			if (description == null) {
				description = StringUtils.toMessage(error); 
			} 

			currentRecord = context.getCurrentRecord();
			if (errorRecord == null || errorVarName == null) {
				// create the error record
				errorVarName = context.createVariableName(ERROR_VAR_NAME);
				errorRecord = context.createRecord(errorVarName);
			} 
			// _description and _message carry the same text. It falls back to StringUtils.toMessage
			// when the error has no message.
			errorRecord.set("_description", description);
			errorRecord.set("_message", description);
			errorRecord.set("_code", error.getCode());
			errorRecord.set("_details", error.getDetails());
			errorRecord.setParent(currentRecord);
			context.pushRecord(errorRecord);

			// The finally block pops the error record even if a child handler throws, so the
			// record stack stays balanced. The record is then unnamed and cleared.
			try {
				// execute the children
				elements = element.getChildren().elements();
				while (elements.hasMoreElements()) {
					ScriptHandler handler = (ScriptHandler) ((XmlElement) elements.nextElement()).handler;
					if (handler != null) {
						handler.handle(context); 
					} 
				} 
			}
			finally {
				// restore
				context.popRecord();
				errorRecord.setName((String) null);
				errorRecord.clear();
			} 
		} 
	} 

	
	/**
	 * Catches the error for processing.
	 * 
	 * @param error SqlException instance
	 */
	public void setError(SqlException error) {
		// Clears caught, so hasError reflects only the next handle call for this error.
		caught = false;
		this.error = error;
	} 
}
