/*
 * Runs one request on a background thread while the calling thread blocks until it finishes. send
 * and sendWithConnection store their arguments in fields, start a new thread, queue a command code
 * and wait on the shared lock; run executes that code under the lock, resets it to 0 and notifies.
 * Command 2 posts the request XML over HTTP with custom headers, and command 5 posts it to the
 * ticket string. Failures come back as "Error: -4" with detail in errorMessage. As a
 * TransferListener, it accepts only a server certificate whose bytes match the one stored.
 */
package ZenveRa;

class QbRequestWorker implements TransferListener, Runnable {
    /**
     * Set to detail text when a request returns "Error: -4" and read by callers afterwards;
     * nothing here resets it, so it keeps the last failure's text.
     */
    String errorMessage = "";
    private String requestXml;
    private String applicationId;
    private String applicationName;
    private String companyFile;
    private String result;
    private String qbxmlVersion = "";
    private int interactionType;
    private int authFlags;
    /**
     * Set by abort and cleared at the start of each send; while set, waitForResult returns "Error:
     * 12345" in place of the result.
     */
    private boolean aborted;
    private int timeout;
    private String url;
    private String host;
    private String path;
    private boolean verbose;
    /**
     * Holds 1 for umpRequired and 2 for umpOptional; pdpMode below also uses 3 for pdpNotNeeded.
     */
    private int umpMode;
    private int pdpMode;
    private boolean qbpos;
    private String qbposVersion;
    private boolean qbposPractice;
    private String userAgent;
    private String recordToFile;
    private String notes;
    private int delayAfterOpen;
    private boolean initialized;
    private ComponentBase settings;
    private byte[] serverCert;
    private String ticket;
    private int connectionMode;
    private int flags;
    /**
     * Command for the worker to run next, 0 meaning none. send sets 5, sendWithConnection sets 2,
     * and run puts 0 back when the command is done, which is what releases waitForResult.
     */
    private int pendingCommand;
    /**
     * Monitor shared by run and waitForResult; only the two-argument constructor sets it.
     */
    private Object lock;
    /**
     * Together with worker, decides whether run's loop keeps going.
     */
    private boolean running;
    private Thread worker;
    public void setAuthFlags(final int authFlags) {
        this.authFlags = authFlags;
    }
    public int getAuthFlags() {
        return this.authFlags;
    }
    public void setVerbose(final boolean verbose) {
        this.verbose = verbose;
    }
    public boolean isVerbose() {
        return this.verbose;
    }
    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }
    public String getUserAgent() {
        return this.userAgent;
    }
    public void setUmpMode(final String value) {
        // Matches case-insensitively, e.g. "UMPRequired" sets 1; null or any other text leaves the
        // current mode unchanged.
        final String mode = (value == null) ? "" : value.toLowerCase();
        if (mode.equals("umpoptional")) {
            this.umpMode = 2;
        }
        else if (mode.equals("umprequired")) {
            this.umpMode = 1;
        }
    }
    public String getUmpMode() {
        // Any code other than 1 reads as umpOptional, which is also the constructors' default of
        // 2.
        switch (this.umpMode) {
            case 1: {
                return "umpRequired";
            }
            case 2: {
                return "umpOptional";
            }
            default: {
                return "umpOptional";
            }
        }
    }
    public void setPdpMode(final String value) {
        // Same matching as setUmpMode, e.g. "PdpNotNeeded" sets 3; unrecognised text changes
        // nothing.
        final String mode = (value == null) ? "" : value.toLowerCase();
        if (mode.equals("pdpnotneeded")) {
            this.pdpMode = 3;
        }
        else if (mode.equals("pdpoptional")) {
            this.pdpMode = 2;
        }
        else if (mode.equals("pdprequired")) {
            this.pdpMode = 1;
        }
    }
    public String getPdpMode() {
        // Unknown codes fall back to pdpOptional.
        switch (this.pdpMode) {
            case 1: {
                return "pdpRequired";
            }
            case 2: {
                return "pdpOptional";
            }
            case 3: {
                return "pdpNotNeeded";
            }
            default: {
                return "pdpOptional";
            }
        }
    }
    public void setQbpos(final boolean qbpos) {
        this.qbpos = qbpos;
    }
    public boolean isQbpos() {
        return this.qbpos;
    }
    public void setQbposVersion(final String qbposVersion) {
        this.qbposVersion = qbposVersion;
    }
    public String getQbposVersion() {
        return this.qbposVersion;
    }
    public void setQbposPractice(final boolean qbposPractice) {
        this.qbposPractice = qbposPractice;
    }
    public boolean isQbposPractice() {
        return this.qbposPractice;
    }
    public int getDelayAfterOpen() {
        return this.delayAfterOpen;
    }
    public void setDelayAfterOpen(final int delayAfterOpen) {
        this.delayAfterOpen = delayAfterOpen;
    }
    public void setRecordToFile(final String recordToFile) {
        this.recordToFile = recordToFile;
    }
    public String getRecordToFile() {
        return this.recordToFile;
    }
    /**
     * Leaves lock and settings null; waitForResult synchronizes on lock and calls settings, so
     * sending needs the two-argument constructor.
     */
    public QbRequestWorker() {
        this.authFlags = 0;
        this.verbose = false;
        this.umpMode = 2;
        this.pdpMode = 2;
        this.qbpos = false;
        this.qbposVersion = "11";
        this.recordToFile = "";
        this.notes = "";
        this.qbposPractice = false;
        this.initialized = false;
        this.delayAfterOpen = 0;
        this.userAgent = "Sample Accounting Client - www.client.example";
        this.ticket = "";
        this.pendingCommand = 0;
        this.running = false;
    }
    public QbRequestWorker(final Object lock, final Object settings) {
        this.authFlags = 0;
        this.verbose = false;
        this.umpMode = 2;
        this.pdpMode = 2;
        this.qbpos = false;
        this.qbposVersion = "11";
        this.recordToFile = "";
        this.notes = "";
        this.qbposPractice = false;
        this.initialized = false;
        this.delayAfterOpen = 0;
        this.userAgent = "Sample Accounting Client - www.client.example";
        this.ticket = "";
        this.pendingCommand = 0;
        this.running = false;
        this.lock = lock;
        // Keeps settings only when it is a ComponentBase (see setSettings).
        this.setSettings(settings);
    }
    private void startWorker() throws QbException {
        // Resets the command before the thread starts, so the new thread finds nothing to run
        // until the caller queues a code.
        this.pendingCommand = 0;
        this.running = true;
        this.worker = new Thread(this);
        this.worker.start();
    }
    private String waitForResult() throws QbException {
        // Holds the lock, wakes the worker and repeatedly calls settings.waitEvents(100) until run
        // has put pendingCommand back to 0.
        synchronized (this.lock) {
            this.lock.notifyAll();
            while (this.pendingCommand != 0) {
                this.settings.waitEvents(100);
            }
        }
        // An abort overrides whatever the worker produced.
        if (this.aborted) {
            return "Error: 12345";
        }
        return this.result;
    }
    private void setSettings(final Object settings) {
        // Any other object, null included, leaves settings null, which turns off logging and the
        // copying of firewall, proxy, local address and configured timeout.
        if (settings instanceof ComponentBase) {
            this.settings = (ComponentBase)settings;
        }
        else {
            this.settings = null;
        }
    }
    private void log(final String message) {
        // Only a QbComponent receives messages; otherwise the message is dropped.
        if (this.settings != null && this.settings instanceof QbComponent) {
            ((QbComponent)this.settings).fireLog(message);
        }
    }
    private boolean isLogging() {
        // Full request and response bodies are logged only when this returns true.
        if (this.settings != null && this.settings instanceof QbComponent) {
            return ((QbComponent)this.settings).isVerboseLogging();
        }
        return false;
    }
    public String send(final String requestXml, final String ticket) throws QbException {
        this.aborted = false;
        // The request and ticket go into fields because run reads them on the worker thread.
        this.requestXml = requestXml;
        this.ticket = ticket;
        this.startWorker();
        // Queued after the thread has started; run re-checks every 100 ms, so a code set a moment
        // late is still picked up on a later pass.
        this.pendingCommand = 5;
        this.result = this.waitForResult();
        // Makes the worker's loop end at its next check.
        this.running = false;
        return this.result;
    }
    public String sendWithConnection(final String requestXml, final int interactionType, final String url, final String host, final String path, final int timeout, final String applicationId, final String applicationName, final String companyFile, final int connectionMode, final int flags, final String qbxmlVersion, final byte[] serverCert) throws QbException {
        // Same flow as send, but stores every connection parameter for executeHttpRequest and
        // queues command 2.
        this.aborted = false;
        this.requestXml = requestXml;
        this.interactionType = interactionType;
        this.url = url;
        this.host = host;
        this.path = path;
        this.timeout = timeout;
        this.applicationId = applicationId;
        this.applicationName = applicationName;
        this.companyFile = companyFile;
        this.connectionMode = connectionMode;
        this.flags = flags;
        this.qbxmlVersion = qbxmlVersion;
        this.serverCert = serverCert;
        this.startWorker();
        this.pendingCommand = 2;
        this.result = this.waitForResult();
        this.running = false;
        return this.result;
    }
    public void abort() {
        this.aborted = true;
        // If the worker is inside lock.wait, the interrupt throws there; run prints it and keeps
        // looping, and the aborted flag makes waitForResult return "Error: 12345".
        this.worker.interrupt();
    }
    @Override
    public void run() {
        synchronized (this.lock) {
            // Runs the pending command, then wakes any waiter and polls again. A thread that a
            // later call has replaced ends here, so sends in a row leave no old thread behind.
            while (this.running && this.worker == Thread.currentThread()) {
                if (this.pendingCommand != 0) {
                    // Only codes 2 and 5 are queued by this class; 1 and 3 give "Error: -5", and 4
                    // runs an empty method and leaves result as it was.
                    switch (this.pendingCommand) {
                        case 1: {
                            this.result = this.runUnsupportedRequest();
                            break;
                        }
                        case 2: {
                            this.result = this.executeHttpRequest();
                            break;
                        }
                        case 3: {
                            this.result = this.runUnsupportedCommand();
                            break;
                        }
                        case 4: {
                            this.runIdleCommand();
                            break;
                        }
                        case 5: {
                            this.result = this.executeReplication();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Cleared before notifyAll so that a woken waitForResult sees the command as
                    // done.
                    this.pendingCommand = 0;
                }
                // Notifies on every pass, not just after a command, and waits at most 100 ms so
                // running, worker and pendingCommand are checked again even without a notify.
                this.lock.notifyAll();
                try {
                    this.lock.wait(100L);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    public String runUnsupportedCommand() {
        return "Error: -5";
    }
    public void runIdleCommand() {
    }
    private String runUnsupportedRequest() {
        return "Error: -5";
    }
    private String executeHttpRequest() {
        BaseArgs request = null;
        String headers = "";
        try {
            // A fresh request object for each call, with this worker, a TransferListener, passed
            // to it.
            request = new BaseArgs(this, new Object());
            try {
                // A failure to set Accept is ignored and the post still goes ahead.
                request.setAccept("*");
            }
            catch (QbException ignored) {}
            request.setHost(this.host);
            request.setPath(this.path);
            // A timeout of 0 means 30.
            request.setTimeout((this.timeout != 0) ? this.timeout : 30);
            if (this.userAgent != null && this.userAgent.length() > 0) {
                request.setUserAgent(this.userAgent);
            }
            // Headers are built as one CRLF-separated block; e.g. interactionType 3 adds
            // "X-AcctSyncInteractionType: 3\r\n".
            headers = headers + "X-AcctSyncVersion: 1.0.2\r\n";
            headers = headers + "X-AcctSyncInteractionType: " + this.interactionType + "\r\n";
            // Application ID and company file lines are left out when null or empty, while the
            // application name line always appears.
            if (this.applicationId != null && !this.applicationId.equals("")) {
                headers = headers + "X-AcctSyncApplicationId: " + this.applicationId + "\r\n";
            }
            headers = headers + "X-AcctSyncApplicationName: " + this.applicationName + "\r\n";
            if (this.companyFile != null && !this.companyFile.equals("")) {
                headers = headers + "X-AcctSyncCompanyFile: " + this.companyFile + "\r\n";
            }
            headers = headers + "X-AcctSyncConnectionMode: " + this.connectionMode + "\r\n";
            headers = headers + "X-QBXMLVersion: " + this.qbxmlVersion + "\r\n";
            headers = headers + "X-QBPOS: " + (this.isQbpos() ? "True" : "False") + "\r\n";
            if (this.isQbpos()) {
                headers = headers + "X-QBPOSPractice: " + (this.isQbposPractice() ? "True" : "False") + "\r\n";
                headers = headers + "X-QBPOSVersion: " + this.getQbposVersion() + "\r\n";
            }
            if (this.getDelayAfterOpen() > 0) {
                headers = headers + "X-DelayAfterOpen: " + this.getDelayAfterOpen() + "\r\n";
            }
            // The MIC is computed from the same request XML that is posted. This line has no
            // trailing CRLF and the optional auth-flags line adds a leading one, so the block
            // never ends with a line break.
            headers = headers + "X-AcctSyncMIC: " + MessageIntegrity.compute(this.requestXml);
            if (this.authFlags != 0) {
                headers = headers + "\r\nX-AcctSyncAuthFlags: " + this.authFlags;
            }
            request.setOtherHeaders(headers);
            if (this.recordToFile != null && !this.recordToFile.equals("")) {
                // The path is passed as a config string inside double quotes.
                request.config("RecordToFile=\"" + this.recordToFile + "\"");
            }
            // Firewall, proxy and local address are copied only when settings is a QbComponent;
            // otherwise the request keeps its own defaults.
            if (this.settings != null && this.settings instanceof QbComponent) {
                request.getFirewall().setAutoDetect(((QbComponent)this.settings).firewallAutoDetect);
                request.getFirewall().setHost(((QbComponent)this.settings).firewallHost);
                request.getFirewall().setType(((QbComponent)this.settings).firewallType);
                request.getFirewall().setPassword(((QbComponent)this.settings).firewallPassword);
                request.getFirewall().setUser(((QbComponent)this.settings).firewallUser);
                request.getProxy().setAuthScheme(((QbComponent)this.settings).proxyAuthScheme);
                request.getProxy().setAutoDetect(((QbComponent)this.settings).proxyAutoDetect);
                request.getProxy().setPassword(((QbComponent)this.settings).proxyPassword);
                request.getProxy().setPort(((QbComponent)this.settings).proxyPort);
                request.getProxy().setServer(((QbComponent)this.settings).proxyServer);
                request.getProxy().setUser(((QbComponent)this.settings).proxyUser);
                request.setLocalHost(((QbComponent)this.settings).localHost);
                request.setLocalPort(((QbComponent)this.settings).localPort);
            }
            request.setPostData(Encoding.toBytes(this.requestXml));
            request.setTransferOffset(0L);
            this.log("Posting data to Remote Connector.");
            if (this.isLogging()) {
                this.log(this.requestXml);
            }
            request.post(this.url);
            this.log("Response received from Remote Connector.");
            final byte[] response = request.getTransferredData();
            if (this.isLogging()) {
                // With the qbpos flag set, the alternate decoder is used both here and for the
                // returned text.
                this.log(this.isQbpos() ? TextUtils.decodeAlternate(response) : TextUtils.decode(response));
            }
            // A trailing CR LF is dropped: a 4-byte response "OK\r\n" is decoded from its first 2
            // bytes. The length > 1 check keeps both indexes in range.
            if (response.length > 1 && response[response.length - 1] == 10 && response[response.length - 2] == 13) {
                if (!this.isQbpos()) {
                    return TextUtils.decodeRange(response, 0, response.length - 2);
                }
                return TextUtils.decodeRangeAlternate(response, 0, response.length - 2);
            }
            else {
                if (!this.isQbpos()) {
                    return TextUtils.decode(response);
                }
                return TextUtils.decodeAlternate(response);
            }
        }
        catch (Exception ex) {
            // Any failure becomes "Error: -4", and errorMessage gets the exception text with its
            // first "517 Server Error: " cut out, e.g. "x 517 Server Error: busy" becomes "x
            // busy".
            String message = StringUtils.toMessage(ex);
            final String serverError = "517 Server Error: ";
            final int index;
            if ((index = message.indexOf(serverError)) != -1) {
                message = TextUtils.substring(message, 0, index) + TextUtils.substringFrom(message, index + serverError.length());
            }
            this.errorMessage = message;
            return "Error: -4";
        }
    }
    private String executeReplication() {
        ReplicationPair request = null;
        try {
            if (this.isLogging()) {
                this.log("Posting Data.");
                this.log(this.requestXml);
            }
            (request = new ReplicationPair(this, new Object())).setPostData(Encoding.toBytes(this.requestXml));
            request.setTransferOffset(0L);
            // The timeout comes from settings when it is a QbComponent; 0 means 30.
            final int configuredTimeout = (this.settings instanceof QbComponent) ? ((QbComponent)this.settings).timeout : 0;
            request.setTimeout((configuredTimeout != 0) ? configuredTimeout : 30);
            request.setContentType("application/x-qbxml");
            if (this.recordToFile != null && !this.recordToFile.equals("")) {
                request.config("RecordToFile=\"" + this.recordToFile + "\"");
            }
            // Same firewall and proxy copying as executeHttpRequest, but local host and port are
            // not set here.
            if (this.settings != null && this.settings instanceof QbComponent) {
                request.getFirewall().setAutoDetect(((QbComponent)this.settings).firewallAutoDetect);
                request.getFirewall().setHost(((QbComponent)this.settings).firewallHost);
                request.getFirewall().setType(((QbComponent)this.settings).firewallType);
                request.getFirewall().setPassword(((QbComponent)this.settings).firewallPassword);
                request.getFirewall().setUser(((QbComponent)this.settings).firewallUser);
                request.getProxy().setAuthScheme(((QbComponent)this.settings).proxyAuthScheme);
                request.getProxy().setAutoDetect(((QbComponent)this.settings).proxyAutoDetect);
                request.getProxy().setPassword(((QbComponent)this.settings).proxyPassword);
                request.getProxy().setPort(((QbComponent)this.settings).proxyPort);
                request.getProxy().setServer(((QbComponent)this.settings).proxyServer);
                request.getProxy().setUser(((QbComponent)this.settings).proxyUser);
            }
            // The ticket given to send is the post target; url is not used on this path.
            request.post(this.ticket);
            if (this.isLogging()) {
                this.log("Received Response.");
                this.log(TextUtils.decode(request.getTransferredData()));
            }
            // Unlike executeHttpRequest, no trailing CR LF is trimmed and the qbpos flag does not
            // change the decoding.
            return TextUtils.decode(request.getTransferredData());
        }
        catch (QbException ex) {
            // Only QbException is caught; errorMessage gets the exception message, ": ", then at
            // most the first 500 characters of whatever body was received.
            String body = TextUtils.decode(request.getTransferredData());
            if (body.length() > 500) {
                body = TextUtils.substring(body, 0, 500);
            }
            this.errorMessage = ex.getMessage() + ": " + body;
            return "Error: -4";
        }
    }
    /**
     * Status updates are ignored.
     */
    public void onStatus(final String status) {
    }
    public void onServerCertificate(final byte[] certificate, final String subject, final String issuer, final String status, final boolean[] accept) {
        // Accepts only when the certificate bytes equal serverCert from sendWithConnection;
        // otherwise accept[0] keeps the value it arrived with.
        if (this.serverCert != null && TextUtils.bytesEqual(certificate, this.serverCert)) {
            accept[0] = true;
        }
    }
}
