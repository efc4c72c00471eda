/*
 * Runs a self-checking test of XmlPathReader against a fixed Atom feed sample. It checks which
 * elements path expressions select, the child values found under each selected element, and how
 * much the reader's node count grows. Each test reloads the sample into a new reader, and any
 * mismatch throws an Exception that stops the run before ALL PASS prints.
 */
package ZenveRa;

import java.util.Hashtable;
import java.util.Vector;

/*
 * Test the xpath part of FEED XML
 */
class XpathFeedTest{
	
	/**
	 * Set by loadXml, which each test calls first, so no test sees another test's reader.
	 */
	private XmlPathReader parser = null;
	
	/**
	 * Test the xml data
	 */
	public static String sampleXml = 
		  "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
		+ "<feed xmlns=\"http://www.w3.org/2005/Atom\">\n"
		+ "  <entry xml:base=\"https://server.example/MSCRM2011/XRMServices/2011/OrganizationData.svc/\">\n"
		+ "    <content type=\"application/xml\">\n"
		+ "      <m:properties>\n"
		+ "        <d:CreatedOn m:type=\"Edm.DateTime\">2011-08-24T19:07:01Z</d:CreatedOn>\n"
		+ "        <d:new_FieldOne m:null=\"true\"/>\n"
		+ "        <d:OverriddenCreatedOn m:type=\"Edm.DateTime\" m:null=\"true\"/>\n"
		+ "        <d:statecode m:type=\"Microsoft.Crm.Sdk.Data.Services.OptionSetValue\">\n"
		+ "          <Value m:type=\"Edm.Int32\">0</Value>\n"
		+ "        </d:statecode>\n"
		+ "      </m:properties>\n"
		+ "      <a:properties>\n"
		+ "        <b:CreatedOn m:type=\"Edm.DateTime\">2011-08-24T19:07:02Z</b:CreatedOn>\n"
		+ "        <b:new_FieldOne m:null=\"true\"/>\n"
		+ "        <b:OverriddenCreatedOn m:type=\"Edm.DateTime\" m:null=\"true\"/>\n"
		+ "      </a:properties>\n"
		+ "      <a:properties>\n"
		+ "        <c:CreatedOn m:type=\"Edm.DateTime\">2011-08-24T19:07:03Z</c:CreatedOn>\n"
		+ "        <c:new_FieldOne m:null=\"true\"/>\n"
		+ "        <c:OverriddenCreatedOn m:type=\"Edm.DateTime\" m:null=\"true\"/>\n"
		+ "      </a:properties>\n"
		+ "    </content>\n"
		+ "  </entry>\n"
		+ "</feed>";
	
	/**
	 * Main method
	 */
	public static void main(String[] args) throws Exception{
		// Each test runs on its own instance; the first failure throws and the later tests do not
		// run.
		new XpathFeedTest().testNoMatch();
		new XpathFeedTest().testCreatedOnProperty();
		new XpathFeedTest().testAltPrefixProperties();
		new XpathFeedTest().testUnprefixedProperties();	
		new XpathFeedTest().testEntryPaths();
		System.out.println("ALL PASS");
	}
	
	/**
	 * Load XML
	 */
	private void loadXml(String sampleXml) throws Exception {
		// The first constructor argument is null here; the reader is built directly from the XML
		// string.
		parser = new XmlPathReader(null, sampleXml);
	}
	
	/**
	 * Test no matching node
	 */
	public void testNoMatch() throws Exception {
		loadXml(sampleXml);

		// Baseline count, so the assertions check growth rather than absolute totals.
		int countBefore = parser.getNodeCount();
		
		Vector vec = parser.selectNodes("/feed/entry/content/nofound/");
		assertCount(vec.size(), 0);
		
		// A path with no match still adds two to the node count.
		assertCount(parser.getNodeCount(), countBefore + 2);
	}
	
	/**
	 * Test property for CreatedOn
	 */
	public void testCreatedOnProperty() throws Exception {
		loadXml(sampleXml);
		
		int countBefore = parser.getNodeCount();

		// The prefix matters here: only the single m:properties element matches.
		Vector vec = parser.selectNodes("/feed/entry/content/m:properties/");
		assertCount(vec.size(), 1);

		// Each match is a Hashtable from child element name to a Vector of its text values.
		Hashtable hashTable = (Hashtable)vec.get(0);
		
		Vector createOnVec = (Vector)hashTable.get("d:CreatedOn");
		assertEqualsText((String)createOnVec.get(0), "2011-08-24T19:07:01Z");

		assertCount(parser.getNodeCount(), countBefore + 3);
	}
	
