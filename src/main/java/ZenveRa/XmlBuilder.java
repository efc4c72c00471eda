/*
 * Builds an XmlElement tree from XML text with a SAX parser: parse runs a TreeHandler over the
 * text while holding the lock given to the constructor, and the handler's events leave the top
 * element in root. The handler keeps three things in step: current, the innermost open element; a
 * stack of prefix-to-URI maps, one per open element; and a stack of text buffers, one per open
 * element. startElement pushes onto both stacks and descends, and endElement pops both and climbs
 * back to the parent, so each map and buffer belongs to one element. setDefaultNamespace affects
 * only the parses that follow it.
 */
package ZenveRa;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML text into an XmlElement tree (root). Prefixes need not be declared, as in script
 * text such as "rsb:catch"; an unprefixed element without an xmlns declaration in scope takes the
 * default namespace.
 */
public class XmlBuilder {
    public XmlElement root;
    private final Object owner;
    private final Object lock;
    private String defaultNamespace = "";

    /**
     * @param owner the object the tree is built for
     * @param lock the object parse holds while it builds
     */
    public XmlBuilder(Object owner, Object lock) {
        this.owner = owner;
        this.lock = lock;
    }

    public void setDefaultNamespace(String uri) {
        this.defaultNamespace = uri;
    }

    /**
     * @param ignoreWhitespace whether text of only white space is dropped
     * @param keepDeclarations whether xmlns attributes stay among the elements' attributes
     * @exception IllegalArgumentException when the text is not well-formed XML
     */
    public void parse(String xml, boolean ignoreWhitespace, boolean keepDeclarations) {
        // Holding the caller's lock for the whole parse keeps code that synchronizes on the same
        // object from reading root while children are still being added to it.
        synchronized (lock) {
            // Cleared first so nothing from an earlier parse is left in root.
            root = null;
            try {
                // A default SAXParserFactory is not namespace-aware, so qName keeps prefixes such
                // as rsb:catch as written and undeclared prefixes raise no error; the handler
                // resolves namespaces itself.
                SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)),
                        new TreeHandler(ignoreWhitespace, keepDeclarations));
            } catch (ParserConfigurationException | SAXException | IOException e) {
                throw new IllegalArgumentException("The XML text could not be parsed: " + e.getMessage(), e);
            }
        }
    }

    private class TreeHandler extends DefaultHandler {
        private final boolean ignoreWhitespace;
        private final boolean keepDeclarations;
        private final Deque<StringBuilder> texts = new ArrayDeque<>();
        private final Deque<Map<String, String>> scopes = new ArrayDeque<>();
        private XmlElement current;
        private Locator locator;

        TreeHandler(boolean ignoreWhitespace, boolean keepDeclarations) {
            this.ignoreWhitespace = ignoreWhitespace;
            this.keepDeclarations = keepDeclarations;
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            // Each element starts from a copy of its parent's prefix map, or at the top from one
            // that maps the empty prefix to defaultNamespace, so its declarations reach its
            // descendants but not its siblings.
            Map<String, String> scope = new HashMap<>(scopes.isEmpty() ? Map.of("", defaultNamespace) : scopes.peek());
            Vector attributes = new Vector();
            for (int i = 0; i < atts.getLength(); i++) {
                String name = atts.getQName(i);
                boolean declaration = name.equals("xmlns") || name.startsWith("xmlns:");
                if (declaration) {
                    // xmlns sets the empty (default) prefix; xmlns:p sets p, the text after the
                    // six characters of "xmlns:".
                    scope.put(name.equals("xmlns") ? "" : name.substring(6), atts.getValue(i));
                }
                // Declarations are recorded in scope even when keepDeclarations leaves them out of
                // the attribute list.
                if (!declaration || keepDeclarations) {
                    int colon = name.indexOf(':');
                    // An attribute name is split at its first colon into prefix and local name;
                    // the attribute's namespace URI is passed as "" whatever the scope holds.
                    attributes.add(new XmlAttribute(name.substring(colon + 1), colon < 0 ? "" : name.substring(0, colon),
                            "", atts.getValue(i)));
                }
            }
            int colon = qName.indexOf(':');
            String prefix = colon < 0 ? "" : qName.substring(0, colon);
            // The namespace is looked up by prefix in the scope just built, so the element's own
            // xmlns counts. An unprefixed element with no xmlns in scope gets defaultNamespace,
            // and a prefix never declared gets "". Line and column are -1 when the parser supplied
            // no locator.
            XmlElement element = new XmlElement(current, prefix, qName.substring(colon + 1),
                    scope.getOrDefault(prefix, ""), qName, attributes, new Vector(),
                    locator == null ? -1 : locator.getLineNumber(), locator == null ? -1 : locator.getColumnNumber());
            // The first element has no open parent and becomes root; every later one is attached
            // to the innermost open element.
            if (current == null) {
                root = element;
            } else {
                current.addChild(element);
            }
            current = element;
            scopes.push(scope);
            texts.push(new StringBuilder());
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (!texts.isEmpty()) {
                // Text goes to the innermost open element, so a parent's text is only the text
                // lying directly between its own tags, joined; for example <a>x<b>y</b>z</a> gives
                // a "xz" and b "y".
                texts.peek().append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String text = texts.pop().toString();
            // With ignoreWhitespace, text made only of white space becomes ""; text with any other
            // character is kept whole, surrounding spaces included.
            current.setText(ignoreWhitespace && text.isBlank() ? "" : text);
            scopes.pop();
            current = current.getParent();
        }
    }
}
