package ZenveRa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MxLookup against a dnsmasq started here on a free port of 127.0.0.1 (src/test/resources/dnsmasq-mx.conf). */
class MxLookupTest {
  /**
   * The launched dnsmasq; stopDnsmasq destroys it only if it was set, so a failed launch does not
   * cause a second error there.
   */
  static Process dnsmasq;
  static String server;

  @BeforeAll
  static void startDnsmasq() throws Exception {
    int port;
    // Binding port 0 makes the OS choose a free UDP port; the socket is closed at once so dnsmasq
    // can bind that port.
    try (DatagramSocket s = new DatagramSocket(0)) {
      port = s.getLocalPort();
    }
    // Uses the absolute path when it is executable there, and otherwise leaves the lookup to the
    // PATH.
    String exe = new File("/usr/sbin/dnsmasq").canExecute() ? "/usr/sbin/dnsmasq" : "dnsmasq";
    // -k keeps dnsmasq in the foreground, so this Process is the server itself and destroy() stops
    // it; the empty --pid-file= writes no pid file; output is discarded so a full pipe cannot
    // block it.
    dnsmasq = new ProcessBuilder(exe, "-k", "--pid-file=", "--port=" + port,
        "--conf-file=" + new File("src/test/resources/dnsmasq-mx.conf").getAbsolutePath())
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    server = "127.0.0.1:" + port;
    // Ready once it answers.
    for (int i = 0; i < 50; i++) {
      // Up to 50 probes with a 1-second timeout each, so roughly 50 seconds at most before the
      // fail below.
      MxLookup probe = new MxLookup(null, null);
      probe.setServer(server);
      probe.setTimeout(1);
      try {
        probe.lookup("example.test");
        // An empty mail server means no usable answer yet, so the loop tries again.
        if (!probe.getMailServer().isEmpty()) return;
      } catch (StatusException e) {
        // A StatusException while dnsmasq is still alive counts as "not listening yet"; if the
        // process has exited, setup fails at once.
        assertTrue(dnsmasq.isAlive(), "dnsmasq exited");
      } finally {
        // Runs after every probe, including the one that returns.
        probe.lookup(null);
      }
    }
    fail("dnsmasq does not answer on " + server);
  }

  @AfterAll
  static void stopDnsmasq() {
    if (dnsmasq != null) dnsmasq.destroy();
  }

  static MxLookup lookup(Object listener, String server, int timeout) throws StatusException {
    // The same client setup as the probe in startDnsmasq, with a caller-chosen listener.
    MxLookup mx = new MxLookup(listener, null);
    mx.setServer(server);
    mx.setTimeout(timeout);
    return mx;
  }

  @Test
  void lookupGivesLowestPreferenceMx() throws Exception {
    List<String> seen = new ArrayList<>();
    ResultListener listener = new ResultListener() {
      public void onResult(int id, String query, String host, int pref, int ttl, int code, String msg, boolean doc) {
        // One entry per callback, as host/preference/code.
        seen.add(host + "/" + pref + "/" + code);
        try {
          Thread.sleep(100); // gives a waiter woken early the time to read a mail server not yet set
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      public void onFailure(int id, String message) {
        seen.add("failure " + message);
      }
    };
    MxLookup mx = lookup(listener, server, 5);
    mx.lookup("someone@example.test");
    // The three records have preferences 10, 20 and 30, so the lowest, 10, selects
    // mx1.example.test.
    assertEquals("mx1.example.test", mx.getMailServer());
    assertEquals("OK", mx.getStatusText());
    assertTrue(mx.isIdle());
    // Callbacks may arrive in any order; sorting the strings puts mx1, mx2, mx3 first to last.
    seen.sort(null);
    assertEquals(List.of("mx1.example.test/10/0", "mx2.example.test/20/0", "mx3.example.test/30/0"), seen);
    // The next lookup on the same client is not refused as busy.
    mx.lookup("example.test");
    assertEquals("mx1.example.test", mx.getMailServer());
    mx.lookup(null);
  }

  @Test
  void domainsWithoutMxGiveTheirStatusWithoutWaiting() throws Exception {
    // A one-element array, so the anonymous listener can store the query it was given.
    String[] query = {null};
    ResultListener listener = new ResultListener() {
      public void onResult(int id, String q, String host, int pref, int ttl, int code, String msg, boolean doc) {
        query[0] = q;
      }
      public void onFailure(int id, String message) {
      }
    };
    MxLookup mx = lookup(listener, server, 20);
    String[][] cases = {
        {"someone@nomx.test", "No mail servers were found."}, // no answers
        {"alias.test", "No mail servers were found."},        // a CNAME answer only
        {"nobody@nothing.test", "Name error"},                // NXDOMAIN
    };
    for (String[] c : cases) {
      long start = System.currentTimeMillis();
      mx.lookup(c[0]);
      // Five seconds is a quarter of the 20-second timeout, so a case that ran into the timeout
      // fails here.
      assertTrue(System.currentTimeMillis() - start < 5000, c[0] + " waited");
      assertEquals(c[1], mx.getStatusText(), c[0]);
      assertEquals("", mx.getMailServer(), c[0]);
      // The query is the domain part: for "alias.test", indexOf('@') is -1 and substring(0) keeps
      // the whole name.
      assertEquals(c[0].substring(c[0].indexOf('@') + 1), query[0], c[0]); // the question's name
    }
    mx.lookup(null);
  }

  @Test
  void unreachableServerTimesOut() throws Exception {
    // A port freed just now, so nothing is expected to answer there.
    int closed;
    try (DatagramSocket s = new DatagramSocket(0)) {
      closed = s.getLocalPort();
    }
    MxLookup mx = lookup(null, "127.0.0.1:" + closed, 1);
    long start = System.currentTimeMillis();
    StatusException e = assertThrows(StatusException.class, () -> mx.lookup("someone@example.test"));
    assertEquals(201, e.getCode());
    // At least 900 ms shows the 1-second timeout ran out, with 100 ms of slack, instead of failing
    // at once.
    assertTrue(System.currentTimeMillis() - start >= 900);
    assertTrue(mx.isIdle());
    assertEquals("", mx.getMailServer());
    mx.lookup(null);
  }

  @Test
  void failureReportedWhileWaitingEndsTheLookup() throws Exception {
    int closed;
    try (DatagramSocket s = new DatagramSocket(0)) {
      closed = s.getLocalPort();
    }
    MxLookup mx = lookup(null, "127.0.0.1:" + closed, 5);
    // Spins until the client leaves idle, which means the lookup has started, and then reports a
    // failure as a resolver callback would.
    Thread resolver = new Thread(() -> {
      while (mx.isIdle()) Thread.onSpinWait();
      mx.onFailure(0, "Connection reset");
    });
    resolver.start();
    long start = System.currentTimeMillis();
    StatusException e = assertThrows(StatusException.class, () -> mx.lookup("someone@example.test"));
    assertEquals("Connection reset", e.getMessage());
    // Well under the 5-second timeout, so onFailure ended the wait, not the timeout.
    assertTrue(System.currentTimeMillis() - start < 4000);
    assertTrue(mx.isIdle());
    // The next lookup starts afresh.
    mx.setServer(server);
    mx.lookup("example.test");
    assertEquals("mx1.example.test", mx.getMailServer());
    mx.lookup(null);
  }
}
