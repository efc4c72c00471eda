/*
 * Pairs a text label, empty by default, with an OptionValue that starts out null.
 */
package ZenveRa;

class OptionEntry {
	String text = "";
	OptionValue value = null;
}
