package ZenveRa;

/**
	Class that represents the definition of an Account record.<p>

	An <b>Account</b> represents an entry of the Chart of Accounts structure.<p>

	Date fields are kept in the form yyyy-MM-ddTHH:mm:ss, optionally followed by a zone offset;
	other date forms are normalized when set.
	*/
public class Account implements Cloneable{

	private String timeCreated;
	private String timeModified;
	private int activeStatus;
	private String description;
	private String accountNumber;
	private String accountSubtype;
	private String openingBalance;
	private String openingBalanceDate;
	private String fullName;
	private String qualifiedName;
	private String parentFullName;
	private String name;
	private String parentId;
	private String currency;
	private String termsRef;
	private String salesTaxCode;
	private String bankNumber;
	private String taxLine;
	private String alias;
	private String secondaryAlias;
	private String phone;
	private String fax;
	private String routingNumber;
	private String lastSyncTime;
	private String guid;
	private String memo;
	private String ownerName;

	/**
	 * Codes 0 to 16. getAccountTypeName maps 1 to 16 to names and 0 to an empty string.
	 */
	private int accountType = 0;
	private int paidStatus;
	private int itemType = 0;

	/**
	Instantiate and reset an empty account
	*/

	public Account(){ this.reset(); }
	@Override
	//* Clones the calling Account instance.
	public Object clone() throws CloneNotSupportedException{
		// Account extends Object, so this is Object.clone, a field-by-field copy. All fields are
		// Strings or ints, so the copy shares no mutable state.
		return super.clone();
	}
	/**
	* Clears the state of the calling Account instance object.
	*/
	public void reset(){
		// Assigns the fields directly, bypassing setter validation and normalization. Afterwards
		// no String field is null and every code is 0.
		this.timeCreated = "";
		this.timeModified = "";
		this.activeStatus = 0;
		this.description = "";
		this.accountNumber = "";
		this.accountSubtype = "";
		this.openingBalance = "";
		this.openingBalanceDate = "";
		this.fullName = "";
		this.qualifiedName = "";
		this.parentFullName = "";
		this.name = "";
		this.parentId = "";
		this.currency = "";
		this.termsRef = "";
		this.salesTaxCode = "";
		this.bankNumber = "";
		this.taxLine = "";
		this.alias = "";
		this.secondaryAlias = "";
		this.phone = "";
		this.fax = "";
		this.paidStatus = 0;
		this.routingNumber = "";
		this.itemType = 0;
		this.lastSyncTime = "";
		this.guid = "";
		this.accountType = 0;
		this.memo = "";
		this.ownerName = "";
	}
	/**
	* Sets the GUID of the account object.
	*
	* @param guid The GUID text string representing this object
	*/

	public void setGuid(String guid) throws QbException {

		this.guid = guid;

	}

	/**
	* Sets the date and time for which the account object was last synchronized.
	*
	* @param value The last sync time for the account.
	*/
	public void setLastSyncTime(String value) throws QbException {

		// && binds tighter than ||. A value is kept as is when it has 19 characters with 'T' at
		// index 10, as in yyyy-MM-ddTHH:mm:ss, or 25 characters that also have ':' at index 22, as
		// with a trailing +hh:mm offset. Only the length and these positions are checked, not the
		// digits. Anything else goes through DateNormalizer. A null value throws
		// NullPointerException.
		if(value.length() == 19 && value.charAt(10) == 'T' ||
		value.length() == 25 && value.charAt(10) == 'T' && value.charAt(22) ==':'){
		this.lastSyncTime = value;
		}else{
		this.lastSyncTime = this.toNormalizedDate(value);
		}

	}

