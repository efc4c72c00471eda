package ZenveRa;

/**
The RecordRef type allows referencing any type of record, e.g.
list or transaction object.
*/
public class RecordRef extends AbstractElement {
	private String type;
	private String code;
	private String description;
	private String id;
	private long version;
	private String name;
	private String label;
	private String status;
	private String notes;
	/**
	Instantiate a complete RecordRef with all of its fields given explicitly.
	*/

	public RecordRef(String listId, String fullName, String type, String description,
					String code, long version, String label, String status,
					String notes){
		// Arguments are stored as given, null included. listId is returned by getId and fullName
		// by getName.
		this.id = listId;
		this.name = fullName;
		this.type = type;
		this.description = description;
		this.code = code;
		this.version = version;
		this.label = label;
		this.status = status;
		this.notes = notes;

	}
/**
	Instantiate an empty RecordRef
	*/

	public RecordRef(){
		// Every string starts empty and version starts at 0, so an empty ref returns "" rather
		// than null from its getters.
		this.id = "";
		this.name = "";
		this.type = "";
		this.description = "";
		this.code = "";
		this.version = 0;
		this.label = "";
		this.status = "";
		this.notes = "";

	}

/**
Returns the list id of this RecordRef

@return String representation of this RecordRef list id
 */
	public String getId(){

		return this.id;

	}
/**
	Gets the fullname for this RecordRef

	@return String representation of this RecordRef fullname
*/
	public String getName(){

		return this.name;

	}
	/**
	  Gets the type of this record ref object

	  @return String representation of this RecordRef instance type
	  */
	public String getType(){

		return this.type;

	}
	/**
	Gets the description of this record ref object

	@return String representation of this record ref description
	*/
	public String getDescription(){

		return this.description;

	}
	/**
	Gets code of this record ref object

	@return String representation of the coded text value for this record ref instance
	*/
	public String getCode(){

		return this.code;

	}
/**
	Gets version number of this record ref object

	@return The version number of this record ref instance
	*/
	public long getVersion(){

		return this.version;

	}

	@Override
	//* Clones the calling RecordRef instance.
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
}
