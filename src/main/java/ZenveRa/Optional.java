/*
 * Contract for a value holder that reports whether a value is present and returns it as an Object.
 */
package ZenveRa;

interface Optional {
	public boolean isPresent();

	public Object getValue();
}