	/**
	* Sets the date and time for which the account object was created in the QuickBooks database.
	*
	* @param value The creation date text of the account.
	*/
	public void setTimeCreated(String value)throws QbException{

		// Same acceptance rule as setLastSyncTime.
		if(value.length() == 19 && value.charAt(10) == 'T' ||
			value.length() == 25 && value.charAt(10) == 'T' && value.charAt(22) ==':'){
			this.timeCreated = value;
		}else{
			this.timeCreated = this.toNormalizedDate(value);
		}
	}

	/**
	* Sets the date and time for which the account object was last modified in the QuickBooks database.
	*
	* @param value The last modified date text of the account.
	*/
	public void setTimeModified(String value) throws QbException {

		// Same acceptance rule as setLastSyncTime.
		if(value.length() == 19 && value.charAt(10) == 'T' ||
			value.length() == 25 && value.charAt(10) == 'T' && value.charAt(22) ==':'){
			this.timeModified = value;
		}else{
			this.timeModified = this.toNormalizedDate(value);
		}

	}
	// Stores the value after text normalization
	public void setParentIdFromXml(String value) throws QbException{

		this.parentId = this.toPlainText(value);
	}
	// Stores the value after text normalization
	public void setParentNameFromXml(String value) throws QbException{

		this.parentFullName = this.toPlainText(value);

	}
	public void setParentId(String value)
	throws QbException {

				this.parentId = value;

	}
	/**
	  * Sets the name field for the Account object
	  */
	public void setName(String value)
	throws QbException {
		this.name = value;

}
	/**
	* Sets the the account display status as being either active or inactive.
	*
	* @param value the desired active status flag constant (0 to 3)
	* @throws ValidationException if the active status constant is invalid
	*/
	public void setActiveStatus(int value)
	throws QbException {
		// Accepts codes 0 to 3 only. ValidationException is unchecked, since setAccountType throws
		// it without a throws clause.
		if(value >= 0 && value <= 3){
			this.activeStatus = value;
		}else {
			throw new ValidationException(104, "Illegal value for ActiveStatus");
	   }
	}
	/**
	* Sets the the account's description.
	*
	* @param value the account's description text
	*/
	public void setDescription(String value){
		this.description = value;
	}
	/**
	* Sets the the account's account number.
	*
	* @param value the account's account number text
	*/
	public void setAccountNumber(String value){
		this.accountNumber = value;
	}
	public void setAccountSubtype(String value){
		this.accountSubtype = value;
	}
	/**
	* Sets the the account's opening balance.
	* @param value the account's opening balance
	*/
	public void setOpeningBalance(String value){
		this.openingBalance = value;
	}
	/**
	* Sets the the account's opening balance date.
	* @param value the balance date associated with the account
	*/
	public void setOpeningBalanceDate(String value){
		this.openingBalanceDate = value;
	}
	public void setFullName(String name) {

			// Full, qualified and parent names pass through TextNormalizer. The other text setters
			// store their values as given.
			this.fullName = this.toPlainText(name);
	}
	public void setQualifiedName(String name) {

			this.qualifiedName = this.toPlainText(name);
	}
	public void setParentFullName(String name) {

			this.parentFullName = this.toPlainText(name);
	}
	/**
	* Sets the the account's currency.
	* @param value the account's currency
	*/
	public void setCurrency(String value){
		this.currency = value;
	}
	public void setTermsRef(String value){
		this.termsRef = value;

	}
	public void setSalesTaxCode(String value){
		this.salesTaxCode = value;
	}
	public void setBankNumber(String value){
		this.bankNumber = value;
	}
	public void setTaxLine(String value){
		this.taxLine = value;
	}
	public void setAlias(String value){
		this.alias = value;
	}
	public void setSecondaryAlias(String value){
		this.secondaryAlias = value;
	}
	public void setPhone(String value){
		this.phone = value;
	}
	public void setFax(String value){
		this.fax   = value;
	}
	/**
	 * Sets the paid status (0 to 3)
	 *
	 * @param value The paid status code for the Account
	 */
	public void setPaidStatus(int value)
	throws QbException {

		if(value >= 0 && value <= 3){
		  this.paidStatus = value;
		}else {
		  throw new ValidationException(104, "Illegal value for PaidStatus");
		 }
	}
	/**
	* Sets the the account's routing number.
	* @param value the account's routing number
	*/
	public void setRoutingNumber(String value){
		this.routingNumber = value;
	}

