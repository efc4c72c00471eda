package ZenveRa;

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
    /** 1 logs the steps; 2 or more also the request and response documents. */
    int verbosity = 1;

    public boolean isVerboseLogging() {
        return this.verbosity > 1;
    }

    public void fireLog(String message) {
        if (this.logger != null) {
            this.logger.info(message);
        }
    }

    /** The connection's log; none is written without one. */
    Logger logger;
}
