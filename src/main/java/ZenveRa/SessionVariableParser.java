/*
 * Parses the assignment list of a SQL SET statement into parallel arrays of scope, name and value,
 * which are read back by index. The constructor parses at once and raises a syntax error when no
 * assignment is found. An assignment may carry a GLOBAL, SESSION or LOCAL keyword or an @ or @@
 * prefix, or it may be one of the special forms CHARACTER SET, NAMES or TRANSACTION. Assignments
 * are separated by commas.
 */
package ZenveRa;

import java.util.Vector;

class SessionVariableParser extends SelectQuery {
	private static String[] SCOPE_KEYWORDS = new String[]{
		"GLOBAL", "SESSION", "LOCAL"
	};

	private String[] variableScopes;
	private String[] variableNames;
	private String[] variableValues;
	private int count = 0;

	public SessionVariableParser(SqlTokenizer inTokens) throws Exception {
		parseVariables(inTokens);

		if (count == 0) {
			ErrorUtil.throwError("sqlSyntaxException", "Syntax error.", new Object[]{});
		}
	}

	private void parseVariables(SqlTokenizer inTokens) throws Exception {

		String currentToken = SqlParserUtil.nextKeyword(inTokens);

		// MySQL hint: SET OPTION might be optionally used
		if ( currentToken.equalsIgnoreCase("OPTION") ) {
			currentToken = SqlParserUtil.nextKeyword(inTokens);
		}

		Vector scopes = new Vector();
		Vector names = new Vector();
		Vector values = new Vector();
		while (!inTokens.atEnd()) {

			String scope = null;
			String name = null;
			String value = null;
			boolean specialCase = false;

			// read optional scope
			for (int i = 0; i < SCOPE_KEYWORDS.length; ++i) {

				// Keywords match case-insensitively; a match sets the scope to the upper-case
				// keyword and advances one token.
				if (currentToken.equalsIgnoreCase(SCOPE_KEYWORDS[i])) {

					currentToken = SqlParserUtil.nextKeyword(inTokens);
					scope = SCOPE_KEYWORDS[i].toUpperCase();
				}
			}

			// check for variables following MySQL style: @.... or @@...
			// @ marks a user variable, @@ a system variable,
			// which may carry a scope prefix like SESSION or GLOBAL
			// e.g. 'SET GLOBAL sort_buffer_size=10000'
			// check for dotted scope also: e.g. 'SET @@GLOBAL.max_join_size'
			if (currentToken.startsWith("@@") && currentToken.length() > 2) {

				// "@@GLOBAL.max_join_size" yields scope "GLOBAL" and name "max_join_size". With
				// more than one dot, only the first part is kept as the name, and any scope read
				// from a keyword stays as it was.
				String tmp = currentToken.substring(2);
				if (tmp.contains(".")) {
					String[] parts = tmp.split("\\.");

					if (parts.length == 2) {
						scope = parts[0].toUpperCase();
						name = parts[1];
					}
					else {
						name = parts[0];
					}
				}
				else {
					name = tmp;
				}
			}
			else if (currentToken.startsWith("@") && currentToken.length() > 1) {
				// User variables get the scope "@", which replaces any scope keyword read before.
				scope = "@";
				name = currentToken.substring(1);
			}
			// special variables: CHARACTER SET, NAMES, TRANSACTION
			else if (currentToken.equalsIgnoreCase("CHARACTER")) {
				// If the token after CHARACTER is not SET, the name stays null and parsing ends in
				// a syntax error.
				if ( SqlParserUtil.nextKeyword(inTokens).equalsIgnoreCase("SET") ) {
					specialCase = true;
					name = "CHARACTER SET";
					value = SqlParserUtil.readValue(inTokens, true);
				}
			}
			else if (currentToken.equalsIgnoreCase("NAMES")) {
				specialCase = true;
				name = "NAMES";
				String charset = SqlParserUtil.readValue(inTokens, true);
				// Only a COLLATE is read here; the comma before the next assignment stays.
				if ( inTokens.peek().isKeyword("COLLATE") && inTokens.next() != null ) {
					String collation = SqlParserUtil.readValue(inTokens, true);
					// For example, NAMES utf8 COLLATE utf8_bin gives the value "utf8.utf8_bin".
					value = charset + "." + collation;
				}
				else {
					value = charset;
				}
			}
			else if (currentToken.equalsIgnoreCase("TRANSACTION")) {
				specialCase = true;
				name = "TRANSACTION";
				// TRANSACTION takes no '=' and stores an empty value. The tokens after it are not
				// read here, so the loop stops unless a comma follows.
				value = "";
			}
			else if (currentToken.equalsIgnoreCase("ONE_SHOT")) {
				// ONE_SHOT prefixes the variable that is set
				name = SqlParserUtil.nextKeyword(inTokens);
			}
			else {
				name = currentToken;
			}

			// Non-special forms need '=' and then a value; a missing or different operator raises
			// a syntax error.
			if (!specialCase) {
				// read '=' after the name
				String operator = SqlParserUtil.readValue(inTokens, true);
				if (operator==null) {
					ErrorUtil.throwError("sqlSyntaxException", "Syntax error.", new Object[]{});
				}

				if (!operator.equals("=")) {
					ErrorUtil.throwError("sqlSyntaxException", "Syntax error.", new Object[]{});
				}

				value = SqlParserUtil.readValue(inTokens, true);
			}

			if (name == null || value == null) {
				ErrorUtil.throwError("sqlSyntaxException", "Syntax error.", new Object[]{});
			}

			scopes.add(scope);
			names.add(name);
			values.add(value);

			// Another assignment is parsed only if the next non-whitespace token is a comma.
			// Anything else ends parsing and leaves the remaining tokens unread.
			if (inTokens.atEnd()){
				break;
			}
			else {
				inTokens.skipWhitespace();
			}

			if (!inTokens.peek().text.equals(",")) {
				break;
			}
			else {
				inTokens.next();
			}

			// The next assignment's first token is read here, so the scope checks at the top of
			// the loop apply to it as well.
			currentToken = SqlParserUtil.readValue(inTokens, true);
		}

		// Index i across the three arrays describes one assignment. The scope is null when the
		// assignment gave none.
		count = names.size();

		variableScopes = new String[count];
		variableNames = new String[count];
		variableValues = new String[count];
		for (int i = 0; i < count; i++) {
			variableScopes[i] = (String) scopes.get(i);
			variableNames[i] = (String) names.get(i);
			variableValues[i] = (String) values.get(i);
		}
	}

	public int size() {
		return count;
	}

	/**
	 * An index outside 0..size()-1 throws ArrayIndexOutOfBoundsException; the same holds for
	 * getName and getValue.
	 */
	public String getScope(int i) {
		return variableScopes[i];
	}

	public String getName(int i) {
		return variableNames[i];
	}

	public String getValue(int i) {
		return variableValues[i];
	}
}
