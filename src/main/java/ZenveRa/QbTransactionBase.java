/*
 * Adds AR account, PO number, terms and a pending flag to an entity and replaces the customer
 * reference with its own. initFields builds each field object, and every getter and setter hands
 * the call to the matching field, which may reject a value with QbException.
 */
package ZenveRa;

abstract class QbTransactionBase extends QbEntityBase
{
    RefField arAccount;
    StringField poNumber;
    RefField terms;
    BoolField isPending;
    
    public QbTransactionBase(final Object owner) {
        super(owner);
    }
    
    @Override
    protected void initFields() {
        // Runs the parent's setup first, so the customer reference assigned next is the one that
        // stays even if the parent sets one.
        super.initFields();
        super.customer = new RefField(this, "", "Customer", "CustomerRef", 0, 1, 2);
        this.arAccount = new RefField(this, "", "ARAccount", "ARAccountRef", 1, 1, 2);
        // Differs from the reference fields by its final length argument of 25.
        this.poNumber = new StringField(this, "", "PONumber", "PONumber", 1, 1, 2, 25);
        this.terms = new RefField(this, "", "Terms", "TermsRef", 1, 1, 2);
        this.isPending = new BoolField(this, false, "IsPending", "IsPending", 1, 1, 2);
    }
    
    public String getArAccountName() {
        return this.arAccount.getName();
    }
    
    public String getArAccountListId() {
        return this.arAccount.getListId();
    }
    
    public String getPoNumber() {
        return this.poNumber.getValue();
    }
    
    public String getTermsListId() {
        return this.terms.getListId();
    }
    
    public String getTermsName() {
        return this.terms.getName();
    }
    
    public boolean isPending() {
        // The field's text is parsed with Boolean.parseBoolean, so only "true" in any case gives
        // true; null or any other text gives false.
        return Boolean.parseBoolean(this.isPending.getValue());
    }
    
    public void setArAccountListId(final String listId) throws QbException {
        this.arAccount.setListId(listId);
    }
    
    public void setArAccountName(final String name) throws QbException {
        this.arAccount.setName(name);
    }
    
    public void setPoNumber(final String poNumber) throws QbException {
        this.poNumber.setValue(poNumber);
    }
    
    public void setTermsName(final String name) throws QbException {
        this.terms.setName(name);
    }
    
    public void setTermsListId(final String listId) throws QbException {
        this.terms.setListId(listId);
    }
    
    public void setPending(final boolean pending) throws QbException {
        this.isPending.setValue(pending);
    }
}
