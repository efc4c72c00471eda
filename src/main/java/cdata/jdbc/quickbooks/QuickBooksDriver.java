/*
 * Registers a JDBC driver with DriverManager when the class loads, and turns a connection URL plus
 * Properties into a configured Provider wrapped in a Connection. acceptsURL decides which URLs the
 * driver claims. connect and getPropertyInfo both drop the matched prefix and the character after
 * it, parse the rest with ParameterUtils.parse, and fill in the same fixed list of setting names
 * from the properties or from fixed defaults, with URL settings taking precedence. connect hands
 * the merged settings to a Provider, initializes it and wraps it. getPropertyInfo instead reports
 * the merged names and values, sorted by name.
 */
package cdata.jdbc.quickbooks;

import ZenveRa.DriverException;
import ZenveRa.EmptyResult;
import ZenveRa.LicenseManager;
import ZenveRa.LocaleSettings;
import ZenveRa.ParameterUtils;
import ZenveRa.Provider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * JDBC driver for QuickBooks.
 */
public class QuickBooksDriver implements java.sql.Driver {

    static {
        // The language is set before the instance is registered. Any failure to register is
        // swallowed, so the class can load while staying absent from DriverManager.
        LocaleSettings.setLanguage("en");
        try {
            DriverManager.registerDriver(new QuickBooksDriver());
        } catch (Exception e) {}
    }   

    /**
     * Calls LicenseManager.checkMachineKey with id 1, this class and a one-element int array. An
     * exception or a null result both give "", so callers never receive null. The throwaway
     * instance is only used to obtain the Class object.
     */
    public static String getRTK() {
		String rtk = null;
		
		try {
			rtk = LicenseManager.checkMachineKey(1, new QuickBooksDriver().getClass(), new int[1]);
		} catch(Exception e) {};
		
		return (rtk == null ? "" : rtk);
    }
	
    /**
     * The prefixes are compared against the lower-cased URL, so they are written in lower case. No
     * two of them match the same URL, which means at most one branch of the prefix chains below
     * applies.
     */
    private static final String legacyUrlPrefix = "jdbc:sample:quickbooks";
    private static final String vendorUrlPrefix = "jdbc:example:quickbooks";
	private static final String quickBooksUrlPrefix = "jdbc:quickbooks";

    @Override
    public boolean acceptsURL(final String url) throws SQLException {
		// lowerUrl stays null for a null url; the url != null test in the return short-circuits
		// before it is dereferenced.
		final String lowerUrl = url == null ? null : url.toLowerCase();
		return (url != null) && (lowerUrl.startsWith(legacyUrlPrefix) || lowerUrl.startsWith(vendorUrlPrefix) || (lowerUrl.startsWith(quickBooksUrlPrefix) && !lowerUrl.startsWith("jdbc:quickbooks:\\") && !lowerUrl.startsWith("jdbc:quickbooks://")));
    }

    /**
     * Convenience overload outside the Driver interface; it connects with an empty Properties, so
     * every setting comes from the URL or the defaults.
     */
    public Connection connect(final String url) throws SQLException {
        return connect(url, new java.util.Properties());
    }

