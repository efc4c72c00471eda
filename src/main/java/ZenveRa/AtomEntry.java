package ZenveRa;

import java.util.Vector;

/**
Represents a single Atom XML feed entry.<p>

The entry is held as a parsed XML element tree. Fields are addressed by a path, where '/' separates
nested elements and '@' selects an attribute of the last element, e.g. "author/name" or "link@href".
<p>
This class provides methods to access the following field data for an Atom entry:

<table border = '0'>
<tr><td><i>Field name</i></td><td><i>Comment</i></td></tr>
<tr><td>Author</td><td>Formats: AuthorName, AuthorEmail, AuthorURI.</td></tr>
<tr><td>Category</td><td>Formats: CategoryScheme, CategoryTerm, CategoryLabel.</td></tr>
<tr><td>Content</td><td>Contains the atom content text.</td></tr>
<tr><td>Contributor</td><td>Formats: ContributorName, ContributorEmail, ContributorURI.</td></tr>
<tr><td>Copyright</td><td>non-atom.</td></tr>
<tr><td>Created</td><td>non-atom.</td></tr>
<tr><td>Id</td><td></td></tr>
<tr><td>Issued</td><td>non-atom.</td></tr>
<tr><td>Link</td><td>Formats: LinkHrefLang, LinkHref, LinkRel, LinkType, LinkLength, LinkTitle</td></tr>
<tr><td>Modified</td><td>non-atom.</td></tr>
<tr><td>Published</td><td></td></tr>
<tr><td>Rights</td><td></td></tr>
<tr><td>Source</td><td></td></tr>
<tr><td>Summary</td><td></td></tr>
<tr><td>Title</td><td></td></tr>
<tr><td>Updated</td><td></td></tr>
</table>
<p>
Type codes for the Content, Rights, Summary and Title fields: 0 = text, 1 = html, 2 = xhtml, 3 = application/xml.
<p>
Setting a field to a zero-length value removes it from the entry.
*/
public class AtomEntry extends AbstractElement {
	// Type codes used when the entry has no type attribute for the field
	private int contentKind = 0;
	private int rightsKind = 0;
	private int summaryKind = 0;
	private int titleKind = 0;
	//
	protected XmlElement root = null;
	private XmlElement parent = null;
	/**
	 * Position of this entry among its parent's children, or -1 when standalone. setXml replaces
	 * the child at this position so the parent sees the reparsed tree.
	 */
	public int index = -1;
	/**
	 * True while cachedXml may not match the tree. Every setter that changes the tree sets it, and
	 * toXmlString clears it after rewriting.
	 */
	public boolean dirty = true;
	private String cachedXml = "";
	/**
	 * Written as xmlns attributes on the entry start tag. The root element's own attributes are
	 * not written there.
	 */
	private Vector namespaces = new Vector<>();

