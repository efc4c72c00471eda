/*
 * Tests script handlers built over XmlElement trees that script() parses with XmlBuilder.
 * CatchHandler is checked for matching error codes against its code attribute, running its
 * children with error fields on the record they see, and refusing bad placement when it is
 * constructed. QueryResultCollector is checked for running a registered BaseHandler and writing
 * its rows through an Atom feed writer, with AtomTest supplying the context, rows and feed parser.
 */
package ZenveRa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ScriptHandlersTest {

    static XmlElement script(String xml) {
        XmlBuilder b = new XmlBuilder(null, new Object());
        b.parse(xml, true, false);
        // The parsed tree's root element; callers look up children from here.
        return b.root;
    }

    @Test
    void catchRunsChildrenWithTheErrorFields() throws Exception {
        XmlElement root = script("<rsb:script>\n<rsb:catch code='rsb:*'><rsb:set/></rsb:catch></rsb:script>");
        XmlElement catchEl = root.findChild("rsb:catch");
        List<String> seen = new ArrayList<>();
        // The child's handler is replaced so that running the catch's children records what the
        // child sees.
        catchEl.findChild("rsb:set").handler = (ScriptHandler) c -> {
            ResultRow r = c.getCurrentRecord();
            // _code and _message come from the error, and id from the row pushed before handling.
            seen.add(r.getValue("_code") + "|" + r.getValue("_message") + "|" + r.getValue("id"));
        };
        CatchHandler h = new CatchHandler(catchEl);
        RequestContext ctx = new RequestContext(root, null);
        ResultRow current = new ResultRow("row");
        current.set("id", "7");
        ctx.pushRecord(current);

        h.setError(new SqlException("rsb:write_response", "failed"));
        // The code "rsb:write_response" matches the pattern "rsb:*", so the child runs once and
        // hasError reads true.
        h.handle(ctx);
        assertTrue(h.hasError());
        assertEquals(List.of("rsb:write_response|failed|7"), seen);
        // The same record object is current afterwards, so running the children leaves the record
        // stack as it was.
        assertSame(current, ctx.getCurrentRecord());

        // "other:x" does not match "rsb:*": the child does not run and hasError reads false.
        h.setError(new SqlException("other:x", "no"));
        h.handle(ctx);
        assertFalse(h.hasError());
        assertEquals(1, seen.size());
    }

    @Test
    void catchPatternsAndPlacement() throws Exception {
        // A code in brackets is read from the current record's "want" field when the catch is
        // handled.
        XmlElement root = script("<rsb:try><rsb:catch code='[want]'/></rsb:try>");
        CatchHandler h = new CatchHandler(root.findChild("rsb:catch"));
        RequestContext ctx = new RequestContext(root, null);
        ctx.pushRecord(new ResultRow());
        ctx.getCurrentRecord().set("want", "qb:?00");
        // "qb:?00" matches "qb:500" because ? stands for one character; "qb:4*" below does not
        // match it.
        h.setError(new SqlException("qb:500", "x"));
        h.handle(ctx);
        assertTrue(h.hasError());
        ctx.getCurrentRecord().set("want", "qb:4*");
        h.setError(new SqlException("qb:500", "x"));
        h.handle(ctx);
        assertFalse(h.hasError());

        XmlElement bad = script("<rsb:set>\n\n<rsb:catch/></rsb:set>");
        XmlElement c = bad.findChild("rsb:catch");
        // The source set here supplies the line number reported in the exception details.
        c.source = new XmlElement.Source("scripts/a.rsb", 1);
        // A catch directly inside rsb:set is refused when the handler is built, not when it runs.
        SqlException e = assertThrows(LocatedException.class, () -> new CatchHandler(c));
        assertEquals("rsb:catch is not allowed as a child of rsb:set.", e.getMessage());
        assertTrue(e.getDetails().endsWith("Line: 2"), e.getDetails());
        XmlElement other = script("<rsb:call><rsb:catch type='x'/></rsb:call>");
        // Inside rsb:call, a catch with a type attribute is refused as well.
        assertThrows(LocatedException.class, () -> new CatchHandler(other.findChild("rsb:catch")));
    }

    @Test
    void collectorHandsRowsToTheSettingsWriter() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RequestContext ctx = AtomTest.feedContext(out);
        BaseHandler body = new BaseHandler() {
            @Override
            public void writeBody(RequestContext c) throws SqlException {
                // Two rows, the second with an extra Balance column; both must reach the feed.
                c.writeRow(AtomTest.row("Name", "A"));
                c.writeRow(AtomTest.row("Name", "B", "Balance", "2"));
            }
        };
        ResultSettings settings = new ResultSettings(new AtomFeedWriter());
        // The handler's provider hands out this ResultSettings, so the test can check afterwards
        // that the writer finished.
        body.provider = () -> settings;
        // Registered under "customers" so the collector can find it by name; an unregistered name
        // already fails in the constructor.
        BaseHandler.register("customers", body);
        ctx.pushRecord(AtomTest.HEAD);

        new QueryResultCollector("customers", "cust").execute(ctx, false);
        assertTrue(settings.isDone());
        String feed = out.toString(StandardCharsets.UTF_8);
        assertEquals(2, AtomTest.parse(feed).getElementsByTagName("element").getLength(), feed);
        // The "cust" item holds the last row written, and no content-info scopes are left open
        // afterwards.
        assertEquals("B", ctx.getItem("cust").getValue("Name"));
        assertTrue(ctx.contentInfos.scopes.isEmpty());
        assertThrows(SqlException.class, () -> new QueryResultCollector("unknown"));
    }
}
