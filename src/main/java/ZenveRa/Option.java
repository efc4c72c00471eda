package ZenveRa;

/**
 * One command-line option: its short name, long name, description and argument settings.
 */
class Option {
	private final String description;
	private final String argName;
	private String opt;
	private String longOpt;
	private boolean required;
	private boolean optionalArg;
	private int args = -1;

	public Option(String description, String argName) {
		this.description = description;
		this.argName = argName;
	}

	public void setOpt(String opt) {
		this.opt = opt;
	}

	public void setLongOpt(String longOpt) {
		this.longOpt = longOpt;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setOptionalArg(boolean optionalArg) {
		this.optionalArg = optionalArg;
	}

	public void setArgs(int args) {
		this.args = args;
	}

	/**
	 * True when the option is written as -name or --name with either of its names.
	 */
	boolean matches(String name) {
		return name.equalsIgnoreCase(opt) || name.equalsIgnoreCase(longOpt);
	}

	String getOpt() {
		return opt;
	}
}
