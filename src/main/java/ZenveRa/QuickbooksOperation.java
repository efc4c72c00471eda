package ZenveRa;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The base of the operations on the accounting program's objects: it makes an operation's qbXML
 * request from its input, sends it over the input's connection (ProviderUtil.fromParams), checks
 * the answer and writes the output rows to the input. A query operation, named for its object
 * (DepositQuery: Deposit), builds its request in prepare and runs it in execute. The generic
 * operations name their object by input (objectname, objecttype List or Txn, id): initialize
 * builds the request that deletes it. With the rawxml input that text is sent as it is, and the
 * unparsed response is the output.
 */
public abstract class QuickbooksOperation {
    /**
     * Descriptor fragments. The connection that runs the operation supplies the settings, so
     * there are no common, connection or search inputs beyond each operation's own.
     */
    protected String commonInputs = "";
    protected String connectionInputs = "";
    protected String searchInputs = "";
    /**
     * The outputs every queried object has; its other fields are named as flatten names them.
     */
    protected String commonOutputs = "<output name=id desc='The id of the object: its TxnID or ListID.'/>"
        + "<output name=editsequence desc='The edit sequence, which a change of the object must name.'/>"
        + "<output name=timecreated desc='When the object was created.'/>"
        + "<output name=timemodified desc='When the object was last changed.'/>";

    /** The names the line outputs use for qbXML fields (a reference by its base name). */
    private static final Map<String, String> LINE_NAMES = Map.of("txnlineid", "lineid", "txnid", "refid",
        "paymenttxnid", "paymentid", "paymenttxnlineid", "paymentlineid", "entity", "entityname");

    /**
     * The qbXML request: a whole document; in a query operation, between prepare and execute, the
     * elements that follow the id.
     */
    protected String request;
    private ScriptInput input;
    private Provider provider;

    /**
     * Keeps the input and makes the request it names: rawxml as it is, or the ListDelRq /
     * TxnDelRq of objectname and id.
     */
    protected void initialize(ScriptInput input) throws SqlException {
        this.input = input;
        provider = ProviderUtil.fromParams(input);
        String object = input.getValue("objectname");
        if (isRawXmlResult(null)) {
            request = input.getValue("rawxml");
        } else if (!StringUtils.isNullOrEmpty(object)) {
            String type = StringUtils.equalsIgnoreCase(input.getValue("objecttype"), "Txn") ? "Txn" : "List";
            request = document(provider, type + "DelRq", element(type + "DelType", object) + element(type + "ID", input.getValue("id")));
        }
    }

    /**
     * True when the operation runs the rawxml input: its unparsed response is then the output.
     */
    protected boolean isRawXmlResult(QbResponse response) {
        return !StringUtils.isNullOrEmpty(input.getValue("rawxml"));
    }

    /**
     * Posts the request to the Remote Connector; a raw request's response is written out as it is.
     */
    protected void sendRequest(String request, QbResponse response) throws SqlException {
        response.xml = provider.send(request);
        if (isRawXmlResult(response)) {
            writeResult(response.xml, response, true);
        }
    }

    /**
     * Finds the answer to the request in the response; an error status raises an SqlException
     * with the host's code and message.
     */
    protected void processResponse(String request, QbResponse response) throws SqlException {
        response.result = answer(response.xml);
    }

