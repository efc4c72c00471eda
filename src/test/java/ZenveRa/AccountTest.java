/*
 * Exercises the Account setters that take XML text. Dates are normalised to an ISO date-time,
 * entity and character references are decoded, numeric codes are range-checked with error code
 * 104, and a refused value leaves the previous one in place.
 */
package ZenveRa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AccountTest {
    @Test
    void setsFieldsFromQbxmlText() throws QbException {
        Account a = new Account();
        a.setName("Checking");
        a.setTimeCreated("2015-03-02");
        a.setTimeModified("2015-03-02T10:11:12-08:00");
        a.setLastSyncTime("2015-03-02 10:11:12.250Z");
        a.setFullName("Bank:R&amp;D &#x41;&#66;");
        a.setParentNameFromXml("Bank &lt;main&gt;");
        a.setParentIdFromXml("80000001-1234567890");
        a.setAccountType(3);

        // A bare date gains midnight as its time, with no offset added.
        assertEquals("2015-03-02T00:00:00", a.getTimeCreated());
        assertEquals("2015-03-02T10:11:12-08:00", a.getTimeModified());
        // The space separator becomes T, Z becomes +00:00, and the .250 fraction is dropped.
        assertEquals("2015-03-02T10:11:12+00:00", a.getLastSyncTime());
        // Named (&amp;), hex (&#x41;) and decimal (&#66;) references are all decoded.
        assertEquals("Bank:R&D AB", a.getFullName());
        assertEquals("Bank <main>", a.getParentFullName());
        assertEquals("Checking", a.getName());
        assertEquals("80000001-1234567890", a.getParentId());
        // Code 3 is named Bank.
        assertEquals("Bank", a.getAccountTypeName());

        // each setter sets its own field only
        a.setPhone("555-0100");
        a.setFax("555-0199");
        a.setAlias("A");
        a.setSecondaryAlias("B");
        assertEquals("555-0100", a.getPhone());
        assertEquals("555-0199", a.getFax());
        assertEquals("A", a.getAlias());
        assertEquals("B", a.getSecondaryAlias());
    }

    @Test
    void refusesTextThatIsNoDate() throws QbException {
        // A slash-separated date is refused with code 104.
        QbException ex = assertThrows(QbException.class, () -> new Account().setTimeCreated("03/02/2015"));
        assertEquals(104, ex.getCode());
        Account a = new Account();
        a.setTimeModified("2021-02-28");
        // An impossible day such as the 30th of February is refused rather than rolled over, and
        // the earlier value stays.
        assertEquals(104, assertThrows(QbException.class, () -> a.setTimeModified("2021-02-30")).getCode());
        assertEquals("2021-02-28T00:00:00", a.getTimeModified());
    }

    @Test
    void rangeChecksRefuseOutOfRangeCodes() throws QbException {
        Account a = new Account();
        // 16, 3 and 11 are accepted; the checks below show that each next value up is refused.
        a.setAccountType(16);
        a.setActiveStatus(3);
        a.setItemType(11);
        ValidationException ex = assertThrows(ValidationException.class, () -> a.setAccountType(17));
        assertEquals(104, ex.getCode());
        assertEquals("Illegal value for this AccountType", ex.getMessage());
        assertThrows(ValidationException.class, () -> a.setAccountType(-1));
        assertThrows(ValidationException.class, () -> a.setActiveStatus(4));
        assertThrows(ValidationException.class, () -> a.setPaidStatus(-1));
        assertEquals(104, assertThrows(QbException.class, () -> a.setItemType(12)).getCode());
        // The refused calls left the last accepted codes in place.
        assertEquals(16, a.getAccountType());
        assertEquals(11, a.getItemType());
    }

    @Test
    void namesEachAccountType() {
        // The array index is the code, so code 0 has an empty name and 16 is the highest.
        String[] names = {"", "AccountsPayable", "AccountsReceivable", "Bank", "CostOfGoodsSold", "CreditCard",
                "Equity", "Expense", "FixedAsset", "Income", "LongTermLiability", "OtherAsset",
                "OtherCurrentAsset", "OtherCurrentLiability", "OtherExpense", "OtherIncome", "NonPosting"};
        Account a = new Account();
        for (int code = 0; code < names.length; code++) {
            a.setAccountType(code);
            assertEquals(names[code], a.getAccountTypeName());
        }
    }
}