	/**
	* Instantiates a single atom entry with a title attribute.
	*
	* @param title Title to set for the initial atom entry
	*/
	public AtomEntry(String title){
		// Empty content and href reach setText as zero-length values, which remove rather than
		// create elements, so only the title element is built.
		this(title, "", "");
	}
	/**
	* Instantiates a single atom entry with title and content attributes.
	*
	* @param title Title to set for the initial atom entry
	* @param content Content to set as the initial field contents
	*/
	public AtomEntry(String title, String content){
		this(title, content, "");
	}
	/**
	* Instantiates a single atom entry with title, content, hyperlink attributes
	*
	* @param title Title to set for the initial atom entry
	* @param content Content to set as the initial field contents
	* @param href Hyperlink to set for this entry
	*
	*/
	public AtomEntry(String title, String content, String href){
		// The empty tree must exist before the setters run, since each of them walks root.
		this(null, null, -1, "");
		setTitle(title);
		setContent(content);
		setLinkHref(href);
	}
	/**
	* Instantiates an empty atom entry with no attributes set
	*/
	public AtomEntry(){
		this(null, null, -1, "");
	}
	/**
	* Provides a means to instantiate an atom entry providing all
	* argument parms explicitly.
	*/
	public AtomEntry(XmlElement root, XmlElement parent, int index, String xml){
		if(root == null){
		root = new XmlElement(parent, "", "entry", "", "entry", new Vector(), new Vector(), -1, -1);
		}
		this.root = root;
		this.parent = parent;
		this.index = index;
		// A non-empty xml is taken to match root, so toXmlString returns it unchanged until a
		// setter marks the entry dirty.
		if(xml.length() > 0){ this.dirty = false; }
		this.cachedXml = xml;
	}
	/**
	* Gets the parsed atom entry XML tree comprising the Atom entry element.
	*
	* @return The XML tree that is the parsed result of this Atom entry
	*/
	public XmlElement getRoot(){
		return this.root;
	}
	/**
	* Sets a list of XML namespace definitions used in generating atom entries.
	*
	* @param namespaces A Vector list of XmlNamespace instances representing the XML namespaces that are associated with this entry
	*/
	public void setNamespaces(Vector namespaces){
		this.namespaces = namespaces;
	}
	/**
	 * Returns the first attribute whose name matches exactly, case included, or null when none
	 * does.
	 */
	protected XmlAttribute findAttribute(Vector attributes, String name){
		for(int i = 0;i < attributes.size(); i++){
			if(((XmlAttribute)attributes.elementAt(i)).getName().equals(name)){
			return ((XmlAttribute)attributes.elementAt(i));
			}
		}
		return null;
	}
	// Returns the type code of an "element@attribute" field, or -1 when it is absent
	public int getTypeOf(String field){
		// The field must contain '@', or substring throws StringIndexOutOfBoundsException. The
		// part before '@' goes to findChild whole, without splitting on '/'. Values map through
		// typeCode, so type="XHTML" gives 2 and an unknown value gives 0.
		XmlElement e = root;
		String a = "";  // null'd attribute name
		a = field.substring(field.indexOf("@") + 1);
		e = e.findChild(field.substring(0, field.indexOf("@")));
		if(e != null && findAttribute(e.attributes, a) != null){
		return typeCode(findAttribute(e.attributes, a).getValue());
		}
		return -1;
	}
	/**
	* Finds the text value for a particular atom field
	*
	* @param field The name of an XML element/tag to reference
	* @return The corresponding field value
	*/
	public String getText(String field){
		// Handle separation of element and attribute
		String[] element = StringUtils.split(field, "/");
		XmlElement e = root;
		String a = "";  // Hold attribute name
		// A '@' after the first character of any segment sets the attribute name, which is read
		// from the last element reached. A leading '@' stays part of the element name. A missing
		// element or attribute yields "", so absent and empty fields look the same.
		for(int i=0;i<element.length;i++){
			String s = element[i];
			if(s.indexOf("@") > 0){
			a = s.substring(s.indexOf("@") + 1);
			s = s.substring(0,s.indexOf("@"));
			}
			e = e.findChild(s);
			if(e == null){
			return "";
			}
		}
		if(a.length() > 0){
			if(findAttribute(e.attributes, a) == null){
			return "";
			}else{
			return findAttribute(e.attributes, a).getValue();
			}
		}else{
			return e.getText();
		}
	}
	/**
	* Finds the author's email attribute, where value is available
	*
	* @return The email address of this atom entry's author
	*/
	public String getAuthorEmail(){
		return getText("author/email");
	}
	/**
	* Finds the atom entry's author name
	*
	* @return The name of this atom entry's author
	*/
	public String getAuthorName(){
		return getText("author/name");
	}
	/**
	* Finds the atom entry's author URI
	*
	* @return The URI of this atom entry's author
	*/
	public String getAuthorUri(){
		return getText("author/uri");
	}
	/**
	* Finds the atom entry's category label
	*
	* @return The category label of this entry
	*/
	public String getCategoryLabel(){
		return getText("category@label");
	}
	/**
	* Finds the atom entry's category scheme
	*
	* @return The category scheme for this atom entry
	*/
	public String getCategoryScheme(){
		return getText("category@scheme");
	}
	/**
	* Finds the atom entry's category term
	*
	* @return The category term of this entry
	*/
	public String getCategoryTerm(){
		return getText("category@term");
	}
	/**
	* Finds the atom entry's text content
	*
	* @return The text content of this atom entry
	*/
	public String getContent(){
		return getText("content");
	}
	/**
	* Finds the atom content field type
	*
	* @return An integer representing the type of this content field
	*/
	public int getContentType(){
		// -1 means there is no type attribute, so the code last given to setContentType, or 0, is
		// returned instead. The rights, summary and title getters follow the same rule.
		int x = getTypeOf("content@type");
		if (x == -1){
			return this.contentKind;
		}else{
			return x;
		}
	}
	/**
	* Finds the atom entry's contributor email address
	*
	* @return The email address of the contributor for this atom entry
	*/
	public String getContributorEmail(){
		return getText("contributor/email");
	}
	/**
	* Finds the atom entry's contributor name
	*
	* @return The name of the contributor for this atom entry
	*/
	public String getContributorName(){
		return getText("contributor/name");
	}
	/**
	* Finds the atom entry's contributor URI
	*
	* @return The hyperlink URI of the contributor for this atom entry
	*/
	public String getContributorUri(){
		return getText("contributor/uri");
	}
	/**
	* Finds the atom entry's copyright
	*
	* @return The copyright reference of the text content for this atom entry
	*/
	public String getCopyright(){
		return getText("copyright");
	}
	/**
	* Finds the atom entry's (non-atom element) date of initial entry creation
	*
	* @return The (non-atom) creation date for this atom entry
	*/
	public String getCreated(){
		return getText("created");
	}
	/**
	* Finds the atom entry's text ID
	*
	* @return The text representation of the ID for this atom entry
	*/
	public String getId(){
		return getText("id");
	}
	/**
	* Finds the atom entry's (non-atom element) issue date
	*
	* @return The (non-atom) date that this atom entry was issued
	*/
	public String getIssued(){
		return getText("issued");
	}
	/**
	* Finds the atom entry's href
	*
	* @return The Hyperlink URI associated with this atom entry
	*/
	public String getLinkHref(){
		return getText("link@href");
	}
	/**
	* Finds the atom entry's link language identifier
	*
	* @return The language code of the linked resource
	*/
	public String getLinkHreflang(){
		return getText("link@hreflang");
	}
	/**
	* Finds the atom entry's link length attribute
	*
	* @return The link length of this atom entry
	*/
	public String getLinkLength(){
		return getText("link@length");
	}
	/**
	* Finds the atom entry's linkRel
	* @return The linkRel of this atom entry
	*/
	public String getLinkRel(){
		return getText("link@rel");
	}
	/**
	* Finds the atom entry's link title
	* @return The linkTitle of this atom entry
	*/
	public String getLinkTitle(){
		return getText("link@title");
	}
	/**
	* Finds the atom entry's link type
	* @return The linkType of this atom entry
	*/
	public String getLinkType(){
		return getText("link@type");
	}
	/**
	* Finds the atom entry's modified date
	*
	* @return The (non-atom) date/time that this atom entry was modified
	*/
	public String getModified(){
		return getText("modified");
	}
	/**
	* Finds the atom entry's date published
	*
	* @return The date/time that this atom entry was published
	*/
	public String getPublished(){
		return getText("published");
	}
	/**
	* Finds the atom entry's rights field
	*
	* @return The rights field for this atom entry
	*/
	public String getRights(){
		return getText("rights");
	}
	/**
	* Finds the atom entry's rights type
	*
	* @return The type code of the rights field for this atom entry
	*/
	public int getRightsType(){
		int x = getTypeOf("rights@type");
		if (x == -1){
			return this.rightsKind;
		}else{
			return x;
		}
	}
	/**
	* Finds the atom entry's source field
	*
	* @return The source field of this atom entry
	*/
	public String getSource(){
		return getText("source");
	}
	/**
	* Finds the atom entry's summary field
	*
	* @return The summary for this atom entry
	*/
	public String getSummary(){
		return getText("summary");
	}
	/**
	* Finds the atom entry's summary type
	*
	* @return The type code of the summary for this atom entry
	*/
	public int getSummaryType(){
		int x = getTypeOf("summary@type");
		if (x == -1){
		return this.summaryKind;
		}else{
		return x;
		}
	}
	/**
	* Finds the atom entry's title text
	*
	* @return The title of this atom entry
	*/
	public String getTitle(){
		return getText("title");
	}
	/**
	* Finds the atom entry's type for the title
	*
	* @return The type code for the title of this atom entry
	*/
	public int getTitleType(){
		int x = getTypeOf("title@type");
		if (x == -1){
			return this.titleKind;
		}else{
			return x;
		}
	}
	/**
	* Finds the atom entry's updated field
	*
	* @return The date and time that this atom entry was last updated
	*/
	public String getUpdated(){
		return getText("updated");
	}
	/**
	* Sets the atom entry's author's email attribute
	*
	* @param value The value to set in the author/email field of this atom entry
	*/
	public void setAuthorEmail(String value){
		setText("author/email", value);
	}
	/**
	* Sets the atom entry's author's name attribute
	*
	* @param value The value to set in the author/name field of this atom entry
	*/
	public void setAuthorName(String value){
		setText("author/name", value);
	}
	/**
	* Sets the atom entry's author's hyperlink
	*
	* @param value The value to set in the author/uri field of this atom entry
	*/
	public void setAuthorUri(String value){
		setText("author/uri", value);
	}
	/**
	* Sets the atom entry's category label field
	*
	* @param value The value to set in the category@label field of this atom entry
	*/
	public void setCategoryLabel(String value){
		setText("category@label", value);
	}
	/**
	* Sets the atom entry's category scheme field
	*
	* @param value The value to set in the category@scheme field of this atom entry
	*/
	public void setCategoryScheme(String value){
		setText("category@scheme", value);
	}
	/**
	* Sets the atom entry's category term field
	*
	* @param value The value to set in the category@term field of this atom entry
	*/
	public void setCategoryTerm(String value){
		setText("category@term", value);
	}
	/**
	* Sets the atom entry's content field
	*
	* @param value The content to set in the field of this atom entry
	*/
	public void setContent(String value){
		// setText runs first so that setTypeAttribute finds the element it has just created. The
		// current type code is then written back as the type attribute.
		setText("content", value);
		setTypeAttribute("content@type", getContentType(), value.length() == 0);
	}
	/**
	* Sets the atom entry's content type code
	*
	* @param code A content type code to set for this atom entry
	*/
	public void setContentType(int code){
		// Stored so that a later setContent can write it. While no content element exists,
		// setTypeAttribute writes nothing.
		this.contentKind = code;
		setTypeAttribute("content@type", code, false);
	}
	/**
	* Sets the atom entry's content contributor email field
	*
	* @param value An email to indicate as the contributor for the contents of this atom entry
	*/
	public void setContributorEmail(String value){
		setText("contributor/email", value);
	}
	/**
	* Sets the atom entry's contributor name
	*
	* @param value A name to indicate as the contributor of this atom entry
	*/
	public void setContributorName(String value){
		setText("contributor/name", value);
	}
	/**
	* Sets the atom entry's contributor uri
	*
	* @param value A uri associated with the contributor of this atom entry
	*/
	public void setContributorUri(String value){
		setText("contributor/uri", value);
	}
	/**
	* Sets the atom entry's (non-atom element) copyright field
	*
	* @param value The copyright value of this atom field's contents
	*/
	public void setCopyright(String value) {
		setText("copyright", value);
	}
	/**
	* Sets the atom entry's (non-atom element) create field
	*
	* @param value A date representing the initial creation date of this atom entry
	*/
	public void setCreated(String value) {
		setText("created", value);
	}
	/**
	* Sets the atom entry's text representation of its ID value.
	*
	* @param id An ID to assume for this atom entry
	*/
	public void setId(String id) {
		setText("id", id);
	}
	/**
	* Sets the atom entry's (non-atom) issued date
	*
	* @param value A date indicating when the abstract entry was issued
	*/
	public void setIssued(String value) {
		setText("issued", value);
	}
	/**
	* Sets the atom entry's link href
	*
	* @param value A URI that indicates a linking relationship for this atom entry
	*/
	public void setLinkHref(String value) {
		setText("link@href", value);
	}
	/**
	* Sets the atom entry's hreflang field
	*
	* @param value A code indicating the language of the linked resource
	*/
	public void setLinkHreflang(String value) {
		setText("link@hreflang", value);
	}
	/**
	* Sets the atom entry's link length field
	*
	* @param value A length value to assign to this link
	*/
	public void setLinkLength(String value) {
		setText("link@length", value);
	}
	/**
	* Sets the atom entry's linkRel field
	*
	* @param value A link relation to use in linking this entry
	*/
	public void setLinkRel(String value){
		setText("link@rel", value);
	}
	/**
	* Sets the atom entry's link title field
	*
	* @param value A link title for this entry
	*/
	public void setLinkTitle(String value){
		setText("link@title", value);
	}
	/**
	* Sets the atom entry's link type field
	*
	* @param value A link type text for this entry
	*/
	public void setLinkType(String value){
		setText("link@type", value);
	}
	/**
	* Sets the atom entry's (non-atom) modified date field
	*
	* @param value A date string of the last modification time when this atom entry's contents were modified
	*/
	public void setModified(String value){
		setText("modified", value);
	}
	/**
	* Sets the atom entry's published date field
	*
	* @param value A date indicating when the abstract atom entry was published
	*/
	public void setPublished(String value){
		setText("published", value);
	}
	/**
	* Sets the atom entry's rights field
	*
	* @param value The rights value to assign to this atom entry
	*/
	public void setRights(String value) {
		setText("rights", value);
		setTypeAttribute("rights@type", getRightsType(), value.length() == 0);
	}
	/**
	* Sets the atom entry's rights type field
	*
	* @param code A rights type code to assign to this atom entry
	*/
	public void setRightsType(int code){
		this.rightsKind = code;
		setTypeAttribute("rights@type", code, false);
	}
	/**
	* Sets the atom entry's source field
	*
	* @param value The source to assign to this atom entry
	*/
	public void setSource(String value) {
		setText("source", value);
	}
	/**
	* Sets the atom entry's summary field
	*
	* @param value The summary string to assign to the summary for this atom entry
	*/
	public void setSummary(String value) {
		setText("summary", value);
		setTypeAttribute("summary@type", getSummaryType(), value.length() == 0);
	}
	/**
	* Sets the atom entry's summary type
	*
	* @param code A summary type code to assign to the summary for this atom entry
	*/
	public void setSummaryType(int code){
		this.summaryKind = code;
		setTypeAttribute("summary@type", code, false);
	}
	/**
	* Sets the atom entry's title field
	*
	* @param value The title string to assign to this atom entry
	*/
	public void setTitle(String value) {
		setText("title", value);
		setTypeAttribute("title@type", getTitleType(), value.length() == 0);
	}
	/**
	* Sets the atom entry's title type
	*
	* @param code A title type code to assign to the title for this atom entry
	*/
	public void setTitleType(int code){
		this.titleKind = code;
		setTypeAttribute("title@type", code, false);
	}
	/**
	* Sets the atom entry's updated field
	*
	* @param value The date on which this atom entry is updated
	*/
	public void setUpdated(String value) {
		setText("updated", value);
	}
	private void setTypeAttribute(String field, int code, boolean isEmpty){
		// The field must contain '@'. A code outside 0 to 3 is written as an empty type value,
		// which typeCode reads back as 0. dirty is set only when the element exists.
		XmlElement e = root;
		String a = "";  // null'd attribute name
		a = field.substring(field.indexOf("@") + 1);
		String element = field.substring(0, field.indexOf("@"));
		// An empty value has removed the element: it gets no type attribute.
		if(isEmpty){ return; }
		// Refine element name content
		if(e.findChild(element) != null){
			e = e.findChild(element);
			XmlAttribute attrib = null;
			attrib = findAttribute(e.attributes, a);
			if(attrib == null){
				// Create new attribute
				attrib = new XmlAttribute(a, "", "", typeName(code));
				e.attributes.add(attrib);
			}else{
				attrib.value = typeName(code);
			}
			dirty = true;
		}
		return;
	}
	/**
	* Sets the atom entry's character string context at a given XML location. Typically, the value parameter
	* is a simple character string for an atom element/tag. If value is zero-length, this will have the effect
	* of removing the indicated field.
	*
	* @param field The name of the field to be set in this atom entry
	* @param value The value to assign to this atom field/tag
	*/
	public void setText(String field, String value) {
		// Handle separation of element and attribute
		if(value.length() == 0){
			removeElement(field);
			return;
		}
		String[] element = StringUtils.split(field, "/");
		XmlElement e = root;
		String a = ""; // Attribute name
		for(int i=0;i<element.length;i++){
			String s = element[i];
			if(s.indexOf("@") > 0){
			a = s.substring(s.indexOf("@") + 1);
			s = s.substring(0,s.indexOf("@"));
			}
			if(e.findChild(s) != null){
			e = e.findChild(s);
			}else{
			// Create this element
			XmlElement child = new XmlElement();
			// New elements carry the Atom namespace URI given here, not one taken from namespaces.
			child.define("", s, "http://www.w3.org/2005/Atom");
			e.addChild(child);
			e = e.findChild(s);
			}
		}
		if(a.length() > 0){
			XmlAttribute attrib = null;
			attrib = findAttribute(e.attributes, a);
			if(attrib == null){
			// Create new attribute
			attrib = new XmlAttribute(a, "", "", value);
			e.attributes.add(attrib);
			}else{
			attrib.value = value;
			}
			dirty = true;
		}else{
			e.setText(value);
			dirty = true;
		}
	}
	private void removeElement(String field) {
		// Leaves both the tree and dirty untouched when the element or attribute is already
		// absent.
		String[] element = StringUtils.split(field, "/");
		XmlElement e = root;
		String a = ""; // Attribute name
		for(int i=0;i<element.length;i++){
			String s = element[i];
			if(s.indexOf("@") > 0){
			a = s.substring(s.indexOf("@") + 1);
			s = s.substring(0,s.indexOf("@"));
			}
			if(e.findChild(s) != null){
			e = e.findChild(s);
			}else{
			return; 	// Element was already absent
			}
		}
		if(a.length() > 0){
			XmlAttribute attrib = null;
			attrib = findAttribute(e.attributes, a);
			if(attrib == null){ return; }		// Attribute was already absent
			else{ e.attributes.remove(attrib); }
		}
		// Walk back up the tree until non-content noted
		for(int i = element.length - 1;i >= 0 && e.childCount() == 0
			&& (e.attributes.size() == 0 || hasOnlyTypeAttributes(e.attributes)); i--){
			// Removes the reached element, then each emptied ancestor, while it has no child
			// elements and no attributes other than type. Its text is not checked. The count stops
			// after element.length levels, so root is never removed. For example, removing
			// "author/name" from an author that holds only name removes name, then author.
			XmlElement child = e;
			e = e.getParent();
			e.removeChild(child);
		}
		dirty = true;
		return;
	}
	private boolean hasOnlyTypeAttributes(Vector attributes){
		// An empty attribute list also counts as holding only type attributes.
		boolean result = true;
		for(int i =0; i< attributes.size(); i++){
			if(!((XmlAttribute) attributes.get(i)).getName().equals("type")){
			result = false;
			}
		}
		return result;
	}
	/**
	  * Gets the xml text version of this atom entry
	  *
	  * @return An xml text representation of this atom entry
	  */
	public String toXmlString() {
		// An entry with no child elements yields "" even when cachedXml holds text.
		if(root != null && root.childCount() != 0){
			if(dirty || cachedXml == null || cachedXml.length() <= 0){
				XmlWriter writer = new XmlWriter();
				this.writeTo(writer);
				this.cachedXml = writer.getResult();
			}
			this.dirty = false;
			return this.cachedXml;
		}
		return "";
	}
	/**
	* Replaces this entry's contents by parsing the given xml text.
	*
	* @param value The xml representation of the atom entry
	*/
public void setXml(String value) {
	XmlBuilder builder = new XmlBuilder(this, new Object());
	builder.setDefaultNamespace("http://www.w3.org/2005/Atom");
	builder.parse(value, true, true);
	// The root's xmlns declarations are the namespaces written on the entry start tag.
	this.namespaces = new Vector();
	for(int i = 0;i < builder.root.attributes.size(); i++){
		XmlAttribute a = (XmlAttribute)builder.root.attributes.elementAt(i);
		if(a.getName().equals("xmlns") || a.getPrefix().equals("xmlns")){
		this.namespaces.add(new Namespace(a.getValue(), a.getName()));
		}
	}
	// A non-negative index requires a non-null parent. The parent's child is swapped for the new
	// root so that both refer to the same tree.
	if(index > -1){
		parent.setChildAt(builder.root, index);
	}
	this.root = builder.root;
	// The input text is cached as given, so toXmlString returns it verbatim until the next change.
	this.cachedXml = value;
	this.dirty = false;
}
/**
* Writes the text of this XML element tree to an output instance where it is buffered.
*
* @param writer An XmlWriter object that will finally provide a string output form of this element tree.
*/
public void writeTo(XmlWriter writer){
	String lead = "";
	// The XML declaration is written only for a standalone entry. An entry inside a parent is
	// indented one tab instead.
	if(this.parent == null){
		writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
	}else{
		lead = "\t";
	}
	writer.write("\r\n" + lead + "<entry");
	for(int i = 0;i < this.namespaces.size(); i++){
		Namespace ns = (Namespace)this.namespaces.get(i);
		writer.write(" xmlns");
		// A prefix of "xmlns" writes a default namespace declaration, xmlns="uri". Any other
		// prefix p writes xmlns:p="uri".
		if(!ns.getPrefix().equals("xmlns")){
		writer.write(":");
		writer.write(ns.getPrefix());
		}
		writer.write("=\"");
		writer.write(ns.getUri());
		writer.write("\"");
	}
	writer.write(">");
	this.writeChildren(this.root, writer, lead + "\t");
	writer.write("\r\n" + lead + "</entry>");
}
// Writes the child elements of e recursively, indented by lead
private void writeChildren(XmlElement e, XmlWriter writer, String lead){
	// An element with neither children nor text is self-closed. When it has children, its own text
	// is not written and the end tag goes on a new line. Text-only elements close on the same
	// line.
	for(int i = 0;i < e.childCount(); i++){
		XmlElement child = e.childAt(i);
		writer.write("\r\n" + lead + "<" + child.getName());
		for(int ix = 0;ix < child.attributes.size(); ix++){
			XmlAttribute attribute = (XmlAttribute)child.attributes.elementAt(ix);
			String att = attribute.getPrefix().length() > 0 ? attribute.getPrefix() + ":" + attribute.getName() : attribute.getName();
			writer.write(" " + att + "=" + "\"" + escapeXml(attribute.getValue(), true) + "\"");
		}
		if(child.childCount() == 0 && child.getText().length() == 0){
			writer.write("/>");
		}else{
			writer.write(">");
			if(child.childCount() > 0){
			this.writeChildren(child, writer, lead + "\t");
			writer.write("\r\n" + lead + "</" + child.getName() + ">");
			}else if(child.getText().length() > 0){
			this.writeContent(child, writer);
			writer.write("</" + child.getName() + ">");
			}
		}
	}
}

private void writeContent(XmlElement e, XmlWriter writer){
	// Without a type attribute the text is written xml escaped.
	if(this.findAttribute(e.attributes, "type") == null){
	writer.write(escapeXml(e.getText(), false));
	}else{
		switch(typeCode(this.findAttribute(e.attributes, "type").getValue())){
		case 0:case 1: // Atom:text + Atom:html
		// Write the text xml escaped
		writer.write(escapeXml(e.getText(), false));
		break;
		case 2: // Atom:xhtml
		// Wrap with div namespace, but only if no div in context
		String text = e.getText();
		// Wraps the text unless "div" appears before the first '>'. For example, "<p>x</p>" has
		// '>' at 2 and no "div", so it is wrapped. "<div>x</div>" has "div" at 1, before '>' at 4,
		// so it is not.
		if(text.indexOf("div") < 0 || text.indexOf(">") < text.indexOf("div")){
			text = "<div xmlns=\"http://www.w3.org/1999/xhtml\">" + text + "</div>";
		}
		writer.write(text);
		break;
		case 3: // Atom:xml
		writer.write(e.getText());
		break;
		default:
		writer.write(e.getText());
		}
	}
}
	// Replaces <'s with &lt;, >'s with &gt;, and &'s with &amp;, "'s with &quot; (optional)
	private static String escapeXml(String source, boolean doublequotes){
	StringBuffer out = new StringBuffer();
	char c;
	int i;
	for(i = 0;i < source.length(); i++){
		c = source.charAt(i);
		switch(c){
		case '>':
			out.append("&gt;");
			break;
		case '<':
			out.append("&lt;");
			break;
		case '&':
			out.append("&amp;");
			break;
		case '"':
			// Without doublequotes this case falls through to default and copies the quote as is.
			// Single quotes are never escaped.
			if(doublequotes){
			out.append("&quot;");
			break;
			}
		default:
			out.append(c);
		}
	}
	return out.toString();
}
	// @category Utility
	// Converts from type code to title denotation
	private String typeName(int code){
		// Any code outside 0 to 3 gives an empty string.
		switch(code){
		case 0:    return "text";
		case 1:    return "html";
		case 2:    return "xhtml";
		case 3:    return "application/xml";
		}
		return "";
	}
	// @category Utility
	// Converts from type denotation to code
	private int typeCode(String type){
		// Matching ignores case. "text", an empty value and anything unrecognized all give 0.
		if(type.equalsIgnoreCase("html")){
		return 1;
		}else if(type.equalsIgnoreCase("xhtml")){
		return 2;
		}else if(type.equalsIgnoreCase("application/xml")){
		return 3;
		}else{
		return 0;
		}
	}
	@Override
	//* Clones the calling AtomEntry instance.
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
}
