/*
 * Integration tests for QbRequestWorker that run stubs/RemoteConnectorStandIn.java as a separate
 * JVM serving stubs/company.xml, over HTTP for the whole class and over HTTPS for one test.
 * start() launches the process, copies its merged output line by line into a queue on a daemon
 * thread, and waits for a line containing "serving"; tests then read later lines to see what the
 * server received. send() calls sendWithConnection with the fixed account query and fixed
 * settings. Every launched process goes into a shared list that stop() destroys; SelectTest also
 * uses start and stop. The tests cover a successful query, MIC rejection, refused and silent
 * servers within the timeout, HTTPS with a configured certificate, and XpathFeedTest's main
 * method.
 */
package ZenveRa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * QbRequestWorker against the Remote Connector stand-in (stubs/), started as the README says.
 */
class QbRequestWorkerTest {
    /**
     * Sent as the company file; the server echoes it in its request line, and an unknown path
     * leads to the "Could not open" message checked below.
     */
    static final String COMPANY = "C:\\Company Files\\Sample Company.QBW";
    /**
     * A qbXML 13.0 account query filtered to names starting with "Check"; one test replaces
     * "Check" to produce a body that no longer matches its MIC.
     */
    static final String ACCOUNTS = "<?xml version=\"1.0\"?><?qbxml version=\"13.0\"?><QBXML><QBXMLMsgsRq onError=\"stopOnError\">"
        + "<AccountQueryRq requestID=\"1\"><NameFilter><MatchCriterion>StartsWith</MatchCriterion><Name>Check</Name></NameFilter>"
        + "</AccountQueryRq></QBXMLMsgsRq></QBXML>";
    static final List<Process> started = new ArrayList<>();
    static String http;
    /**
     * Output lines of the HTTP server, consumed in order by the tests.
     */
    static BlockingQueue<String> httpLines;

    @TempDir
    static Path dir;

    @BeforeAll
    static void startStandIn() throws Exception {
        httpLines = new LinkedBlockingQueue<>();
        http = start(httpLines);
    }

    @AfterAll
    static void stop() {
        started.forEach(Process::destroy);
    }

