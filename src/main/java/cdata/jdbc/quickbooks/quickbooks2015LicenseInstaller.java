/*
 * setResponseReader has to be called before install, because every prompt reads its answer from
 * that reader. install asks the three questions in the order Name, Email, Product Key while it
 * builds the form body. Only after that does it check the server property, send the POST and read
 * the reply. Only a 200 reply is passed on to LicenseManager.installLicense.
 */
package cdata.jdbc.quickbooks;

import ZenveRa.LicenseManager;
import ZenveRa.SqlException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Activates a licence: asks for the user's name, email and product key, sends them with this
 * machine's node id to the licence server named by the system property
 * quickbooks.licenseServer, and installs the licence the server returns.
 */
public class quickbooks2015LicenseInstaller {
    static final String PRODUCT = "Example JDBC Driver For QuickBooks 2015";
    private BufferedReader reader;

    public void setResponseReader(Reader reader) {
        this.reader = new BufferedReader(reader);
    }

    /**
     * The flush makes the prompt visible before readLine blocks. End of input (null) or a blank
     * line fails with the prompt's name in the message; otherwise the trimmed answer is returned.
     */
    private String ask(String prompt) throws IOException, SqlException {
        System.out.print(prompt + ": ");
        System.out.flush();
        String answer = reader.readLine();
        if (answer == null || answer.trim().isEmpty()) {
            throw new SqlException("LicenseInstaller", prompt + " must not be empty.");
        }
        return answer.trim();
    }

    public void install() throws Exception {
        // Each value is URL-encoded as UTF-8, so an & or = typed into an answer stays inside its
        // own form field.
        String request = "product=" + URLEncoder.encode(PRODUCT, "UTF-8")
            + "&name=" + URLEncoder.encode(ask("Name"), "UTF-8")
            + "&email=" + URLEncoder.encode(ask("Email"), "UTF-8")
            + "&key=" + URLEncoder.encode(ask("Product Key"), "UTF-8")
            + "&nodeid=" + URLEncoder.encode(LicenseManager.LIC_GETNODEID(), "UTF-8");
        String server = System.getProperty("quickbooks.licenseServer");
        if (server == null || server.isEmpty()) {
            throw new SqlException("LicenseInstaller", "No licence server is set: give its address in the system property quickbooks.licenseServer.");
        }
        HttpURLConnection http = (HttpURLConnection) new URL(server).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(request.getBytes(StandardCharsets.UTF_8));
        }
        int status = http.getResponseCode();
        // A status below 400 reads the normal body and any other status reads the error body. Any
        // status other than 200, including other 2xx or 3xx codes, is reported with that body
        // text.
        String answer = read(status < 400 ? http.getInputStream() : http.getErrorStream());
        if (status != HttpURLConnection.HTTP_OK) {
            throw new SqlException("LicenseInstaller", "The licence server refused the activation: " + answer);
        }
        LicenseManager.installLicense(answer);
        System.out.println("The licence is installed.");
    }

    /**
     * getErrorStream can return null when there is no body, which gives an empty message. The
     * stream is closed once it has been read, and the text is decoded as UTF-8 and trimmed.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8).trim();
        }
    }
}
