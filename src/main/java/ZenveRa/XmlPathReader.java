package ZenveRa;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads elements out of an XML document by simple paths such as "/QBXML/QBXMLMsgsRs/AccountQueryRs/AccountRet".
 * The document is parsed without namespace awareness, so prefixes need no declaration. The first
 * step names the document element; a step with a prefix ("a:properties") matches that qualified
 * name exactly, a step without one matches that local name under any prefix; "name[n]" takes the
 * n-th (from 1) sibling that matches the step. A trailing "/" is allowed.
 * The node count starts at 1 (the document element) and grows by every element a path step below
 * the document element matches.
 */
class XmlPathReader {
    private final Object owner;
    private final Element root;
    private int nodeCount;

    public XmlPathReader(Object owner, String xml) throws Exception {
        this.owner = owner;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setExpandEntityReferences(false);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        this.root = document.getDocumentElement();
        this.nodeCount = 1;
    }

    public int getNodeCount() {
        return this.nodeCount;
    }

    /**
     * One Hashtable per matched element, in document order: each child's qualified name maps to
     * the Vector of the texts of the children of that name. A child with element children adds
     * its trimmed text, and its own children under "child/grandchild" (and so on down). Attributes
     * of the matched element map to one text under "@name".
     */
    public Vector selectNodes(String path) {
        Vector<Hashtable<String, Vector<String>>> rows = new Vector<>();
        for (Element element : match(path)) {
            Hashtable<String, Vector<String>> row = new Hashtable<>();
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                put(row, "@" + attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            addChildren(row, "", element);
            rows.add(row);
        }
        return rows;
    }

    /**
     * The indexed paths ("/feed/entry[1]/content[1]/a:properties[2]") of the children of the
     * matched elements, in document order; childName, when not empty, keeps only the children that
     * match it as a step. Positions count siblings of the same qualified name.
     */
    public Vector findPaths(String path, String childName) {
        Vector<String> paths = new Vector<>();
        for (Element element : match(path)) {
            String base = indexedPath(element);
            for (Element child : children(element)) {
                if (childName == null || childName.isEmpty() || matches(child, childName)) {
                    paths.add(base + "/" + child.getTagName() + "[" + position(child) + "]");
                }
            }
        }
        return paths;
    }

    private List<Element> match(String path) {
        List<Element> current = new ArrayList<>();
        String[] steps = path.split("/");
        boolean first = true;
        for (String step : steps) {
            if (step.isEmpty()) {
                continue;
            }
            List<Element> next = new ArrayList<>();
            if (first) {
                if (matchesIndexed(this.root, step, 1)) {
                    next.add(this.root);
                }
                first = false;
            }
            else {
                for (Element parent : current) {
                    int seen = 0;
                    for (Element child : children(parent)) {
                        if (matches(child, stepName(step)) && matchesIndexed(child, step, ++seen)) {
                            next.add(child);
                        }
                    }
                }
                this.nodeCount += next.size();
            }
            current = next;
        }
        return current;
    }

    private static String stepName(String step) {
        int bracket = step.indexOf('[');
        return (bracket < 0) ? step : step.substring(0, bracket);
    }

    /**
     * True when element matches the step's name and, for "name[n]", seen (its place among the
     * siblings matching the name) is n.
     */
    private static boolean matchesIndexed(Element element, String step, int seen) {
        int bracket = step.indexOf('[');
        if (!matches(element, stepName(step))) {
            return false;
        }
        return bracket < 0 || Integer.parseInt(step.substring(bracket + 1, step.indexOf(']', bracket)).trim()) == seen;
    }

    private static boolean matches(Element element, String name) {
        String tag = element.getTagName();
        if (name.indexOf(':') >= 0) {
            return tag.equals(name);
        }
        return tag.equals(name) || tag.endsWith(":" + name);
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element)n);
            }
        }
        return list;
    }

    private static int position(Element element) {
        int position = 1;
        for (Node n = element.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
            if (n instanceof Element && ((Element)n).getTagName().equals(element.getTagName())) {
                position++;
            }
        }
        return position;
    }

    private String indexedPath(Element element) {
        if (element == this.root) {
            return "/" + element.getTagName();
        }
        return indexedPath((Element)element.getParentNode()) + "/" + element.getTagName() + "[" + position(element) + "]";
    }

    private static void addChildren(Hashtable<String, Vector<String>> row, String prefix, Element element) {
        for (Element child : children(element)) {
            String key = prefix + child.getTagName();
            List<Element> grandChildren = children(child);
            put(row, key, grandChildren.isEmpty() ? child.getTextContent() : child.getTextContent().trim());
            if (!grandChildren.isEmpty()) {
                addChildren(row, key + "/", child);
            }
        }
    }

    private static void put(Hashtable<String, Vector<String>> row, String key, String value) {
        row.computeIfAbsent(key, k -> new Vector<>()).add(value);
    }
}
