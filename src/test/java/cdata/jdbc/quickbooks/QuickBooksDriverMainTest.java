/*
 * Runs QuickBooksDriverMain in a separate JVM for each case and checks what it prints and the exit
 * status it returns. The cases are the informational options, the licence installer against a
 * local licence server that refuses everything, and starting with no arguments while no licence is
 * installed. Every run shares runMain: stdin is fed from a string, stderr is merged into stdout,
 * and user.home points at a per-test temporary directory.
 */
package cdata.jdbc.quickbooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class QuickBooksDriverMainTest {
    /**
     * Passed to the child as user.home so the child's files never land in the real home directory;
     * the installer test relies on this to check that no .ZenveRa folder was created.
     */
    @TempDir
    Path home;

    /** Runs the jar's main in its own JVM; returns its exit status followed by its output. */
    private String[] runMain(String input, List<String> jvmOptions, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(javaBin(), "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + home));
        // JVM options must come before the main class name, because everything after it reaches
        // main as program arguments.
        command.addAll(jvmOptions);
        command.add(QuickBooksDriverMain.class.getName());
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the child end of input once the supplied lines are used up.
        p.getOutputStream().close();
        // Reading all output before waitFor keeps the child from stalling on a full pipe;
        // readAllBytes returns only when the child closes its output.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false after 60 seconds if the child is still running, which fails the
        // test before exitValue could throw.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return new String[] {String.valueOf(p.exitValue()), out};
    }

    private static String javaBin() {
        // Uses the launcher of the JVM running the tests, so the child runs on the same Java
        // version.
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    @Test
    void optionsPrintVersionBuildAndNodeId() throws Exception {
        assertTrue(runMain("", List.of(), "-version")[1].contains("Example JDBC Driver for QuickBooks 2015 (Build: 15.0.5998.0)"));
        assertEquals("5998", runMain("", List.of(), "--buildnumber")[1].trim());
        String id = runMain("", List.of(), "-nodeid")[1].trim();
        // Expects four groups of four uppercase hex digits joined by hyphens; the next line also
        // requires the same id on a second run with the same home.
        assertTrue(id.matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"), id);
        assertEquals(id, runMain("", List.of(), "--getnodeid")[1].trim());
        String[] bad = runMain("", List.of(), "-nosuch");
        assertEquals("255", bad[0]);
        assertTrue(bad[1].contains("Error: Unrecognized option: -nosuch"), bad[1]);
    }

    @Test
    void installerReachesTheLicenceServerAndIsRefused() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process server = new ProcessBuilder(javaBin(), "stubs/LicenseServerStandIn.java", String.valueOf(port))
            .redirectErrorStream(true).start();
        try {
            server.getInputStream().read(); // the stand-in prints a line once it listens
            List<String> setting = List.of("-Dquickbooks.licenseServer=http://127.0.0.1:" + port + "/");
            String[] refused = runMain("Ann\nann@example.com\nKEY-1\n", setting, "-license");
            assertEquals("255", refused[0]);
            assertTrue(refused[1].contains("Error: The licence server refused the activation: Activation refused"), refused[1]);
            // An empty second line makes the email empty, and validation must reject it before any
            // key is asked for.
            String[] empty = runMain("Ann\n\n", setting, "-license");
            assertTrue(empty[1].contains("Error: Email must not be empty."), empty[1]);
        } finally {
            // destroy sits in finally so the server process is stopped even when an assertion
            // fails.
            server.destroy();
        }
        assertFalse(home.resolve(".ZenveRa").toFile().exists());
    }

    @Test
    void daemonRefusesToStartWithoutALicence() throws Exception {
        // No arguments and a fresh home with no licence, so startup must fail with status 255.
        String[] out = runMain("", List.of());
        assertEquals("255", out[0]);
        assertTrue(out[1].contains("Error: No licence for Example JDBC Driver For QuickBooks 2015 is installed"), out[1]);
    }
}
