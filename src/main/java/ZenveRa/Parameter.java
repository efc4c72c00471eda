/*
 * Pairs a name with a value; the constructor sets typeName to String and leaves type at 0,
 * TYPE_NONE.
 */
package ZenveRa;

public class Parameter {

	public String name;
	public Object value;
	public int type;
	public String typeName;
	public final static int TYPE_NONE = 0;
	public final static int TYPE_VALUE = 1;
	public final static int TYPE_OBJECT = 2;

	public Parameter(String name, Object value) {
		this.name = name;
		this.value = value;
		typeName = "String";
	}
}
