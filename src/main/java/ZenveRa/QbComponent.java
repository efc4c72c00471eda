package ZenveRa;

import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;

/**
 * The connection settings that QbRequestWorker reads for each request, and its log. Pass the
 * same object as the worker's lock and settings.
 */
class QbComponent extends ComponentBase {
    boolean firewallAutoDetect;
    String firewallHost = "";
    /** NONE, TUNNEL, SOCKS4 or SOCKS5. */
    String firewallType = "";
    String firewallPassword = "";
    String firewallUser = "";
    /** BASIC or NONE. */
    String proxyAuthScheme = "";
    boolean proxyAutoDetect;
    String proxyPassword = "";
    int proxyPort;
    String proxyServer = "";
    String proxyUser = "";
    String localHost = "";
    int localPort;
    /** Seconds; 0 means the default. */
    int timeout;
    /** Log lines are appended to this file; none are written when it is empty. */
    String logFile = "";
    /** 1 logs the steps; 2 or more also the request and response documents. */
    int verbosity = 1;

    public boolean isVerboseLogging() {
        return this.verbosity > 1;
    }

    public void fireLog(String message) {
        if (StringUtils.isNullOrEmpty(this.logFile)) {
            return;
        }
        synchronized (QbComponent.class) {
            try (FileWriter out = new FileWriter(this.logFile, true)) {
                out.write(LocalDateTime.now() + " " + message + System.lineSeparator());
            }
            catch (IOException ex) {
                // A log that cannot be written does not stop the request.
            }
        }
    }
}
