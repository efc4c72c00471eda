/*
 * Holds one string value of a qbXML object, checks its length on every set, and renders it as one
 * element named by getEffectiveName with the text escaped.
 */
package ZenveRa;

/**
 * A text field of a qbXML object, written as one element. A value longer than the maximum length
 * is refused.
 */
class StringField extends AbstractField {
    private final int maxLength;
    private String value;

    StringField(Object owner, String value, String columnName, String displayName, int clientLevel,
            int serverLevel, int mode, int maxLength) {
        super(owner, columnName, displayName, clientLevel, serverLevel, mode);
        this.value = value;
        this.maxLength = maxLength;
    }

    @Override
    public void setValue(String value) {
        // null passes the check; with maxLength 41 a 42-character value is refused with code 104
        // and the old value stays.
        if (value != null && value.length() > maxLength)
            throw new ValidationException(104, "Value too long for " + getColumnName() + ": at most " + maxLength + " characters");
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    boolean hasValue() {
        return !StringUtils.isNullOrEmpty(value);
    }

    @Override
    String buildValue() {
        // A null value still writes an empty element, as in <Name></Name>.
        return "<" + getEffectiveName() + ">" + escape(value == null ? "" : value) + "</" + getEffectiveName() + ">";
    }
}