	/**
	 * Sets the item type of this list object
	 *
	 * @param value The item type code (0 to 11)
	 * @throws QbException if the code is invalid
	 */
	public void setItemType(int value)
	throws QbException{

		// Accepts codes 0 to 11. Unlike the other range checks, this one throws QbException rather
		// than ValidationException.
		if(value >= 0 && value < 12){
		  this.itemType = value;
		}else {
		  throw new QbException(104, "Illegal value for ItemType.");
		 }
	}
	/**
	  * Sets the memo text content for this list member
	  *
	  * @param value The memo text value to use in overriding the current memo.
	  */
	public void setMemo(String value) {

		this.memo = value;
	}

	/**
	 * Sets the owner name for this list member
	 *
	 * @param value The owner name
	 */
    public void setOwnerName(String value){

		this.ownerName = value;
	}

	/**
	 * Sets the account type code (0 to 16)
	 *
	 * @param value The account type code
	 */
	public void setAccountType(int value){

        // Accepts codes 0 to 16, matching the names in getAccountTypeName.
        if(value >= 0 && value < 17){
		  this.accountType = value;
		}else {
		  throw new ValidationException(104, "Illegal value for this AccountType");
		 }
	}
	/**
	* Gets the GUID of the account object.
	*
	* @return The guid of this account
	*/
	public String getGuid(){

		return this.guid;
	}

	/**
	* Gets the date and time for which this list item was last synchronized
	*
	* @return The last sync time for this list object
	*/
	public String getLastSyncTime(){

		return this.lastSyncTime;
	}

   /**
	* Gets the account object type.
	*
	* @return An accountType code for this account
	*/
	public int getAccountType(){
		return this.accountType;
	}

	/**
	* Gets the account object memo text, if any, for this object
	*
	* @return The memo text for this list object
	*/
	public String getMemo(){
		return this.memo;
	}

	/**
	* Gets the account object owner name.
	*
	* @return The owner name for this account
	*/
	public String getOwnerName(){
		return this.ownerName;
	}

	/**
	* Gets the account object type name.
	*
	* @return The name of the accountType code for this account, or an empty string
	*/
	public String getAccountTypeName(){
     String typeName = "";
     // 0, or any code outside 1 to 16, falls through to an empty string.
     switch (this.getAccountType()){
     case 1:
     typeName ="AccountsPayable";
     break;
     case 2:
     typeName ="AccountsReceivable";
     break;
     case 3:
     typeName ="Bank";
     break;
     case 4:
     typeName ="CostOfGoodsSold";
     break;
     case 5:
     typeName ="CreditCard";
     break;
     case 6:
     typeName ="Equity";
     break;
     case 7:
     typeName ="Expense";
     break;
     case 8:
     typeName ="FixedAsset";
     break;
     case 9:
     typeName ="Income";
     break;
     case 10:
     typeName ="LongTermLiability";
     break;
     case 11:
     typeName ="OtherAsset";
     break;
     case 12:
     typeName ="OtherCurrentAsset";
     break;
     case 13:
     typeName ="OtherCurrentLiability";
     break;
     case 14:
     typeName ="OtherExpense";
     break;
     case 15:
     typeName ="OtherIncome";
     break;
     case 16:
     typeName ="NonPosting";
     break;
     }
		return typeName;
	}

	/**
	* Gets the date time of creation of this account
	*
	* @return The time created text of this account
	*/
	public String getTimeCreated(){
		return this.timeCreated;
	}
	/**
	* Gets the date time that this account was last modified
	*
	* @return The time modified for this account
	*/
	public String getTimeModified(){
		return this.timeModified;
	}

