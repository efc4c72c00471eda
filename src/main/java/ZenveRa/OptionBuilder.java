/*
 * Builds Option objects step by step: each setter stores one setting and returns the same builder
 * for chaining, and build copies every setting into a new Option and then resets them for the next
 * option.
 */
package ZenveRa;

class OptionBuilder {
	private String opt;
	private String argName;
	private String longOpt;
	private boolean required;
	private int numberOfArgs = -1; 
	private boolean optionalArg;
	
	
	/**
	 * Defaults: no argument (-1), not required, not optional, argument name "arg". Before the first
	 * reset, argName starts as null.
	 */
	private void reset() {
		argName = "arg";
		longOpt = null;
		opt = null; 
		required = false;
		numberOfArgs = -1; 
		optionalArg = false; 
	}
	

	public OptionBuilder opt(String opt){
		this.opt = opt;
		return this;
		
	}
	
	public OptionBuilder hasArg(){
		numberOfArgs = 1;
		return this;
	}
	
	/**
	 * Passing false sets the count back to -1 (no argument) but leaves the optionalArg flag
	 * unchanged.
	 */
	public OptionBuilder hasArgFlag(boolean hasArg) {
		numberOfArgs = hasArg ? 1 : -1;
		return this;
	}
	
	public OptionBuilder argName(String argName) {
		this.argName = argName;
		return this;
	}
	
	public OptionBuilder required() {
		required = true;
		return this;
	}
	
	public OptionBuilder optionalArg() {
		numberOfArgs = 1;
		optionalArg = true;
		return this;
	}

	public OptionBuilder longOpt(String longOpt) {
		this.longOpt = longOpt;
		return this;
	}
	
	/**
	 * This form needs opt itself, while build(desc) accepts either opt or desc.
	 */
	public Option build() throws SqlException {
		if (opt == null) {
			throw new SqlException("OptionBuilder", ErrorCodes.OPT_REQUIRED);
		} else {
			return build(null);
		}
	}

	public Option build(String desc) throws SqlException {
		Option newOpt = null;
		if (StringUtils.isNullOrEmpty(desc) && StringUtils.isNullOrEmpty(opt)) {
			throw new SqlException("OptionBuilder", ErrorCodes.OPT_OR_DESC_REQUIRED);			
		}	
		try {		
			newOpt = new Option(desc, argName);
			newOpt.setOpt(opt);
			newOpt.setRequired(required);
			newOpt.setOptionalArg(optionalArg);
			newOpt.setArgs(numberOfArgs);
			newOpt.setLongOpt(longOpt);
		}
		finally {
			// The reset runs even if a setter on the new Option throws, so no settings carry into
			// the next build.
			reset();
		}
		return newOpt;
	}
	
	
}