    /**
     * The answer element (…Rs) of a qbXML response; an error status raises an SqlException with
     * the host's code and message.
     */
    static Element answer(String xml) throws SqlException {
        Element answer = null;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            for (Element msgs : children(root)) {
                for (Element rs : children(msgs)) {
                    answer = answer == null ? rs : answer;
                }
            }
        } catch (Exception e) {
            throw new SqlException("QuickbooksOperation", Messages.format("The response is not qbXML: {0}", StringUtils.toMessage(e)));
        }
        if (answer == null) {
            throw new SqlException("QuickbooksOperation", "The response holds no answer.");
        }
        if (answer.getAttribute("statusSeverity").equals("Error")) {
            throw new SqlException(answer.getAttribute("statusCode"), answer.getAttribute("statusMessage"));
        }
        return answer;
    }

    /**
     * Writes one output row: the raw response as rawxml, or the response's output values with
     * the message.
     */
    protected void writeResult(String result, QbResponse response, boolean raw) {
        if (raw) {
            input.setAttribute("rawxml", result);
        } else {
            response.output.values.forEach(input::setAttribute);
            input.setAttribute("message", result);
        }
        input.pushItem();
    }

    /**
     * Makes the query's options: its records come with their lines.
     */
    protected void prepare(ScriptInput scriptInput, QbResponse response) throws SqlException {
        if (!isRawXmlResult(response)) {
            this.request = element("IncludeLineItems", "true");
        }
    }

    /**
     * Queries the object of the response's id and writes its records: with the outputitem input
     * "lineitem" one row per line (the record's fields and the line's, item…), else one row per
     * record with itemcount and the lines' fields numbered (itemamount#1 …).
     */
    protected void execute(ScriptInput scriptInput, QbResponse response) throws SqlException {
        if (!isRawXmlResult(response)) {
            String object = getClass().getSimpleName().replaceFirst("Query$", "");
            this.request = document(provider, object + "QueryRq", element(keyOf(provider, object), response.getObjectId()) + this.request);
        }
        sendRequest(this.request, response);
        if (isRawXmlResult(response)) {
            return;
        }
        processResponse(this.request, response);
        boolean byLine = "lineitem".equalsIgnoreCase(scriptInput.getValue("outputitem"));
        for (Element record : children(response.result)) {
            ResultRow fields = new ResultRow();
            List<Element> lines = new ArrayList<>();
            flatten(record, "", "", fields, lines, false);
            if (!byLine) {
                fields.set("itemcount", String.valueOf(lines.size()));
            }
            for (int i = 0; i < lines.size(); i++) {
                if (byLine) {
                    fields.values.forEach(input::setAttribute);
                    flatten(lines.get(i), "item", "", input.getItem(), null, true);
                    input.pushItem();
                } else {
                    flatten(lines.get(i), "item", "#" + (i + 1), fields, null, true);
                }
            }
            if (!byLine) {
                fields.values.forEach(input::setAttribute);
                input.pushItem();
            }
        }
    }

    /**
     * Sets the fields of a qbXML record on row, each named prefix + its element name in lower
     * case + suffix: a reference XRef as x (its FullName) and xid (its ListID), an aggregate's
     * fields after its own name, the record's TxnID or ListID as id. Line records (…LineRet) go
     * to lines when it is not null. In a line (line true) the names of LINE_NAMES apply.
     */
    static void flatten(Element record, String prefix, String suffix, ResultRow row, List<Element> lines, boolean line) {
        for (Element e : children(record)) {
            String tag = e.getTagName();
            if (lines != null && tag.endsWith("LineRet")) {
                lines.add(e);
                continue;
            }
            boolean ref = tag.endsWith("Ref");
            String name = (ref ? tag.substring(0, tag.length() - 3) : tag).toLowerCase();
            String shown = line ? LINE_NAMES.getOrDefault(name, name) : name.equals("txnid") || name.equals("listid") ? "id" : name;
            if (children(e).isEmpty()) {
                row.set(prefix + shown + suffix, e.getTextContent());
            } else if (ref) {
                row.set(prefix + shown + suffix, text(e, "FullName"));
                row.set(prefix + name + "id" + suffix, text(e, "ListID"));
            } else {
                flatten(e, prefix + name, suffix, row, null, line);
            }
        }
    }

    private static String text(Element e, String child) {
        for (Element c : children(e)) {
            if (c.getTagName().equals(child)) {
                return c.getTextContent();
            }
        }
        return null;
    }

    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static String element(String name, String value) {
        return "<" + name + ">" + (value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")) + "</" + name + ">";
    }

    /**
     * A qbXML request document holding the one request rq with the given content.
     */
    static String document(Provider provider, String rq, String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><?qbxml version=\"" + provider.getQbXmlVersion() + "\"?><QBXML><QBXMLMsgsRq onError=\"stopOnError\"><"
            + rq + " requestID=\"1\">" + content + "</" + rq + "></QBXMLMsgsRq></QBXML>";
    }

    /**
     * The key element (TxnID or ListID) of the schema table that the object's query reads.
     */
    static String keyOf(Provider provider, String object) throws SqlException {
        for (DataRow table : provider.getTables()) {
            if (table.getValue("request").equals(object + "QueryRq")) {
                return table.getValue("key");
            }
        }
        throw new SqlException("QuickbooksOperation", Messages.format("The schema has no table of {0} objects.", object));
    }
}
