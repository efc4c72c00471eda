/*
 * Exercises the JDBC entry points of QuickBooksDriver. It checks opening a connection through
 * DriverManager and the errors for a missing URL setting or an unsupported scheme. It also checks
 * how getPropertyInfo merges URL settings with Properties and which URL prefixes acceptsURL takes.
 */
package cdata.jdbc.quickbooks;

import ZenveRa.DriverException;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class QuickBooksDriverTest {
    @Test
    void connectsThroughDriverManager() throws Exception {
        // Only checks that a connection object comes back open; nothing here asserts that the
        // address was contacted.
        try (Connection c = DriverManager.getConnection("jdbc:quickbooks:URL=http://127.0.0.1:8166/;User=a")) {
            assertFalse(c.isClosed());
        }
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:quickbooks:User=a"));
        // The SQLException must be the driver's own DriverException, not a generic one.
        assertInstanceOf(DriverException.class, e);
        assertTrue(e.getMessage().contains("URL setting is required"), e.getMessage());
        assertThrows(DriverException.class, () -> DriverManager.getConnection("jdbc:quickbooks:URL=ftp://127.0.0.1/"));
    }

    @Test
    void propertyInfoListsEachSettingOnce() throws Exception {
        Properties props = new Properties();
        props.setProperty("timeout", "30");
        props.setProperty("user", "fromProps");
        DriverPropertyInfo[] infos = new QuickBooksDriver().getPropertyInfo(
            "JDBC:QuickBooks:URL=http://127.0.0.1:8166/;User=a;Location='c:\\a;b'", props); // the prefix in any case
        Map<String, String> byName = new HashMap<>();
        for (DriverPropertyInfo info : infos) {
            // put returns the previous value, so a non-null result means a setting name was listed
            // twice.
            assertNull(byName.put(info.name, info.value), info.name);
        }
        assertEquals(45, infos.length);
        // The URL's User=a must win over user=fromProps from the Properties.
        assertEquals("a", byName.get("user "));
        assertEquals("c:\\a;b", byName.get("location"));
        // timeout appears only in the Properties and is still reported, while pagesize, set
        // nowhere, must show its default of 500.
        assertEquals("30", byName.get("timeout"));
        assertEquals("500", byName.get("pagesize"));
        assertEquals("http://127.0.0.1:8166/", byName.get("url"));
    }

    @Test
    void acceptsTheThreePrefixes() throws Exception {
        Driver d = new QuickBooksDriver();
        assertTrue(d.acceptsURL("jdbc:quickbooks:URL=x"));
        // Each of the three prefixes is matched without regard to case.
        assertTrue(d.acceptsURL("JDBC:Example:QuickBooks:URL=x"));
        assertTrue(d.acceptsURL("jdbc:sample:quickbooks:"));
        assertFalse(d.acceptsURL("jdbc:quickbooks://host"));
        assertFalse(d.acceptsURL("jdbc:other:URL=x"));
        assertFalse(d.acceptsURL(null));
        // connect must return null rather than throw for a URL it does not accept, as the JDBC
        // Driver contract requires, so DriverManager can try other drivers.
        assertNull(d.connect("jdbc:other:URL=x", new Properties()));
    }
}
