package ZenveRa;

import java.util.Vector;

/**
 * An element of a parsed XML tree, such as an Atom entry or an element of a script. A script
 * element also carries where it was read from and the handler that runs it.
 */
public class XmlElement {

    /** The file a script was read from, and the line of that file its text begins at. */
    public static class Source {
        public final String path;
        public final int lineOffset;

        public Source(String path, int lineOffset) {
            this.path = path;
            this.lineOffset = lineOffset;
        }
    }

    /** The attributes (XmlAttribute), in document order. */
    public Vector attributes;
    private Vector children;
    private XmlElement parent;
    private String prefix;
    private String localName;
    private String namespaceUri;
    private String name;
    private String text = "";
    /** The line and column the element starts at, or -1. */
    public int line;
    public int location;
    /** Where the element was read from, or null. */
    public Source source;
    /** The ScriptHandler that runs this element, or null. */
    public Object handler;

    public XmlElement() {
        this(null, "", "", "", "", new Vector(), new Vector(), -1, -1);
    }

    /**
     * @param name the qualified name, prefix:localName or localName
     * @param children the child elements (XmlElement)
     */
    public XmlElement(XmlElement parent, String prefix, String localName, String namespaceUri, String name,
            Vector attributes, Vector children, int line, int location) {
        this.parent = parent;
        this.prefix = prefix;
        this.localName = localName;
        this.namespaceUri = namespaceUri;
        this.name = name;
        this.attributes = attributes;
        this.children = children;
        this.line = line;
        this.location = location;
    }

    /**
     * Names the element; its qualified name is prefix:localName, or localName without a prefix.
     */
    public void define(String prefix, String localName, String namespaceUri) {
        this.prefix = prefix;
        this.localName = localName;
        this.namespaceUri = namespaceUri;
        this.name = prefix.length() > 0 ? prefix + ":" + localName : localName;
    }

    /**
     * The first child of that qualified name, or null.
     */
    public XmlElement findChild(String name) {
        for (int i = 0; i < children.size(); i++) {
            XmlElement child = (XmlElement) children.get(i);
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    public void addChild(XmlElement child) {
        child.parent = this;
        children.add(child);
    }

    public void removeChild(XmlElement child) {
        if (children.remove(child)) {
            child.parent = null;
        }
    }

    public void setChildAt(XmlElement child, int index) {
        child.parent = this;
        children.set(index, child);
    }

    public int childCount() {
        return children.size();
    }

    public XmlElement childAt(int index) {
        return (XmlElement) children.get(index);
    }

    public Vector getChildren() {
        return children;
    }

    public XmlElement getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public String getLocalName() {
        return localName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
