package ZenveRa;

/**
 * An attribute of an XmlElement.
 */
public class XmlAttribute {
    private final String name;
    private final String prefix;
    private final String namespaceUri;
    public String value;

    /**
     * @param name the local name
     * @param prefix the namespace prefix, or ""
     * @param namespaceUri the namespace URI, or ""
     * @param value the value
     */
    public XmlAttribute(String name, String prefix, String namespaceUri, String value) {
        this.name = name;
        this.prefix = prefix;
        this.namespaceUri = namespaceUri;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getValue() {
        return value;
    }
}