    @Override
    public Connection connect(String url, Properties props) throws SQLException {
        // Following the JDBC contract, a URL this driver does not claim yields null rather than an
        // exception, so DriverManager can try other drivers.
        if (!acceptsURL(url)) {
            return null;
        }

		String relevantProperties = "";
		
		// substring(prefix length + 1) skips the single separator after the prefix and keeps the
		// original case of the rest. For example, "jdbc:quickbooks:User=a;Password=b" leaves
		// "User=a;Password=b". A URL that is exactly a prefix fails the length test and leaves "".
		if (url.toLowerCase().startsWith(legacyUrlPrefix) && url.length() > legacyUrlPrefix.length()) {
            relevantProperties = url.substring(legacyUrlPrefix.length() + 1);
        } else if (url.toLowerCase().startsWith(quickBooksUrlPrefix) && url.length() > quickBooksUrlPrefix.length()) {
            relevantProperties = url.substring(quickBooksUrlPrefix.length() + 1);
        } else if (url.toLowerCase().startsWith(vendorUrlPrefix) && url.length() > vendorUrlPrefix.length()) {
            relevantProperties = url.substring(vendorUrlPrefix.length() + 1);
        }
		
        Provider provider = null;
        try {
            // A failure to build the Provider is rethrown as DriverException, carrying only the
            // original message.
            provider = new Provider("JDBC Driver");
        } catch (Exception exception) {
            throw new DriverException(exception.getMessage());
        }
		
		// Property names are normalized by removing spaces and lower-casing, so "Company File" and
		// "COMPANYFILE" both become "companyfile". If two names normalize to the same key,
		// whichever the key set yields last wins. A non-String key throws ClassCastException here,
		// outside the try below, so it is not wrapped.
		Properties modifiedProperties = new Properties();
        for (Object key : props.keySet()) {
            modifiedProperties.put(((String) key).replace(" ", "").toLowerCase(), props.get(key));
        }
		
        try {
            // The provider receives the full URL, including the prefix.
            provider.connectionString = url;
            // Each known setting is read from the normalized properties under its lower-case name,
            // and only these names are read, so any other property is ignored.
            // Properties.getProperty returns the default for an absent key or a non-String value.
            // Any change to this list or its defaults has to be repeated in getPropertyInfo.
            provider.setProperty("ApplicationName", modifiedProperties.getProperty("applicationname", ""));
            provider.setProperty("AutoCache", modifiedProperties.getProperty("autocache", "false"));
            provider.setProperty("CacheConnection", modifiedProperties.getProperty("cacheconnection", ""));
            provider.setProperty("CacheDriver", modifiedProperties.getProperty("cachedriver", ""));
            provider.setProperty("CacheLocation", modifiedProperties.getProperty("cachelocation", ""));
            provider.setProperty("CacheMetadata", modifiedProperties.getProperty("cachemetadata", "false"));
            provider.setProperty("CompanyFile", modifiedProperties.getProperty("companyfile", ""));
            provider.setProperty("CustomFieldMode", modifiedProperties.getProperty("customfieldmode", "XML"));
            provider.setProperty("DelayAfterClose", modifiedProperties.getProperty("delayafterclose", ""));
            provider.setProperty("FirewallPassword", modifiedProperties.getProperty("firewallpassword", ""));
            provider.setProperty("FirewallPort", modifiedProperties.getProperty("firewallport", ""));
            provider.setProperty("FirewallServer", modifiedProperties.getProperty("firewallserver", ""));
            provider.setProperty("FirewallType", modifiedProperties.getProperty("firewalltype", "NONE"));
            provider.setProperty("FirewallUser", modifiedProperties.getProperty("firewalluser", ""));
            provider.setProperty("HideLineTotals", modifiedProperties.getProperty("hidelinetotals", "False"));
            provider.setProperty("IncludeLineItems", modifiedProperties.getProperty("includelineitems", "False"));
            provider.setProperty("IncludeLinkedTxns", modifiedProperties.getProperty("includelinkedtxns", "False"));
            provider.setProperty("Location", modifiedProperties.getProperty("location", ""));
            provider.setProperty("Logfile", modifiedProperties.getProperty("logfile", ""));
            provider.setProperty("MaxLogFileSize", modifiedProperties.getProperty("maxlogfilesize", ""));
            provider.setProperty("Offline", modifiedProperties.getProperty("offline", "false"));
            provider.setProperty("Other", modifiedProperties.getProperty("other", ""));
            // Defaults are passed as strings, for example "500" for Pagesize and "60" for Timeout;
            // the provider receives text, not numbers.
            provider.setProperty("Pagesize", modifiedProperties.getProperty("pagesize", "500"));
            provider.setProperty("Password", modifiedProperties.getProperty("password", ""));
            provider.setProperty("ProxyAuthScheme", modifiedProperties.getProperty("proxyauthscheme", ""));
            provider.setProperty("ProxyAutoDetect", modifiedProperties.getProperty("proxyautodetect", "True"));
            provider.setProperty("ProxyPassword", modifiedProperties.getProperty("proxypassword", ""));
            provider.setProperty("ProxyPort", modifiedProperties.getProperty("proxyport", ""));
            provider.setProperty("ProxyServer", modifiedProperties.getProperty("proxyserver", ""));
            provider.setProperty("ProxySSLType", modifiedProperties.getProperty("proxyssltype", ""));
            provider.setProperty("ProxyUser", modifiedProperties.getProperty("proxyuser", ""));
            provider.setProperty("PseudoColumns", modifiedProperties.getProperty("pseudocolumns", ""));
            provider.setProperty("QBXMLVersion", modifiedProperties.getProperty("qbxmlversion", "QBDEFAULT"));
            provider.setProperty("QueryCache", modifiedProperties.getProperty("querycache", ""));
            provider.setProperty("Readonly", modifiedProperties.getProperty("readonly", "false"));
            // RTK comes only from the properties or the URL here; getRTK is not consulted by
            // connect.
            provider.setProperty("RTK", modifiedProperties.getProperty("rtk", ""));
            provider.setProperty("SSLAcceptServerCert", modifiedProperties.getProperty("sslacceptservercert", ""));
            provider.setProperty("SSLServerCert", modifiedProperties.getProperty("sslservercert", ""));
            provider.setProperty("SupportEnhancedSQL", modifiedProperties.getProperty("supportenhancedsql", "false"));
            provider.setProperty("Tables", modifiedProperties.getProperty("tables", ""));
            provider.setProperty("Timeout", modifiedProperties.getProperty("timeout", "60"));
            provider.setProperty("URL", modifiedProperties.getProperty("url", ""));
            provider.setProperty("User", modifiedProperties.getProperty("user", ""));
            provider.setProperty("UseRDS", modifiedProperties.getProperty("userds", "false"));
            provider.setProperty("Verbosity", modifiedProperties.getProperty("verbosity", "1"));
			
            // Settings given in the URL override the ones from the properties
            Hashtable urlSettings = ParameterUtils.parse(relevantProperties);
            // Each URL setting is applied after all property values, so a URL value overwrites the
            // same setting. Unlike properties, URL keys only lose their spaces and are not
            // lower-cased. Values are trimmed.
            Enumeration urlEnum = urlSettings.keys();
            while (urlEnum.hasMoreElements()) {
                String key = (String) urlEnum.nextElement();
                String value = ((String) urlSettings.get(key)).trim();
                provider.setProperty(key.replace(" ", ""), value);
            }

            // initialize runs only after every setting, including the URL overrides, has been
            // applied. Any exception from setProperty, initialize or createConnection is rethrown
            // as DriverException with only its message.
            provider.initialize();
            return EmptyResult.createConnection(provider);
        } catch (Exception exception) {
            throw new DriverException(exception.getMessage());
        }
    }

