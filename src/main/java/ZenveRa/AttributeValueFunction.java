/*
 * Evaluates an attribute reference by returning its one stored value, and raises evaluation errors
 * for multi-valued or missing attributes.
 */
package ZenveRa;

/**
 * Returns an attribute's value.
 */
class AttributeValueFunction implements FunctionInfo {
	public String evaluate(String[] contents, String[] args) throws SqlException {
		// More than one element means an array, which only name# or name#N may read.
		if (contents.length > 1) {
			throw Messages.exception("rsb:evaluation", "Trying to access an array as a value. Please use name# to get the count, or name#1 to reference a value.", null);
        }

        // An empty array or a null first slot means the attribute is absent.
        if (contents.length <= 0 || contents[0] == null) {
			throw Messages.exception("rsb:evaluation", "Trying to access the value of an attribute that does not exist.", null);
        }

		return contents[0];
	}

	public String getDescription() {
		return "<rsb:info title='[item.attr]' descr='Gets the value of the attribute specified.'/>";
	}
}
