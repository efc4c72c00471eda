package ZenveRa;

/**
 * The fields shared by qbXML objects. The constructor sets them up through initFields, which a
 * subclass extends to add or replace fields.
 */
abstract class QbEntityBase {
    RefField customer;

    QbEntityBase(Object owner) {
        initFields();
    }

    protected void initFields() {
        customer = new RefField(this, "", "Customer", "CustomerRef", 1, 1, 2);
    }
}
