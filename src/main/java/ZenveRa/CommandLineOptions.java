package ZenveRa;

import java.util.HashSet;
import java.util.Set;

/**
 * The options found on a command line, by short name, and the words that are not options.
 */
public class CommandLineOptions {
	private final Set<String> names = new HashSet<>();
	private final StringBuilder arguments = new StringBuilder();

	void put(String opt) {
		names.add(opt);
	}

	void addArgument(String argument) {
		if (arguments.length() > 0) {
			arguments.append(' ');
		}
		arguments.append(argument);
	}

	public boolean has(String opt) {
		return names.contains(opt);
	}

	/**
	 * The words that are not options, joined by spaces.
	 */
	String getArguments() {
		return arguments.toString();
	}
}
