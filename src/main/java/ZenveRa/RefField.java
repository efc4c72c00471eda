/*
 * Holds one reference as two strings: a ListID that starts empty, and a name given at
 * construction. setValue and getValue work on the name alone, so the ListID changes only through
 * setListId. hasValue is true when either string is non-empty, and buildValue writes only the
 * non-empty children, ListID before FullName, each passed through escape.
 */
package ZenveRa;

/**
 * A reference of a qbXML object to a list record, by ListID, by full name or both, written as
 * &lt;XRef&gt;&lt;ListID&gt;..&lt;/ListID&gt;&lt;FullName&gt;..&lt;/FullName&gt;&lt;/XRef&gt;.
 * Its value is the full name.
 */
class RefField extends AbstractField {
    private String listId = "";
    private String name;

    RefField(Object owner, String name, String columnName, String displayName, int clientLevel,
            int serverLevel, int mode) {
        super(owner, columnName, displayName, clientLevel, serverLevel, mode);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getListId() {
        return listId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    @Override
    void setValue(String value) {
        setName(value);
    }

    @Override
    String getValue() {
        return name;
    }

    @Override
    boolean hasValue() {
        return !StringUtils.isNullOrEmpty(listId) || !StringUtils.isNullOrEmpty(name);
    }

    @Override
    String buildValue() {
        // When both strings are empty the element is still written, with no children; hasValue is
        // false in exactly that case.
        StringBuilder out = new StringBuilder("<").append(getEffectiveName()).append('>');
        if (!StringUtils.isNullOrEmpty(listId))
            out.append("<ListID>").append(escape(listId)).append("</ListID>");
        if (!StringUtils.isNullOrEmpty(name))
            out.append("<FullName>").append(escape(name)).append("</FullName>");
        return out.append("</").append(getEffectiveName()).append('>').toString();
    }
}
