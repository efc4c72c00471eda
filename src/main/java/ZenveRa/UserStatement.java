package ZenveRa;

import java.util.ArrayList;

/**
 * User statements, such as lock, commit, rollback or unlock.
 */

class UserStatement extends SelectQuery {

	private String command;

	/**
	 * The parsed arguments of the command.
	 */
	private String[] arguments;

	/**
	 * Only the four keywords are accepted and nothing after them is read, so command and arguments
	 * stay null and getArgumentCount returns 0.
	 */
	public UserStatement(SqlTokenizer parse) throws Exception {
		Token k = parse.current();

		if (k.equals("LOCK") ||
				k.equals("COMMIT") ||
				k.equals("ROLLBACK") ||
				k.equals("UNLOCK")) {
			// The rest of the statement (LOCK TABLES t READ) is read and not used.
			while (!parse.peek().isEnd()) parse.next();
		}
		else {
			throw ErrorUtil.create("Macro", "Unrecognized keyword: '{0}'.", new Object[] { k.text });
		}
	}

	/**
	 * Reads SET PASSWORD FOR user=...; the user after FOR and the '=' are passed over. arguments[0]
	 * holds the function name or an empty string, and arguments[1] holds the value.
	 */
	private void parseSetPassword(SqlTokenizer parse) throws Exception {
		command = "SET PASSWORD";
		parse.expect("FOR");
		parse.next();
		parse.expect("=");
		Token type = parse.next();

		// SET PASSWORD FOR sa=PASSWORD(...);
		// SET PASSWORD FOR sa=OLD_PASSWORD(...);
		// SET PASSWORD FOR sa=...;

		arguments = new String[2];

		if (type.equals("PASSWORD")) {
			arguments[0] = "PASSWORD";
			parse.expect("(");
			arguments[1] = parse.next().text;
			parse.expect(")");
		}

		else if (type.equals("OLD_PASSWORD")) {
			arguments[0] = "OLD_PASSWORD";
			parse.expect("(");
			arguments[1] = parse.next().text;
			parse.expect(")");
		}
		else {
			arguments[0] = "";
			arguments[1] = type.text;
		}
	}

	/**
	 * Each old/new pair adds two entries, each written as user@host, in the order read.
	 */
	private void parseRenameUser(SqlTokenizer parse) throws Exception {
		command = "RENAME USER";
		ArrayList list = new ArrayList();

		while (!parse.atEnd()) {
			String[] user = parseUserHost(parse);
			list.add(user[0] + "@" + user[1]);
			parse.expect("TO");
			parse.next();
			String[] user2 = parseUserHost(parse);
			list.add(user2[0] + "@" + user2[1]);
		}

		arguments = (String[]) list.toArray(new String[0]);
	}

	/**
	 * arguments[0] holds the user, [1] the host, [2] a plain password and [3] the value after
	 * PASSWORD. Empty token text is stored as null, and anything after the password is not read.
	 */
	private void parseCreateUser(SqlTokenizer parse) throws Exception {
		// Must support:
		// CREATE USER 'someuser'@'localhost' IDENTIFIED BY 'mypass';

		arguments = new String[4];
		command = "CREATE USER";
		Token k = parse.next();

		String[] user = parseUserHost(parse);
		arguments[0] = user[0]; // username
		arguments[1] = user[1]; // hostname

		k = parse.next();

		if (k.equals("IDENTIFIED")) {
			k = parse.next();

			if (!k.equals("BY")) {
				throw ErrorUtil.create(
						"parseCreateUser",
						"There is an error in the SQL syntax; check the manual that corresponds to your '{0}' for the right syntax for SQL '{1}'",
						new Object[] { ServerInfo.productName, parse.getSql() });
			}

			k = parse.next();

			if (k.equals("PASSWORD")) {
				Token t = parse.next();
				arguments[3] = (t.text.length() > 0) ? t.text : null;
			}
			else {
				arguments[2] = (k.text.length() > 0) ? k.text : null;
			}

			// Forget others for the moment.
		}
	}

	/**
	 * Tokens before ON are concatenated without separators to form the action. Tokens after the
	 * object, up to REQUIRE, form the filter, and the rest are discarded.
	 */
	private void parseGrant(SqlTokenizer parse, boolean mySql5) throws Exception {
		// GRANT SELECT ON TABLE `t` TO ...;
		// GRANT SELECT ON `t` TO ...;

		Token k = null;
		String action = null;
		String table = null;
		String user = null;
		String host = null;
		String filter = "";
		command = "GRANT";

		StringBuilder build = new StringBuilder();

		while (!parse.atEnd()) {
			k = parse.next();

			if (k.equals("ON"))
				break;

			build.append(k.text);
		}

		action = build.toString();
		String secondWord = mySql5 ? "TO" : "FALSE";

		k = parse.next();
		String identifier = k.text;

		// Test for extra word.

		k = parse.next();

		// With mySql5, "ON `t` TO" and "ON TABLE `t` TO" both give identifier TABLE and table `t`.
		// Without it, the word "FALSE" is never expected, so the second token is always the table.
		if (k.equals(secondWord)) {
			table = identifier;
			identifier = "TABLE";
		}
		else {
			table = k.text;
		}

		// Collect the remaining tokens up to REQUIRE.

		build = new StringBuilder();

		while (!parse.atEnd()) {
			k = parse.next();

			if (k.equals("REQUIRE"))
				break;

			build.append(k.text);
		}

		filter = build.toString();

		arguments = new String[4];
		arguments[0] = (action == null) ? "" : action.toUpperCase();
		arguments[1] = identifier;
		arguments[2] = table;
		arguments[3] = filter;

		// -------------------------------------------
		// Discard the rest of the tokens.
		// -------------------------------------------

		while (!parse.atEnd()) {
			k = parse.next();
		}
	}

	/**
	 * Starts at the current token. The host is either a separate token after "@" or embedded, as
	 * in "u@h". With no host it becomes "%", and with more than one "@" it stays null.
	 */
	private String[] parseUserHost(SqlTokenizer parse) throws Exception {
		String[] user = new String[2];
		Token k = parse.current();
		user[0] = k.text;

		if (parse.peek().equals("@")) {
			parse.next();
			k = parse.next();
			user[1] = k.text;
		}
		else {
			// The user and host may arrive as a single token.

			// See if the host is embedded.

			if (user[0] == null)
				return user;

			String[] parts = user[0].split("@");

			if (parts.length == 2) {
				user[0] = parts[0];
				user[1] = parts[1];
			}
			else if (parts.length == 1) {
				user[0] = parts[0];
				user[1] = "%";
			}
		}

		return user;
	}

	/**
	 * Get the command to be performed.
	 * 
	 * @return the command to be performed.
	 */

	public String getCommand() {
		return command;
	}

	/**
	 * Get the number of arguments for this command.
	 * 
	 * @return the number of arguments for this command.
	 */

	public int getArgumentCount() {
		return (arguments == null) ? 0 : arguments.length;
	}

	/**
	 * Get the parsed argument.
	 * 
	 * @param index
	 *            the index with the command.
	 * @return the parsed argument.
	 */

	public String getArgument(int index) {
		// The index must be below getArgumentCount().
		return arguments[index];
	}
}
