package ZenveRa;

import java.util.ArrayList;
import java.util.List;

/**
 * The command line of the driver's jar: -nodeid, -buildnumber, -version and -license, each also
 * written with two dashes. Words that are not options are handed to the daemon.
 */
public class CommandLine {
	public static final String NODE_ID = "nodeid";
	public static final String BUILD_NUMBER = "buildnumber";
	public static final String VERSION = "version";
	public static final String INSTALL_LICENSE = "license";

	private static List<Option> options() throws SqlException {
		OptionBuilder builder = new OptionBuilder();
		List<Option> list = new ArrayList<>();
		list.add(builder.opt(NODE_ID).longOpt("getnodeid").build("Prints the node id of this machine."));
		list.add(builder.opt(BUILD_NUMBER).longOpt("build").build("Prints the build number."));
		list.add(builder.opt(VERSION).longOpt("v").build("Prints the version."));
		list.add(builder.opt(INSTALL_LICENSE).longOpt("installlicense").build("Installs a licence."));
		return list;
	}

	public static CommandLineOptions parse(String[] args) throws SqlException {
		List<Option> known = options();
		CommandLineOptions parsed = new CommandLineOptions();
		for (String word : args) {
			if (!word.startsWith("-")) {
				parsed.addArgument(word);
				continue;
			}
			String name = word.replaceFirst("^--?", "");
			Option option = null;
			for (Option o : known) {
				if (o.matches(name)) {
					option = o;
				}
			}
			if (option == null) {
				throw new SqlException("CommandLine", Messages.format("Unrecognized option: {0}", word));
			}
			parsed.put(option.getOpt());
		}
		return parsed;
	}

	/**
	 * Starts the daemon with the words that are not options, then keeps the process serving until
	 * it is stopped.
	 */
	public static void run(DaemonBase daemon, CommandLineOptions options, String title) throws Exception {
		System.out.println(title);
		daemon.start(options.getArguments());
		Thread.currentThread().join();
	}
}