	/**
	* Gets the ActiveStatus for this account
	*
	* @return The ActiveStatus code for this field
	*/
	public int getActiveStatus(){
		return this.activeStatus;
	}
	/**
	* Gets the description field for this account
	*
	* @return The description for this field
	*/
	public String getDescription(){
		return this.description;
	}
	/**
	* Gets the account number field for this account
	*
	* @return The account number for this field
	*/
	public String getAccountNumber(){
		return this.accountNumber;
	}
	/**
	* Gets the account subtype field for this account
	*
	* @return The account subtype for this field
	*/
	public String getAccountSubtype(){
		return this.accountSubtype;
	}
	/**
	* Get the opening balance from the account
	*
	* @return the account's opening balance
	*/
	public String getOpeningBalance() { return this.openingBalance; }
	/**
	* Gets the opening balance date from the account
	*
	* @return the account's opening balance's date
	*/
	public String getOpeningBalanceDate() { return this.openingBalanceDate; }
	public String getFullName() { return this.fullName; }
	public String getQualifiedName() { return this.qualifiedName; }
	public String getParentFullName() { return this.parentFullName; }
	public String getName() { return this.name; }
	/**
	Gets the parent id of the account.

	@return the parent id of the account.
	*/
	public String getParentId(){
       return this.parentId;
	}
	/**
	Gets the currency from the account.

	@return the account's currency
	*/
	public String getCurrency(){
       return this.currency;
	}
	/**
   	* Gets the terms ref from the account.
   	*
   	* @return the terms ref of the account
   */
	public String getTermsRef(){
		return this.termsRef;
	}
	public String getSalesTaxCode(){
		return this.salesTaxCode;
	}
	/**
	Gets the bank number of the account.

	@return the bank number field.
	*/
	public String getBankNumber(){
       return this.bankNumber;
	}
    /**
     Gets the tax line of the account.

     @return the tax line field.
 	 */
     public String getTaxLine(){
        return this.taxLine;
 	}
	/**
	Gets the alias of the account.

	@return The account's alias
	*/
	public String getAlias(){
		return this.alias;
	}
	/**
    	   	Gets the secondary alias of the account.

    	   	@return The account's secondary alias
    	   	*/
     public String getSecondaryAlias(){
     	return this.secondaryAlias;
    }
	public String getPhone(){
		return this.phone;
	}
	/**
	 * Returns the fax of the account.
	 *
	 * @return The fax number text
	 */
	public String getFax(){

                return this.fax;
	}
	/**
	 * Returns the paid status code of the account.
	 *
	 * @return The paid status code
	 */
	public int getPaidStatus(){

                return this.paidStatus;
	}

	/**
	* Gets the routing number for this account definition
	*
	* @return A Banking routing number text String for this account is returned
	*/
	public String getRoutingNumber(){
		return this.routingNumber;
	}


	/**
	 * Gets the item type code of this list object
	 *
	 * @return The item type code
	 */
	public int getItemType(){
		return this.itemType;
	}

    /**
  	 Normalizes a date string to the internal date format.

  	 @param date The date text to be converted to an internal date format

  	 @return A normalized date String is returned

  	 @throws QbException thrown either by invalid format or some internal error
   */
   private String toNormalizedDate(String date) throws QbException{
     // A new normalizer is made per call, so no parse state carries over between values. Format
     // errors reach the caller as QbException.
     DateNormalizer norm = new DateNormalizer();
     norm.parse(date);
     return norm.format();
   }

	/**
  		 Normalizes a text value for storage.

  		 @param name The text to be normalized

  		 @return The normalized text
   */
	private String toPlainText(String name){

		// Apply normalizing textify string filter
    	TextNormalizer normalizer = new TextNormalizer();
		// A new normalizer is made per value, as with dates.
		normalizer.load(name);
		return normalizer.getText();

	}


 }