	/**
	 * Test the property by diff prefix
	 */
	public void testAltPrefixProperties() throws Exception {
		loadXml(sampleXml);
		
		int countBefore = parser.getNodeCount();

		// The two a:properties elements come back in document order, holding b: and c: children
		// respectively.
		Vector vec = parser.selectNodes("/feed/entry/content/a:properties/");
		assertCount(vec.size(), 2);

		Hashtable hashTable = (Hashtable)vec.get(0);
		Vector createOnVec = (Vector)hashTable.get("b:CreatedOn");
		assertEqualsText((String)createOnVec.get(0), "2011-08-24T19:07:02Z");
		
		hashTable = (Hashtable)vec.get(1);
		createOnVec = (Vector)hashTable.get("c:CreatedOn");
		assertEqualsText((String)createOnVec.get(0), "2011-08-24T19:07:03Z");
		
		assertCount(parser.getNodeCount(), countBefore + 4);
	}
	
	/**
	 * Test unprefixed properties
	 */
	public void testUnprefixedProperties() throws Exception {
		loadXml(sampleXml);
		
		int countBefore = parser.getNodeCount();

		// Without a prefix, all three properties elements match whatever their prefix, in document
		// order: m:, a:, a:.
		Vector vec = parser.selectNodes("/feed/entry/content/properties/");
		assertCount(vec.size(), 3);

		Hashtable hashTable = (Hashtable)vec.get(0);
		Vector createOnVec = (Vector)hashTable.get("d:CreatedOn");
		assertEqualsText((String)createOnVec.get(0), "2011-08-24T19:07:01Z");
		
		hashTable = (Hashtable)vec.get(1);
		createOnVec = (Vector)hashTable.get("b:CreatedOn");
		assertEqualsText((String)createOnVec.get(0), "2011-08-24T19:07:02Z");
		
		hashTable = (Hashtable)vec.get(2);
		createOnVec = (Vector)hashTable.get("c:CreatedOn");
		assertEqualsText((String)createOnVec.get(0), "2011-08-24T19:07:03Z");
		
		// Growth follows the match count: 0, 1, 2 and 3 matches give +2, +3, +4 and +5.
		assertCount(parser.getNodeCount(), countBefore + 5);
	}
	
	/**
	 * Test the paths of the children of an entry's content
	 */
	public void testEntryPaths() throws Exception {
		loadXml(sampleXml);
		
		int countBefore = parser.getNodeCount();

		// Paths carry a position per prefixed name, so m:properties gets [1] and the two
		// a:properties get [1] and [2].
		Vector vec = parser.findPaths("/feed/entry/content/", "");
		assertEqualsText((String)vec.get(0), "/feed/entry[1]/content[1]/m:properties[1]");
		assertEqualsText((String)vec.get(1), "/feed/entry[1]/content[1]/a:properties[1]");
		assertEqualsText((String)vec.get(2), "/feed/entry[1]/content[1]/a:properties[2]");
		
		// Listing paths adds two, the same as the selection that matched nothing.
		assertCount(parser.getNodeCount(), countBefore + 2);
	}
	
	/**
	 * Assert the count
	 */
	private void assertCount(int value, int expectedValue) throws Exception{
		// Exact integer comparison; the message uses CRLF line ends.
		if(value != expectedValue){
			throw new Exception(
					"This input doesn't match the expected number.\r\n"
					+ "This input is " + value + ".\r\n"
					+ "The expected number is " + expectedValue + ".\r\n"
					);
		}
	}
	
	/**
	 * Compare the string
	 */
	private void assertEqualsText(String text, String expectedText) throws Exception {
		// equals is called on text, so a null actual value throws NullPointerException instead of
		// the mismatch Exception.
		if( !text.equals(expectedText) ){
			throw new Exception(
					"This input doesn't match the expected string.\r\n"
					+ "This input is " + text + ".\r\n"
					+ "The expected string is " + expectedText + ".\r\n"
					);
		}
	}
}