    static int freePort() throws Exception {
        // Port 0 makes the OS choose a free TCP port; the socket is closed before the port is
        // handed on.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the stand-in, waits for its ready line, returns its URL; its output goes to lines. */
    static String start(BlockingQueue<String> lines, String... keyStore) throws Exception {
        int port = freePort();
        // Runs the .java source file directly with this JVM's java launcher; the port and data
        // file are its arguments, and any keystore arguments added below switch it to HTTPS.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
            "stubs/RemoteConnectorStandIn.java", String.valueOf(port), "stubs/company.xml"));
        cmd.addAll(List.of(keyStore));
        // Merging stderr into stdout lets the readiness check and the queue also see error output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        started.add(p);
        // The reader keeps draining the process output so the child cannot block on a full pipe;
        // as a daemon it does not keep the test JVM alive.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The first line must arrive within 60 seconds and contain "serving"; if it is missing or
        // different, setup fails with that line.
        String ready = lines.poll(60, TimeUnit.SECONDS);
        assertTrue(ready != null && ready.contains("serving"), "stand-in did not start: " + ready);
        // The scheme follows whether keystore arguments were given.
        return (keyStore.length > 0 ? "https" : "http") + "://127.0.0.1:" + port + "/";
    }

    static String send(QbRequestWorker worker, String url, int timeout, String companyFile, byte[] cert) throws Exception {
        // "Worker Test" and "13.0" reappear in the server's request line as app= and qbxml=, and
        // cert is the certificate the worker accepts for HTTPS.
        return worker.sendWithConnection(ACCOUNTS, 0, url, "", "", timeout, "", "Worker Test", companyFile, 0, 0, "13.0", cert);
    }

    @Test
    void accountQueryThroughTheRemoteConnector() throws Exception {
        QbComponent settings = new QbComponent();
        QbRequestWorker worker = new QbRequestWorker(settings, settings);
        String answer = send(worker, http, 10, COMPANY, null);

        // Each selected node is a Hashtable from child paths to Vectors of text values, and the
        // first value is read.
        Vector rows = new XmlPathReader(null, answer).selectNodes("/QBXML/QBXMLMsgsRs/AccountQueryRs/AccountRet");
        List<String> names = new ArrayList<>();
        for (Object row : rows) names.add((String)((Vector)((Hashtable)row).get("FullName")).get(0));
        // Only the two accounts whose names start with "Check" come back, in document order.
        assertEquals(List.of("Checking", "Checking:Petty Cash"), names);
        assertEquals("Checking", ((Vector)((Hashtable)rows.get(1)).get("ParentRef/FullName")).get(0));
        // The stand-in prints one line per request; earlier tests' lines may come first.
        String expected = "request app=Worker Test company=" + COMPANY + " qbxml=13.0 mic=ok", line;
        while ((line = httpLines.poll(10, TimeUnit.SECONDS)) != null && !line.equals(expected)) ;
        // The loop above skips earlier requests' lines until the expected one appears or a
        // 10-second poll gives null, which fails here.
        assertEquals(expected, line);
    }

    @Test
    void refusedRequestsGiveErrorWithTheReason() throws Exception {
        // A body that is not the one its MIC was computed for.
        BaseArgs request = new BaseArgs(null, null);
        // The connector headers are built by hand with the MIC of ACCOUNTS, while the body posted
        // below differs, so the server answers 517.
        request.setOtherHeaders("X-AcctSyncVersion: 1.0.2\r\nX-AcctSyncInteractionType: 0\r\nX-QBXMLVersion: 13.0\r\nX-AcctSyncMIC: "
            + MessageIntegrity.compute(ACCOUNTS));
        request.setPostData(Encoding.toBytes(ACCOUNTS.replace("Check", "Old")));
        QbException refused = assertThrows(QbException.class, () -> request.post(http));
        assertEquals(517, refused.getCode());
        assertEquals("517 Server Error: The MIC does not match the request.", refused.getMessage());

        // Through the worker, the connector's "517 Server Error: " prefix is cut from errorMessage.
        QbComponent settings = new QbComponent();
        QbRequestWorker worker = new QbRequestWorker(settings, settings);
        // sendWithConnection reports any failure as the string "Error: -4" and puts the reason in
        // errorMessage.
        assertEquals("Error: -4", send(worker, http, 10, "C:\\Other.QBW", null));
        // For an unknown company file, the server's reason comes through without its status
        // prefix.
        assertEquals("Could not open the company file C:\\Other.QBW.", worker.errorMessage);

        // send posts the bare request, without the connector headers; settings that are a
        // ComponentBase but no QbComponent still get their answer.
        ComponentBase plain = new ComponentBase();
        QbRequestWorker bare = new QbRequestWorker(plain, plain);
        // assertTimeoutPreemptively runs send in another thread and aborts it after 20 seconds, so
        // a hanging send fails instead of blocking the run.
        assertEquals("Error: -4", assertTimeoutPreemptively(Duration.ofSeconds(20), () -> bare.send(ACCOUNTS, http)));
        // Through send, the status prefix stays in errorMessage.
        assertTrue(bare.errorMessage.startsWith("517 Server Error: "), bare.errorMessage);
    }

    @Test
    void unreachableOrSilentServerGivesErrorWithinTheTimeout() throws Exception {
        QbComponent settings = new QbComponent();
        QbRequestWorker worker = new QbRequestWorker(settings, settings);
        long t0 = System.nanoTime();
        // A freed port with nothing listening refuses the connection at once, well inside the
        // 5-second timeout.
        assertEquals("Error: -4", send(worker, "http://127.0.0.1:" + freePort() + "/", 5, COMPANY, null));
        assertTrue(worker.errorMessage.contains("Connection refused"), worker.errorMessage);
        assertTrue(System.nanoTime() - t0 < 5_000_000_000L);
        // Sends in a row on one worker: each ends its thread, none is left to hold the lock.
        String refused = "http://127.0.0.1:" + freePort() + "/";
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            // Twenty refused sends in a row must finish within 20 seconds on the same worker.
            for (int i = 0; i < 20; i++) assertEquals("Error: -4", send(worker, refused, 5, COMPANY, null));
        });

        // A bound ServerSocket that never accepts or answers: the connection can complete through
        // the backlog, but no reply comes, so the 1-second timeout must end the send.
        try (ServerSocket silent = new ServerSocket(0)) {
            t0 = System.nanoTime();
            assertEquals("Error: -4", send(worker, "http://127.0.0.1:" + silent.getLocalPort() + "/", 1, COMPANY, null));
            long ms = (System.nanoTime() - t0) / 1_000_000;
            // Between 900 ms and 3 s: the timeout was honoured and not greatly exceeded.
            assertTrue(ms >= 900 && ms < 3000, "took " + ms + " ms");
            assertTrue(worker.errorMessage.contains("timed out"), worker.errorMessage);
        }
    }

    @Test
    void httpsAcceptsOnlyTheConfiguredServerCertificate() throws Exception {
        File store = dir.resolve("rc.p12").toFile();
        // keytool creates a 2048-bit RSA key pair with a self-signed certificate valid for 2 days,
        // in a PKCS12 store.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "rc",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Remote Connector stand-in", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        // The DER encoding of that certificate is what the worker is configured to accept.
        byte[] cert = ks.getCertificate("rc").getEncoded();
        String https = start(new LinkedBlockingQueue<>(), store.getPath(), "changeit");

        QbComponent settings = new QbComponent();
        QbRequestWorker worker = new QbRequestWorker(settings, settings);
        assertTrue(send(worker, https, 10, COMPANY, cert).contains("<FullName>Checking:Petty Cash</FullName>"));

        // Flipping the lowest bit of the last byte gives a different encoding; with it or with no
        // certificate at all, the JDK's path validation rejects the self-signed server.
        byte[] other = cert.clone();
        other[other.length - 1] ^= 1;
        for (byte[] configured : new byte[][] { null, other }) {
            assertEquals("Error: -4", send(worker, https, 10, COMPANY, configured));
            assertTrue(worker.errorMessage.contains("certification path"), worker.errorMessage);
        }
    }

    @Test
    void xpathFeedTestPasses() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // XpathFeedTest reports through System.out, so the output is captured and the original
        // stream is restored in finally even if main throws.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            XpathFeedTest.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The whole captured output, trimmed, must be exactly "ALL PASS".
        assertEquals("ALL PASS", captured.toString(StandardCharsets.UTF_8).trim());
    }
}
