package ZenveRa;

/**
 * A true/false field of a qbXML object, written as one element. It has a value once it is set.
 */
class BoolField extends AbstractField {
    private boolean value;
    private boolean set;

    BoolField(Object owner, boolean value, String columnName, String displayName, int clientLevel,
            int serverLevel, int mode) {
        super(owner, columnName, displayName, clientLevel, serverLevel, mode);
        this.value = value;
    }

    public void setValue(boolean value) {
        this.value = value;
        this.set = true;
    }

    @Override
    void setValue(String value) {
        setValue("true".equalsIgnoreCase(value));
    }

    @Override
    String getValue() {
        return value ? "true" : "false";
    }

    @Override
    boolean hasValue() {
        return set;
    }

    @Override
    String buildValue() {
        return "<" + getEffectiveName() + ">" + getValue() + "</" + getEffectiveName() + ">";
    }
}
