package ZenveRa;

/**
 * Adds the receivables account, PO number, terms and pending flag to the shared entity fields.
 */
abstract class QbTransactionBase extends QbEntityBase
{
    RefField arAccount;
    StringField poNumber;
    RefField terms;
    BoolField isPending;
    
    public QbTransactionBase(final Object o) {
        super(o);
    }
    
    @Override
    protected void initFields() {
        // Base fields are set up first, so the customer field created here replaces the inherited
        // one.
        super.initFields();
        super.customer = (RefField)(super.customer = new RefField(this, "", "Customer", "CustomerRef", 0, 1, 2));
        this.arAccount = new RefField(this, "", "ARAccount", "ARAccountRef", 1, 1, 2);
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
        return Boolean.parseBoolean(this.isPending.getValue());
    }
    
    /**
     * Each reference can be set by list id or by name; both write the same field.
     */
    public void setArAccountListId(final String s) throws QbException {
        this.arAccount.setListId(s);
    }
    
    public void setArAccountName(final String s) throws QbException {
        this.arAccount.setName(s);
    }
    
    public void setPoNumber(final String s) throws QbException {
        this.poNumber.setValue(s);
    }
    
    public void setTermsName(final String s) throws QbException {
        this.terms.setName(s);
    }
    
    public void setTermsListId(final String s) throws QbException {
        this.terms.setListId(s);
    }
    
    public void setPending(final boolean b) throws QbException {
        this.isPending.setValue(b);
    }
}
