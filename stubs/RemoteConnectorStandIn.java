// STAND-IN: a qbXML Remote Connector for the driver's tests and tries. It is not the accounting
// program: it answers the qbXML ...QueryRq requests of the tables found in a small company data
// file (ListDeletedRet / TxnDeletedRet entries feed the deleted-object queries).
// Start: java stubs/RemoteConnectorStandIn.java PORT stubs/company.xml [KEYSTORE PASSWORD]
// (with a key store it serves https; README: how to make one with keytool). Listens on 127.0.0.1.
//
// A POST must carry X-AcctSyncVersion, X-AcctSyncInteractionType, X-QBXMLVersion and an
// X-AcctSyncMIC equal to Base64(SHA-256(UTF-8 body)); X-AcctSyncCompanyFile, when sent, must name
// the data file's company file. Otherwise, or for a body that is not qbXML, the answer is HTTP 517
// with the reason as text. Each request prints two lines: app, company file, qbXML version, MIC;
// and its body.
// Status codes: 0 OK, 1 no match, 500 some listed ID/name not found, 3000 invalid value,
// 3100 name in use, 3120 object not found, 3200 stale EditSequence, 3250 request or element not
// supported. Add and Mod change the data file's records in memory; ListDel and TxnDel remove one
// and add the ListDeletedRet / TxnDeletedRet that the deleted-object queries then list.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class RemoteConnectorStandIn {
    static Element company;
    static final Map<String, List<Element>> iterators = new HashMap<>();
    /**
     * IncludeLinkedTxns and OwnerID are accepted here but change nothing in the answer, unlike
     * QuickBooks, where IncludeLinkedTxns decides whether LinkedTxn entries are returned and
     * OwnerID adds DataExtRet custom fields.
     */
    static final Set<String> FILTERS = new HashSet<>(Arrays.asList("MaxReturned", "ActiveStatus",
        "FromModifiedDate", "ToModifiedDate", "ModifiedDateRangeFilter", "TxnDateRangeFilter", "DeletedDateRangeFilter",
        "NameFilter", "NameRangeFilter", "RefNumberFilter", "RefNumberRangeFilter", "EntityFilter", "AccountFilter",
        "ItemFilter", "ClassFilter", "TotalBalanceFilter", "AccountType", "ListDelType", "TxnDelType", "PaidStatus",
        "IncludeRetElement", "IncludeLineItems", "IncludeLinkedTxns", "OwnerID", "ListID", "FullName", "TxnID", "RefNumber"));
    static final Map<String, List<String>> REFS = Map.of(
        "EntityFilter", List.of("EntityRef", "CustomerRef", "VendorRef", "PayeeEntityRef", "ReceivedFromRef"),
        "AccountFilter", List.of("AccountRef", "ARAccountRef", "APAccountRef", "DepositToAccountRef"),
        "ItemFilter", List.of("ItemRef"), "ClassFilter", List.of("ClassRef"));

    /** A request's status; thrown to answer with an error status. */
    static class Status extends Exception {
        final String code, severity;
        Status(String code, String severity, String message) { super(message); this.code = code; this.severity = severity; }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        company = parse(new java.io.FileInputStream(args[1])).getDocumentElement();
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        HttpServer server;
        if (args.length > 3) {
            KeyStore store = KeyStore.getInstance(new File(args[2]), args[3].toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, args[3].toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", RemoteConnectorStandIn::exchange);
        server.start();
        System.out.println("Remote Connector stand-in serving " + args[1] + " on " + (args.length > 3 ? "https" : "http") + "://127.0.0.1:" + port + "/");
    }

    static Document parse(java.io.InputStream in) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }

    static void exchange(HttpExchange ex) throws java.io.IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String app = ex.getRequestHeaders().getFirst("X-AcctSyncApplicationName");
        String file = ex.getRequestHeaders().getFirst("X-AcctSyncCompanyFile");
        String version = ex.getRequestHeaders().getFirst("X-QBXMLVersion");
        String mic = ex.getRequestHeaders().getFirst("X-AcctSyncMIC");
        int code = 200;
        String answer;
        try {
            boolean micOk = mic != null && mic.equals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body)));
            System.out.println("request app=" + app + " company=" + file + " qbxml=" + version + " mic=" + (micOk ? "ok" : "bad"));
            System.out.println("request body " + new String(body, StandardCharsets.UTF_8).replaceAll(">\\s+<", "><").trim());
            if (!"POST".equals(ex.getRequestMethod())) throw new IllegalArgumentException("Only POST is accepted.");
            for (String h : new String[] {"X-AcctSyncVersion", "X-AcctSyncInteractionType", "X-QBXMLVersion", "X-AcctSyncMIC"})
                if (ex.getRequestHeaders().getFirst(h) == null) throw new IllegalArgumentException("Missing header " + h + ".");
            if (!micOk) throw new IllegalArgumentException("The MIC does not match the request.");
            if (file != null && !file.equalsIgnoreCase(company.getAttribute("file")))
                throw new IllegalArgumentException("Could not open the company file " + file + ".");
            Document request;
            try {
                request = parse(new ByteArrayInputStream(body));
            } catch (Exception e) {
                throw new IllegalArgumentException("QuickBooks found an error when parsing the provided XML text stream.");
            }
            answer = answer(request, version);
        } catch (Exception e) {
            code = 517;
            answer = e.getMessage();
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", code == 200 ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
        System.out.flush();
    }

    static synchronized String answer(Document request, String version) {
        Element msgs = child(request.getDocumentElement(), "QBXMLMsgsRq");
        if (!"QBXML".equals(request.getDocumentElement().getTagName()) || msgs == null)
            throw new IllegalArgumentException("QuickBooks found an error when parsing the provided XML text stream.");
        boolean stop = !"continueOnError".equals(msgs.getAttribute("onError"));
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" ?>\n<?qbxml version=\"" + version + "\"?>\n<QBXML>\n<QBXMLMsgsRs>\n");
        for (Element rq : children(msgs, null)) {
            String name = rq.getTagName(), rs = name.endsWith("Rq") ? name.substring(0, name.length() - 1) + "s" : name + "Rs";
            Map<String, String> attrs = new LinkedHashMap<>();
            if (rq.hasAttribute("requestID")) attrs.put("requestID", rq.getAttribute("requestID"));
            List<Element> rets = new ArrayList<>();
            Status status;
            try {
                status = handle(rq, name, rets, attrs);
            } catch (Status s) {
                status = s;
                rets.clear();
            }
            out.append('<').append(rs);
            for (Map.Entry<String, String> a : attrs.entrySet()) if (!a.getKey().startsWith("iterator")) attr(out, a.getKey(), a.getValue());
            attr(out, "statusCode", status.code);
            attr(out, "statusSeverity", status.severity);
            attr(out, "statusMessage", status.getMessage());
            for (Map.Entry<String, String> a : attrs.entrySet()) if (a.getKey().startsWith("iterator")) attr(out, a.getKey(), a.getValue());
            out.append(">\n");
            for (Element ret : rets) write(out, ret);
            out.append("</").append(rs).append(">\n");
            if (stop && status.severity.equals("Error")) break;
        }
        return out.append("</QBXMLMsgsRs>\n</QBXML>\n").toString();
    }

    /** One request: fills rets and attrs, returns the status or throws an error status. */
    static Status handle(Element rq, String name, List<Element> rets, Map<String, String> attrs) throws Status {
        if (name.endsWith("QueryRq")) return query(rq, name.substring(0, name.length() - 7), rets, attrs);
        Status written = write(rq, name, rets);
        if (written != null) return written;
        throw new Status("3250", "Error", "The request " + name + " is not supported.");
    }

    static long sequence = 1800000000L;

    /** Add / Mod / ListDel / TxnDel of the company's records; null for another request. */
    static Status write(Element rq, String name, List<Element> rets) throws Status {
        Document doc = company.getOwnerDocument();
        String now = java.time.OffsetDateTime.now().withNano(0).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
        String seq = String.valueOf(++sequence);
        if (name.equals("ListDelRq") || name.equals("TxnDelRq")) {
            String kind = name.substring(0, name.length() - 5), type = text(child(rq, kind + "DelType")), id = text(child(rq, kind + "ID"));
            Element r = find(type, kind + "ID", id);
            company.removeChild(r);
            Element del = doc.createElement(kind + "DeletedRet");
            String label = kind.equals("List") ? "FullName" : "RefNumber";
            for (String[] f : new String[][] {{kind + "DelType", type}, {kind + "ID", id}, {"TimeCreated", text(child(r, "TimeCreated"))}, {"TimeDeleted", now}, {label, text(child(r, label))}}) {
                Element e = doc.createElement(f[0]);
                e.setTextContent(f[1]);
                del.appendChild(e);
                if (!f[0].equals("TimeCreated")) rets.add((Element) e.cloneNode(true));
            }
            company.appendChild(del);
            return new Status("0", "Info", "Status OK");
        }
        boolean add = name.endsWith("AddRq");
        if (!add && !name.endsWith("ModRq")) return null;
        String type = name.substring(0, name.length() - 5);
        Element in = child(rq, type + (add ? "Add" : "Mod"));
        if (in == null) throw new Status("3000", "Error", "The request " + name + " has no " + type + (add ? "Add" : "Mod") + " element.");
        boolean txn = !List.of("Account", "Customer", "Vendor", "Class", "ItemService", "ItemInventory", "ItemNonInventory", "ItemOtherCharge").contains(type);
        String key = txn ? "TxnID" : "ListID";
        Element r;
        if (add) {
            r = doc.createElement(type + "Ret");
            for (String[] f : new String[][] {{key, String.format("%X-%s", 0x80000100 + (int) (sequence % 100000), seq)}, {"TimeCreated", now}, {"TimeModified", now}, {"EditSequence", seq}}) {
                Element e = doc.createElement(f[0]);
                e.setTextContent(f[1]);
                r.appendChild(e);
            }
        } else {
            r = find(type, key, text(child(in, key)));
            if (!text(child(in, "EditSequence")).equals(text(child(r, "EditSequence"))))
                throw new Status("3200", "Error", "The provided edit sequence \"" + text(child(in, "EditSequence")) + "\" is out-of-date.");
            child(r, "EditSequence").setTextContent(seq);
            child(r, "TimeModified").setTextContent(now);
        }
        for (Element f : children(in, null)) {
            if (f.getTagName().equals(key) || f.getTagName().equals("EditSequence")) continue;
            Element old = child(r, f.getTagName()), copy = (Element) doc.importNode(f, true);
            if (old != null) r.replaceChild(copy, old); else r.appendChild(copy);
        }
        if (!txn && child(in, "Name") != null) {
            String parent = text(child(child(r, "ParentRef") == null ? r : child(r, "ParentRef"), "FullName"));
            String full = (child(r, "ParentRef") == null ? "" : parent + ":") + text(child(r, "Name"));
            for (Element o : children(company, type + "Ret"))
                if (o != r && text(child(o, "FullName")).equalsIgnoreCase(full))
                    throw new Status("3100", "Error", "The name \"" + full + "\" of the list element is already in use.");
            if (child(r, "FullName") == null) r.appendChild(doc.createElement("FullName"));
            child(r, "FullName").setTextContent(full);
            if (add && child(r, "IsActive") == null) r.appendChild(doc.createElement("IsActive")).setTextContent("true");
        }
        if (add) company.appendChild(r);
        rets.add((Element) r.cloneNode(true));
        return new Status("0", "Info", "Status OK");
    }

    /** The record of that type whose key holds id; status 3120 when there is none. */
    static Element find(String type, String key, String id) throws Status {
        for (Element r : children(company, null))
            if ((r.getTagName().equals(type + "Ret")) && text(child(r, key)).equals(id)) return r;
        throw new Status("3120", "Error", "Object \"" + id + "\" specified in the request cannot be found.");
    }

    static Status query(Element rq, String table, List<Element> rets, Map<String, String> attrs) throws Status {
        List<Element> rows = new ArrayList<>();
        for (Element e : children(company, null)) {
            String t = e.getTagName();
            if (t.equals(table + "Ret") || (table.equals("Item") && t.startsWith("Item") && t.endsWith("Ret"))) rows.add(e);
        }
        if (rows.isEmpty()) throw new Status("3250", "Error", "The request " + table + "QueryRq is not supported.");
        for (Element f : children(rq, null))
            if (!FILTERS.contains(f.getTagName())) throw new Status("3250", "Error", "The element " + f.getTagName() + " is not supported in " + table + "QueryRq.");
        String iterator = rq.getAttribute("iterator");
        String max = text(child(rq, "MaxReturned"));
        List<Element> found;
        Status status = new Status("0", "Info", "Status OK");
        if (iterator.equals("Continue") || iterator.equals("Stop")) {
            found = iterators.remove(rq.getAttribute("iteratorID"));
            if (found == null) throw new Status("3000", "Error", "The iterator ID " + rq.getAttribute("iteratorID") + " is invalid.");
            if (iterator.equals("Stop")) found = new ArrayList<>();
        } else {
            found = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            for (String k : new String[] {"ListID", "FullName", "TxnID", "RefNumber"}) for (Element e : children(rq, k)) ids.add(k + "\n" + text(e));
            if (!ids.isEmpty()) {
                for (String id : ids) {
                    String[] kv = id.split("\n", 2);
                    int before = found.size();
                    for (Element r : rows) if (kv[1].equalsIgnoreCase(text(child(r, kv[0]))) && !found.contains(r)) found.add(r);
                    if (found.size() == before) status = new Status("500", "Warn", "The query request has not been fully completed. There was a required element (\"" + kv[1] + "\") that could not be found in QuickBooks.");
                }
            } else {
                for (Element r : rows) if (matches(rq, r)) found.add(r);
            }
        }
        int n = max.isEmpty() ? found.size() : Math.min(number(max).intValue(), found.size());
        if (iterator.equals("Start") || iterator.equals("Continue")) {
            String id = iterator.equals("Start") ? "{" + UUID.randomUUID() + "}" : rq.getAttribute("iteratorID");
            iterators.put(id, new ArrayList<>(found.subList(n, found.size())));
            attrs.put("iteratorRemainingCount", String.valueOf(found.size() - n));
            attrs.put("iteratorID", id);
        }
        Set<String> include = new HashSet<>();
        for (Element e : children(rq, "IncludeRetElement")) include.add(text(e));
        boolean lines = "true".equals(text(child(rq, "IncludeLineItems")));
        for (Element r : found.subList(0, n)) {
            Element copy = (Element) r.cloneNode(true);
            for (Element c : children(copy, null))
                if ((!include.isEmpty() && !include.contains(c.getTagName())) || (!lines && c.getTagName().matches(".*Line(Group)?Ret")))
                    copy.removeChild(c);
            rets.add(copy);
        }
        if (rets.isEmpty() && status.code.equals("0") && !iterator.equals("Stop")) status = new Status("1", "Info", "A query request did not find a matching object in QuickBooks");
        return status;
    }

    /** The filters of rq (other than ID lists) all hold for row r. */
    static boolean matches(Element rq, Element r) throws Status {
        String active = text(child(rq, "ActiveStatus"));
        if (child(r, "IsActive") != null && !active.equals("All")
            && text(child(r, "IsActive")).equals("true") != !active.equals("InactiveOnly")) return false;
        if (!inRange(text(child(r, "TimeModified")), first(rq, "FromModifiedDate"), first(rq, "ToModifiedDate"))) return false;
        if (!inRange(text(child(r, "TxnDate")), first(rq, "FromTxnDate"), first(rq, "ToTxnDate"))) return false;
        if (!inRange(text(child(r, "TimeDeleted")), first(rq, "FromDeletedDate"), first(rq, "ToDeletedDate"))) return false;
        String name = text(child(r, "FullName")).isEmpty() ? text(child(r, "Name")) : text(child(r, "FullName"));
        Element f = child(rq, "NameFilter");
        if (f != null && !like(name, text(child(f, "MatchCriterion")), text(child(f, "Name")))) return false;
        f = child(rq, "RefNumberFilter");
        if (f != null && !like(text(child(r, "RefNumber")), text(child(f, "MatchCriterion")), text(child(f, "RefNumber")))) return false;
        f = child(rq, "NameRangeFilter");
        if (f != null && !between(name, text(child(f, "FromName")), text(child(f, "ToName")))) return false;
        f = child(rq, "RefNumberRangeFilter");
        if (f != null && !between(text(child(r, "RefNumber")), text(child(f, "FromRefNumber")), text(child(f, "ToRefNumber")))) return false;
        for (String filter : REFS.keySet()) {
            f = child(rq, filter);
            if (f != null && !refMatches(r, REFS.get(filter), f)) return false;
        }
        for (Element b : children(rq, "TotalBalanceFilter")) {
            String have = text(child(r, "TotalBalance")).isEmpty() ? text(child(r, "Balance")) : text(child(r, "TotalBalance"));
            if (have.isEmpty()) return false;
            int c = number(have).compareTo(number(text(child(b, "Amount"))));
            String op = text(child(b, "Operator"));
            boolean ok = op.equals("LessThan") ? c < 0 : op.equals("LessThanEqual") ? c <= 0 : op.equals("Equal") ? c == 0
                : op.equals("GreaterThan") ? c > 0 : op.equals("GreaterThanEqual") ? c >= 0 : bad("Operator", op);
            if (!ok) return false;
        }
        for (String k : new String[] {"AccountType", "ListDelType", "TxnDelType"}) {
            List<Element> wanted = children(rq, k);
            if (!wanted.isEmpty() && wanted.stream().noneMatch(w -> text(w).equalsIgnoreCase(text(child(r, k))))) return false;
        }
        String paid = text(child(rq, "PaidStatus"));
        return paid.isEmpty() || paid.equals("All") || text(child(r, "IsPaid")).equals("true") == paid.equals("PaidOnly");
    }

    /** Some Ref below r (of the named kinds) matches the filter's ListID / FullName (WithChildren) values. */
    static boolean refMatches(Element r, List<String> kinds, Element filter) {
        for (Element v : children(filter, null)) {
            String want = text(v), kind = v.getTagName();
            if (kind.equals("ListIDWithChildren")) {
                for (Element e : children(company, null)) if (want.equals(text(child(e, "ListID")))) want = text(child(e, "FullName"));
            }
            for (String refName : kinds) {
                NodeList refs = r.getElementsByTagName(refName);
                for (int i = 0; i < refs.getLength(); i++) {
                    Element ref = (Element) refs.item(i);
                    String id = text(child(ref, "ListID")), full = text(child(ref, "FullName"));
                    if (kind.equals("ListID") ? want.equals(id) : kind.equals("FullName") ? want.equalsIgnoreCase(full)
                        : (want.equalsIgnoreCase(full) || full.toLowerCase().startsWith(want.toLowerCase() + ":"))) return true;
                }
            }
        }
        return false;
    }

    static boolean like(String value, String criterion, String pattern) throws Status {
        String v = value.toLowerCase(), p = pattern.toLowerCase();
        switch (criterion) {
            case "StartsWith": return v.startsWith(p);
            case "Contains": return v.contains(p);
            case "EndsWith": return v.endsWith(p);
            default: return bad("MatchCriterion", criterion);
        }
    }

    static boolean between(String value, String from, String to) {
        return (from.isEmpty() || value.compareToIgnoreCase(from) >= 0) && (to.isEmpty() || value.compareToIgnoreCase(to) <= 0);
    }

    /** Date-times compared as local "yyyy-MM-ddTHH:mm:ss"; a bare date bound covers its whole day. */
    static boolean inRange(String value, String from, String to) throws Status {
        if (from.isEmpty() && to.isEmpty()) return true;
        if (value.isEmpty()) return false;
        for (String d : new String[] {from, to})
            if (!d.isEmpty() && !d.matches("\\d{4}-\\d\\d-\\d\\d(T\\d\\d:\\d\\d:\\d\\d.*)?")) bad("date", d);
        String v = value.length() > 10 ? value.substring(0, 19) : value + "T00:00:00";
        String f = from.isEmpty() ? "" : from.length() > 10 ? from.substring(0, 19) : from + "T00:00:00";
        String t = to.isEmpty() ? "" : to.length() > 10 ? to.substring(0, 19) : to + "T23:59:59";
        return (f.isEmpty() || v.compareTo(f) >= 0) && (t.isEmpty() || v.compareTo(t) <= 0);
    }

    static BigDecimal number(String s) throws Status {
        try { return new BigDecimal(s.trim()); } catch (NumberFormatException e) { bad("number", s); return null; }
    }

    static boolean bad(String what, String value) throws Status {
        throw new Status("3000", "Error", "The " + what + " \"" + value + "\" is invalid.");
    }

    static String first(Element e, String name) {
        NodeList l = e.getElementsByTagName(name);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    static Element child(Element e, String name) {
        List<Element> l = children(e, name);
        return l.isEmpty() ? null : l.get(0);
    }

    static List<Element> children(Element e, String name) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) l.add((Element) n);
        return l;
    }

    static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }

    static void attr(StringBuilder out, String name, String value) {
        out.append(' ').append(name).append("=\"").append(escape(value)).append('"');
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void write(StringBuilder out, Element e) {
        List<Element> kids = children(e, null);
        out.append('<').append(e.getTagName()).append(kids.isEmpty() ? ">" : ">\n");
        if (kids.isEmpty()) out.append(escape(e.getTextContent()));
        for (Element k : kids) write(out, k);
        out.append("</").append(e.getTagName()).append(">\n");
    }
}
