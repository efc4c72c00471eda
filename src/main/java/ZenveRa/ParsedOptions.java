/*
 * Plain holder of parsed option values; type -1 and nulls mean unset.
 */
package ZenveRa;

class ParsedOptions {
	int type = -1;
	String name = null;
	String value = null;
	boolean ifExists = false;
	String target = null;
	String database = null;
	boolean global = false;
	boolean full = false;
}
