/*
 * Checks the Atom output. An AtomEntry written to XML parses with a namespace-aware DOM parser and
 * reads back field for field. AtomFeedWriter, driven through a RequestContext as in a request,
 * turns result rows into a feed, or, once an error is written, into an error document with HTTP
 * status 400. The feed helpers push HEAD before calling writeBody, then call onRow for each row
 * and finish last.
 */
package ZenveRa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class AtomTest {
    /**
     * This namespace is used to read the m:type and m:null attributes the feed writer puts on
     * entries and properties.
     */
    static final String M = AtomFeedWriter.dataServicesMetadataNamespace;

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed here, or getNamespaceURI and getAttributeNS would not see
        // the namespaces the writer declared.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void entryWritesAndReadsBack() throws Exception {
        // The &, < and quote characters test the writer's escaping in element text, in an
        // attribute and in the id.
        AtomEntry e = new AtomEntry("Tom & Jerry", "a < b", "http://127.0.0.1/x?a=1&b=\"2\"");
        e.setAuthorName("Ann");
        e.setLinkRel("alternate");
        e.setId("urn:1&2");
        // The atom namespace is declared with the plain xmlns prefix, so it becomes the default
        // namespace of the root element.
        e.setNamespaces(new Vector<>(List.of(new Namespace(AtomFeedWriter.atomNamespace, "xmlns"))));
        String xml = e.toXmlString();
        Document doc = parse(xml);
        assertEquals(AtomFeedWriter.atomNamespace, doc.getDocumentElement().getNamespaceURI());
        assertEquals("urn:1&2", doc.getElementsByTagName("id").item(0).getTextContent());

        AtomEntry back = new AtomEntry();
        back.setXml(xml);
        assertEquals("Tom & Jerry", back.getTitle());
        assertEquals("a < b", back.getContent());
        assertEquals(0, back.getContentType());
        assertEquals("http://127.0.0.1/x?a=1&b=\"2\"", back.getLinkHref());
        assertEquals("alternate", back.getLinkRel());
        assertEquals("Ann", back.getAuthorName());
        assertEquals("urn:1&2", back.getId());
        // Reading the entry back and writing it again gives the identical string.
        assertEquals(xml, back.toXmlString());

        // an empty value removes the field, with its type attribute and emptied parents
        back.setContent("");
        back.setAuthorName("");
        back.setLinkHref("");
        String left = back.toXmlString();
        assertFalse(left.contains("<content"), left);
        assertFalse(left.contains("<author"), left);
        // The link keeps its rel attribute and loses only href; because rel is not empty, the
        // element stays.
        assertTrue(left.contains("<link rel=\"alternate\"/>"), left);
        assertEquals(AtomFeedWriter.atomNamespace, parse(left).getDocumentElement().getNamespaceURI());
        assertEquals("", back.getContent());
        // An entry built from a title alone writes no content element.
        assertFalse(new AtomEntry("t").toXmlString().contains("<content"));
    }

    @Test
    void namespaceEqualsItsQualifiedNameOrUri() {
        Namespace ns = new Namespace("urn:x", "p");
        // Namespace.equals takes a string and matches either "prefix:uri" or the bare uri; a
        // different prefix does not match.
        assertTrue(ns.equals("p:urn:x"));
        assertTrue(ns.equals("urn:x"));
        assertFalse(ns.equals("q:urn:x"));
    }

    /**
     * The entity set is registered under GetCustomers, the _opname value in HEAD, with the two
     * properties Name and Balance that each entry is written with.
     */
    static RequestContext feedContext(ByteArrayOutputStream out) {
        RequestContext ctx = new RequestContext(null, out);
        EntitySetDef set = new EntitySetDef();
        set.properties.add(new PropertyDef("Name"));
        set.properties.add(new PropertyDef("Balance"));
        ctx.state.entitySetsByName.put("GetCustomers", set);
        return ctx;
    }

    static ResultRow row(String... pairs) {
        ResultRow r = new ResultRow();
        for (int i = 0; i < pairs.length; i += 2) {
            r.set(pairs[i], pairs[i + 1]);
        }
        return r;
    }

    /**
     * With container Sales and title Customers, the root element is named Customers and the entry
     * type comes out as InternalSalesSchema.CustomersOutput.
     */
    static final ResultRow HEAD = row("odata:title", "Customers", "odata:container", "Sales", "_opname", "GetCustomers");

    static Element feed(ResultRow... rows) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RequestContext ctx = feedContext(out);
        ctx.pushRecord(HEAD);
        AtomFeedWriter w = new AtomFeedWriter();
        w.writeBody(ctx);
        for (ResultRow r : rows) {
            w.onRow(ctx, r);
        }
        w.finish(ctx);
        // Everything the writer produced is parsed as one document, so a malformed feed fails
        // here.
        return parse(out.toString(StandardCharsets.UTF_8)).getDocumentElement();
    }

    @Test
    void feedOfRowsMarksNulls() throws Exception {
        Element root = feed(row("Name", "A & B", "Balance", "10"), row("Name", "C"));
        assertEquals("Customers", root.getTagName());
        NodeList entries = root.getElementsByTagName("element");
        assertEquals(2, entries.getLength());
        assertEquals("InternalSalesSchema.CustomersOutput", ((Element) entries.item(0)).getAttributeNS(M, "type"));
        assertEquals("A & B", root.getElementsByTagName("Name").item(0).getTextContent());
        // The second row has no Balance, so the second Balance element (index 1) carries
        // m:null="true".
        Element nullBalance = (Element) root.getElementsByTagName("Balance").item(1);
        assertEquals("true", nullBalance.getAttributeNS(M, "null"));

        // a feed without rows is the same root element, with no entries
        Element empty = feed();
        assertEquals("Customers", empty.getTagName());
        assertEquals(AtomFeedWriter.atomNamespace, empty.getNamespaceURI());
        assertEquals(0, empty.getElementsByTagName("element").getLength());
    }

    @Test
    void errorDocumentWithStatus400() throws Exception {
        HttpContext http = new HttpContext();
        // ContextHolder carries the HTTP context that holds the response status; it is reset in
        // finally so later tests do not see it.
        ContextHolder.set(http);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            RequestContext ctx = feedContext(out);
            ctx.pushRecord(HEAD);
            AtomFeedWriter w = new AtomFeedWriter();
            w.writeBody(ctx);
            // A row is already written before the error, yet the parse below finds an error root,
            // so that entry does not survive in the output.
            w.onRow(ctx, row("Name", "pending"));
            w.writeError(ctx, new SqlException("rsb:bad", "bad <input>"));

            assertEquals(400, http.getResponse().getStatus());
            // The error document's Content-Type is put in the _httpheaders item.
            assertEquals("application/xml;charset=utf-8", ctx.getItem("_httpheaders").getValue("Content-Type"));
            Element error = parse(out.toString(StandardCharsets.UTF_8)).getDocumentElement();
            assertEquals("error", error.getTagName());
            assertEquals("rsb:bad", error.getElementsByTagName("code").item(0).getTextContent());
            assertEquals("bad <input>", error.getElementsByTagName("message").item(0).getTextContent());
            // a later success status does not hide the error
            w.finish(ctx);
            assertEquals(400, http.getResponse().getStatus());
            assertEquals("error", parse(out.toString(StandardCharsets.UTF_8)).getDocumentElement().getTagName());
        } finally {
            ContextHolder.set(null);
        }
    }
}