    @Override
    public int getMajorVersion() {
        // Both major and minor version are reported as 0.
        return 0;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties props) throws SQLException {

        // A null Properties is treated as empty, so every name falls back to its default unless
        // the URL sets it.
        if (props == null) {
            props = new Properties();
		}
		
        String relevantProperties = "";
		
        // The same prefix stripping as in connect. The url is lower-cased here without a prior
        // null test, so a null url throws NullPointerException.
        if (url.toLowerCase().startsWith(legacyUrlPrefix) && url.length() > legacyUrlPrefix.length()) {
            relevantProperties = url.substring(legacyUrlPrefix.length() + 1);
        } else if (url.toLowerCase().startsWith(quickBooksUrlPrefix) && url.length() > quickBooksUrlPrefix.length()) {
            relevantProperties = url.substring(quickBooksUrlPrefix.length() + 1);
        } else if (url.toLowerCase().startsWith(vendorUrlPrefix) && url.length() > vendorUrlPrefix.length()) {
            relevantProperties = url.substring(vendorUrlPrefix.length() + 1);
        }
		
		// The table stays empty unless the URL starts with one of the prefixes. Unlike acceptsURL,
		// the "://" and ":\\" forms are not excluded here, so their remainder is still parsed.
		Hashtable urlSettings = new Hashtable();
        if ((url != null) && (url.toLowerCase().startsWith(quickBooksUrlPrefix) || url.toLowerCase().startsWith(legacyUrlPrefix) || url.toLowerCase().startsWith(vendorUrlPrefix))) {
            try {
                urlSettings = ParameterUtils.parse(relevantProperties);
            } catch (Exception ex) {
                throw new DriverException(ex.getMessage());
            }
        }

        // URL settings are collected first, under space-stripped, lower-cased keys. The steps
        // below add a props value or default only where the lower-cased name is not already
        // present, so a URL setting takes precedence.
        Hashtable urlProps = new Hashtable();
        // Unlike connect, URL keys are lower-cased here as well as stripped of spaces, so they
        // match the lower-case names used by the containsKey checks below.
        Enumeration urlEnum = urlSettings.keys();
        while (urlEnum.hasMoreElements()) {
            String key = (String) urlEnum.nextElement();
            String value = ((String) urlSettings.get(key)).trim();
            urlProps.put(key.replace(" ", "").toLowerCase(), value);
        }

        String propertyName = "";
        String propertyValue = "";

        propertyName = "ApplicationName";
        // props is read directly under the lower-case name, without normalizing its keys the way
        // connect does. Only lower-case, space-free keys in props are found here; a key such as
        // "ApplicationName" is missed and the default is reported instead.
        propertyValue = props.getProperty("applicationname", "");
        // Each block below follows this pattern, with the same names and defaults as connect: the
        // props value or default is stored only when the URL did not already supply that name.
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "AutoCache";
        propertyValue = props.getProperty("autocache", "false");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "CacheConnection";
        propertyValue = props.getProperty("cacheconnection", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "CacheDriver";
        propertyValue = props.getProperty("cachedriver", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "CacheLocation";
        propertyValue = props.getProperty("cachelocation", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "CacheMetadata";
        propertyValue = props.getProperty("cachemetadata", "false");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "CompanyFile";
        propertyValue = props.getProperty("companyfile", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "CustomFieldMode";
        propertyValue = props.getProperty("customfieldmode", "XML");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "DelayAfterClose";
        propertyValue = props.getProperty("delayafterclose", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "FirewallPassword";
        propertyValue = props.getProperty("firewallpassword", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "FirewallPort";
        propertyValue = props.getProperty("firewallport", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "FirewallServer";
        propertyValue = props.getProperty("firewallserver", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "FirewallType";
        propertyValue = props.getProperty("firewalltype", "NONE");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "FirewallUser";
        propertyValue = props.getProperty("firewalluser", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "HideLineTotals";
        propertyValue = props.getProperty("hidelinetotals", "False");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "IncludeLineItems";
        propertyValue = props.getProperty("includelineitems", "False");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "IncludeLinkedTxns";
        propertyValue = props.getProperty("includelinkedtxns", "False");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "Location";
        propertyValue = props.getProperty("location", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "Logfile";
        propertyValue = props.getProperty("logfile", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "MaxLogFileSize";
        propertyValue = props.getProperty("maxlogfilesize", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "Offline";
        propertyValue = props.getProperty("offline", "false");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "Other";
        propertyValue = props.getProperty("other", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        // The default "500" is reported as text, the same default connect applies.
        propertyName = "Pagesize";
        propertyValue = props.getProperty("pagesize", "500");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        // Stored under "password"; the reported name gains a trailing space only when the list is
        // built further down.
        propertyName = "Password";
        propertyValue = props.getProperty("password", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "ProxyAuthScheme";
        propertyValue = props.getProperty("proxyauthscheme", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "ProxyAutoDetect";
        propertyValue = props.getProperty("proxyautodetect", "True");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "ProxyPassword";
        propertyValue = props.getProperty("proxypassword", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "ProxyPort";
        propertyValue = props.getProperty("proxyport", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "ProxyServer";
        propertyValue = props.getProperty("proxyserver", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "ProxySSLType";
        propertyValue = props.getProperty("proxyssltype", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "ProxyUser";
        propertyValue = props.getProperty("proxyuser", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "PseudoColumns";
        propertyValue = props.getProperty("pseudocolumns", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "QBXMLVersion";
        propertyValue = props.getProperty("qbxmlversion", "QBDEFAULT");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "QueryCache";
        propertyValue = props.getProperty("querycache", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "Readonly";
        propertyValue = props.getProperty("readonly", "false");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        // The reported RTK is whatever props or the URL give, or "" otherwise; getRTK plays no
        // part.
        propertyName = "RTK";
        propertyValue = props.getProperty("rtk", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "SSLAcceptServerCert";
        propertyValue = props.getProperty("sslacceptservercert", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "SSLServerCert";
        propertyValue = props.getProperty("sslservercert", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "SupportEnhancedSQL";
        propertyValue = props.getProperty("supportenhancedsql", "false");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "Tables";
        propertyValue = props.getProperty("tables", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "Timeout";
        propertyValue = props.getProperty("timeout", "60");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        // This "url" setting is a separate named value, not the JDBC URL passed to this method.
        propertyName = "URL";
        propertyValue = props.getProperty("url", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "User";
        propertyValue = props.getProperty("user", "");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "UseRDS";
        propertyValue = props.getProperty("userds", "false");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        propertyName = "Verbosity";
        propertyValue = props.getProperty("verbosity", "1");
        if (!urlProps.containsKey(propertyName.toLowerCase())) {
            urlProps.put(propertyName.toLowerCase(), propertyValue);
        }

        // The keys are already lower-case, so toLowerCase changes nothing here, and the sort is
        // plain String order. The list also contains any URL setting outside the known names; for
        // example, "jdbc:quickbooks:Foo=1" also reports "foo".
        ArrayList<String> sortedKeys = new ArrayList<String>();
        urlEnum = urlProps.keys();
        while (urlEnum.hasMoreElements()) {
            sortedKeys.add(((String) urlEnum.nextElement()).toLowerCase());
        }
        Collections.sort(sortedKeys);
        ArrayList<DriverPropertyInfo> infos = new ArrayList<DriverPropertyInfo>();
        for (int i = 0; i < sortedKeys.size(); i++) {
            String key = sortedKeys.get(i);
            // The value is fetched with the plain key before any trailing space is added, because
            // urlProps holds the name without the space.
            String value = (String) urlProps.get(key);
            // user and password are reported with a trailing space in their names
            if (key.equalsIgnoreCase("user")) {
                key += " ";
            } else if (key.equalsIgnoreCase("password")) {
                key += " ";
            }
            // Each entry carries only a name and a value; other DriverPropertyInfo fields keep
            // their constructor defaults.
            infos.add(createPropertyInfo(key, value));
        }
        return infos.toArray(new DriverPropertyInfo[] {});
    }

    /**
     * Builds a DriverPropertyInfo with the given name and value, leaving description, required and
     * choices at their defaults. A null value stays null.
     */
    private DriverPropertyInfo createPropertyInfo(String propName, String propValue) {
        DriverPropertyInfo info = new DriverPropertyInfo(propName, null);
        if (propValue == null) {
            info.value = null;
        } else {
            info.value = propValue.toString();
        }

        return info;
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Always throws, whatever the state of the driver.
        throw new SQLFeatureNotSupportedException("The driver does not use java.util.logging.");
    }

    @Override
    public boolean jdbcCompliant() {
        // Reports that the driver is not JDBC compliant.
        return false;
    }
}
