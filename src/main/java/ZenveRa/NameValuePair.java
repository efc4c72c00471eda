/*
 * Mutable key and value holder with public fields and no checks.
 */
package ZenveRa;

class NameValuePair
{
	public String key;
	public String value;
}
