/*
 * Sends one HTTP/1.1 POST over a raw socket and parses the reply by hand, with no HTTP client
 * library. The setters and config fill request fields on the instance. post then resolves the URL
 * and picks a proxy with proxyAddress, and opens the socket with connect, which goes direct,
 * through SOCKS or through a CONNECT firewall. For HTTPS through a proxy it runs tunnel and then
 * startTls, writes the header block and the body, and reads the reply with readLine, readHeaders
 * and readBody. The SSL socket factory is kept in sslCache across posts and rebuilt only when
 * sslCache.matches returns false.
 */
package ZenveRa;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP(S) POST: the body set with setPostData goes to the URL given to post, with the request
 * headers set here, through the configured firewall and proxy. The response body is kept for
 * getTransferredData, also when the server answers with an error status. Failures raise
 * QbException: an HTTP status of 300 or more gives that status as its code and the message
 * "STATUS Server Error: DETAIL" (5xx) or "STATUS Client Error: DETAIL", DETAIL being the response
 * body, or its reason phrase when the body is empty; a network failure gives code -1.
 */
public class BaseArgs {
    /**
     * Null when the object given to the constructor is not a TransferListener; status then drops
     * its messages.
     */
    private final TransferListener listener;
    private final Object owner;
    /**
     * The firewall and proxy objects are handed out by getFirewall and getProxy, so callers
     * configure them by changing their fields; connect and proxyAddress read those fields again on
     * every post.
     */
    private final Firewall firewall = new Firewall();
    private final ProxyOptions proxy = new ProxyOptions();
    private final SslOptions sslOptions;
    /**
     * Holds the last SSLSocketFactory built from sslOptions, so repeated HTTPS posts reuse it.
     */
    private final SslFactoryCache sslCache = new SslFactoryCache();
    /**
     * An empty string means the header is not set: post writes each optional header only when its
     * value is non-empty.
     */
    private String accept = "";
    private String host = "";
    private String path = "";
    private String userAgent = "";
    private String otherHeaders = "";
    private String contentType = "";
    private String recordToFile = "";
    private String localHost = "";
    /**
     * With localPort 0 and an empty localHost, connect does not bind, and the system chooses the
     * local address.
     */
    private int localPort;
    /**
     * Seconds; post multiplies this by 1000 and uses the result both as the connect timeout and as
     * the socket read timeout.
     */
    private int timeout = 60;
    /**
     * post clamps this into 0..postData.length, so an offset of 3 on a 10-byte body sends 7 bytes
     * with Content-Length 7.
     */
    private long transferOffset;
    private byte[] postData = new byte[0];
    /**
     * post replaces this array at its start and fills it with the response body;
     * getTransferredData returns this same array.
     */
    private byte[] transferredData = new byte[0];

    /**
     * listener gets the status and certificate callbacks when it is a TransferListener.
     */
    public BaseArgs(Object listener, Object owner) {
        this.listener = (listener instanceof TransferListener) ? (TransferListener)listener : null;
        this.owner = owner;
        // SslOptions gets the same listener, so status messages and certificate callbacks reach
        // one object.
        this.sslOptions = new SslOptions(this.listener);
    }

    public void setAccept(String accept) throws QbException {
        // headerValue refuses CR and LF, so an Accept value cannot add extra header lines; null
        // becomes empty.
        this.accept = headerValue(accept);
    }

    /** The Host header; empty means the URL's host. */
    public void setHost(String host) {
        this.host = (host == null) ? "" : host;
    }

    /** The request path; empty means the URL's path. */
    public void setPath(String path) {
        this.path = (path == null) ? "" : path;
    }

    /** Seconds allowed for connecting and for each read; 0 waits without limit. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = (userAgent == null) ? "" : userAgent;
    }

    /** Further header lines, joined by CR LF. */
    public void setOtherHeaders(String otherHeaders) {
        this.otherHeaders = (otherHeaders == null) ? "" : otherHeaders;
    }

    public void setContentType(String contentType) {
        this.contentType = (contentType == null) ? "" : contentType;
    }

    public void setLocalHost(String localHost) {
        this.localHost = (localHost == null) ? "" : localHost;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setPostData(byte[] postData) {
        // Null becomes an empty body, which post sends with Content-Length 0.
        this.postData = (postData == null) ? new byte[0] : postData;
    }

    /** The body is sent from this offset of the post data on. */
    public void setTransferOffset(long transferOffset) {
        this.transferOffset = transferOffset;
    }

    public Firewall getFirewall() {
        return this.firewall;
    }

    public ProxyOptions getProxy() {
        return this.proxy;
    }

    public byte[] getTransferredData() {
        return this.transferredData;
    }

    /**
     * Takes one "Name=Value" setting, the value optionally in double quotes. RecordToFile names a
     * file that receives each response body.
     */
    public String config(String setting) throws QbException {
        // For example, the setting RecordToFile = "out.bin" gives the name RecordToFile and, after
        // trimming and removing the quotes, the value out.bin.
        int eq = setting.indexOf('=');
        String name = (eq < 0) ? setting.trim() : setting.substring(0, eq).trim();
        String value = (eq < 0) ? "" : setting.substring(eq + 1).trim();
        // The length test keeps a lone double quote as the value instead of stripping it to
        // nothing.
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        // The name is compared without regard to case, and any other name throws before anything
        // changes.
        if (!name.equalsIgnoreCase("RecordToFile")) {
            throw new QbException(-1, "Unknown setting: " + name);
        }
        // A bare "RecordToFile" without '=' only reads the setting: the current file name is
        // returned unchanged.
        if (eq >= 0) {
            this.recordToFile = value;
        }
        return this.recordToFile;
    }

    public void post(String url) throws QbException {
        // Cleared first, so after a failed post getTransferredData holds either nothing or the
        // body of the error response, never an earlier reply.
        this.transferredData = new byte[0];
        URI uri;
        try {
            uri = new URI(url);
        }
        catch (URISyntaxException | NullPointerException ex) {
            throw new QbException(-1, "Invalid URL: " + url);
        }
        String scheme = (uri.getScheme() == null) ? "" : uri.getScheme().toLowerCase();
        if (uri.getHost() == null || (!scheme.equals("http") && !scheme.equals("https"))) {
            throw new QbException(-1, "Invalid URL: " + url);
        }
        boolean secure = scheme.equals("https");
        String target = uri.getHost();
        int port = (uri.getPort() < 0) ? (secure ? 443 : 80) : uri.getPort();
        String authority = target + ":" + port;
        InetSocketAddress viaProxy = proxyAddress(uri);
        // A path set with setPath replaces both the URL's path and its query. Otherwise the raw
        // path is used, with its percent escapes kept, or "/" when it is empty, and the raw query
        // is added after it.
        String requestPath = !this.path.isEmpty() ? this.path : (uri.getRawPath() == null || uri.getRawPath().isEmpty()) ? "/" : uri.getRawPath();
        if (this.path.isEmpty() && uri.getRawQuery() != null) {
            requestPath += "?" + uri.getRawQuery();
        }
        if (viaProxy != null && !secure) {
            requestPath = "http://" + authority + requestPath;
        }
        // A timeout of 0 gives 0 ms, which Socket treats as no limit.
        int ms = this.timeout * 1000;
        Socket socket = null;
        try {
            // With a proxy, the socket connects to the proxy, still through any firewall that
            // connect applies; otherwise it connects straight to the target.
            socket = (viaProxy != null) ? connect(viaProxy.getHostString(), viaProxy.getPort(), ms) : connect(target, port, ms);
            if (viaProxy != null && secure) {
                // The tunnel has to be open before startTls, because the TLS handshake runs inside
                // it and is checked against the target's host name, not the proxy's.
                tunnel(socket, authority, this.proxy.user, this.proxy.password);
            }
            if (secure) {
                socket = startTls(socket, target, port);
            }
            status("Connected to " + authority + ".");
            StringBuilder head = new StringBuilder();
            head.append("POST ").append(requestPath).append(" HTTP/1.1\r\n");
            // The Host header leaves out the default port. target on port 443 over https gives
            // just "target", while port 8443 gives "target:8443".
            head.append("Host: ").append(this.host.isEmpty() ? (port == (secure ? 443 : 80) ? target : authority) : this.host).append("\r\n");
            if (!this.userAgent.isEmpty()) {
                head.append("User-Agent: ").append(this.userAgent).append("\r\n");
            }
            if (!this.accept.isEmpty()) {
                head.append("Accept: ").append(this.accept).append("\r\n");
            }
            if (!this.contentType.isEmpty()) {
                head.append("Content-Type: ").append(this.contentType).append("\r\n");
            }
            // Proxy credentials go into the request itself only for plain HTTP through a proxy;
            // for HTTPS they were sent with the CONNECT in tunnel.
            if (viaProxy != null && !secure && !this.proxy.user.isEmpty()) {
                head.append(basicAuth(this.proxy.user, this.proxy.password));
            }
            // A negative offset sends the whole body, and one past the end sends nothing; after
            // the min with an int length, the value fits the int cast.
            int offset = (int)Math.min(Math.max(this.transferOffset, 0), this.postData.length);
            head.append("Content-Length: ").append(this.postData.length - offset).append("\r\n");
            // Connection: close makes the server end the connection after its reply, and readBody
            // relies on that when the reply has neither chunked encoding nor a Content-Length.
            head.append("Connection: close\r\n");
            // The extra headers are written verbatim after the fixed ones, so a name given here
            // that is also set above is sent twice.
            if (!this.otherHeaders.isEmpty()) {
                head.append(this.otherHeaders).append("\r\n");
            }
            head.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(ByteUtil.toBytes(head.toString()));
            out.write(this.postData, offset, this.postData.length - offset);
            out.flush();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String statusLine;
            Map<String, String> headers;
            // Interim 1xx replies, such as 100 Continue, are read together with their headers and
            // skipped; the loop stops at the first final status line.
            do {
                statusLine = readLine(in);
                headers = readHeaders(in);
            } while (statusLine.matches("HTTP/\\S+ 1\\d\\d.*"));
            // The limit of 3 keeps a reason phrase with spaces whole: "HTTP/1.1 404 Not Found"
            // gives "HTTP/1.1", "404" and "Not Found".
            String[] parts = statusLine.split(" ", 3);
            if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
                throw new IOException("Not an HTTP response: " + statusLine);
            }
            // A status that is not a number throws NumberFormatException, which is reported like a
            // network failure with code -1.
            int code = Integer.parseInt(parts[1].trim());
            this.transferredData = readBody(in, headers);
            status("Response: " + statusLine);
            // The body is written to the file before the status is checked, so error bodies are
            // recorded as well; each post overwrites the file.
            if (!this.recordToFile.isEmpty()) {
                Files.write(Paths.get(this.recordToFile), this.transferredData);
            }
            if (code >= 300) {
                String detail = TextUtils.decode(this.transferredData).trim();
                if (detail.isEmpty()) {
                    detail = (parts.length > 2) ? parts[2].trim() : "";
                }
                throw new QbException(code, code + (code >= 500 ? " Server Error: " : " Client Error: ") + detail);
            }
        }
        catch (IOException | GeneralSecurityException | NumberFormatException ex) {
            // A QbException thrown for a status of 300 or more is not among these caught types, so
            // it passes out with the HTTP status as its code.
            throw new QbException(-1, "HTTP request to " + authority + " failed: " + StringUtils.toMessage(ex));
        }
        finally {
            // After startTls this is the TLS socket, created with autoClose set, so closing it
            // also closes the underlying connection.
            if (socket != null) {
                try {
                    socket.close();
                }
                catch (IOException ex) {
                    // Already closed.
                }
            }
        }
    }

    private void status(String text) {
        if (this.listener != null) {
            this.listener.onStatus(text);
        }
    }

    private static String headerValue(String value) throws QbException {
        if (value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)) {
            throw new QbException(-1, "A header value cannot contain a line break.");
        }
        return (value == null) ? "" : value;
    }

    /**
     * The credentials are Base64 of "user:password"; for example, user a with password b gives
     * "YTpi".
     */
    private static String basicAuth(String user, String password) {
        return "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(Encoding.toBytes(user + ":" + password)) + "\r\n";
    }

    /**
     * The HTTP proxy for the URL, or null for none.
     */
    private InetSocketAddress proxyAddress(URI uri) {
        // An explicit proxy server wins over auto-detection, and a port that is not positive
        // becomes 80.
        if (!this.proxy.server.isEmpty()) {
            return InetSocketAddress.createUnresolved(this.proxy.server, (this.proxy.port > 0) ? this.proxy.port : 80);
        }
        if (this.proxy.autoDetect) {
            // Only the first HTTP proxy from the system ProxySelector is used; a DIRECT or SOCKS
            // entry is passed over, which leaves no proxy.
            for (Proxy p : ProxySelector.getDefault().select(uri)) {
                if (p.type() == Proxy.Type.HTTP && p.address() instanceof InetSocketAddress) {
                    return (InetSocketAddress)p.address();
                }
            }
        }
        return null;
    }

    /**
     * A connected socket to host:port, bound to the local host and port when set, through the
     * firewall when one is set.
     */
    private Socket connect(String host, int port, int ms) throws IOException {
        // The firewall type is compared in upper case, and any type starting with SOCKS, such as
        // socks5, uses a SOCKS proxy on port 1080 of the firewall host.
        String type = this.firewall.type.toUpperCase();
        Proxy socks = Proxy.NO_PROXY;
        boolean tunnel = false;
        InetSocketAddress server = new InetSocketAddress(host, port);
        if (!this.firewall.host.isEmpty() && type.startsWith("SOCKS")) {
            socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(this.firewall.host, 1080));
        }
        else if (!this.firewall.host.isEmpty() && type.equals("TUNNEL")) {
            tunnel = true;
            server = new InetSocketAddress(this.firewall.host, 80);
        }
        else if (this.firewall.host.isEmpty() && this.firewall.autoDetect) {
            for (Proxy p : ProxySelector.getDefault().select(URI.create("socket://" + host + ":" + port))) {
                if (p.type() == Proxy.Type.SOCKS) {
                    socks = p;
                    break;
                }
            }
        }
        Socket socket = new Socket(socks);
        try {
            // The read timeout is set before connecting, so it also bounds the tunnel reply, the
            // TLS handshake and every response read.
            socket.setSoTimeout(ms);
            if (!this.localHost.isEmpty() || this.localPort > 0) {
                // With a local port but no local host, the socket binds the wildcard address on
                // that port.
                socket.bind(this.localHost.isEmpty() ? new InetSocketAddress(this.localPort) : new InetSocketAddress(this.localHost, this.localPort));
            }
            try {
                socket.connect(server, ms);
            }
            catch (IOException ex) {
                // The message names the address actually dialed, which may be the firewall, not
                // the target.
                throw new IOException("Cannot connect to " + server.getHostString() + ":" + server.getPort() + ": " + StringUtils.toMessage(ex), ex);
            }
            if (tunnel) {
                tunnel(socket, host + ":" + port, this.firewall.user, this.firewall.password);
            }
            return socket;
        }
        catch (IOException ex) {
            // A failure after the socket exists closes it here, because post's socket variable is
            // still null and its finally block cannot close it.
            socket.close();
            throw ex;
        }
    }

    /**
     * Asks the HTTP proxy or tunnel at the other end of socket to connect it to authority.
     */
    private static void tunnel(Socket socket, String authority, String user, String password) throws IOException {
        // For example, "CONNECT h:443 HTTP/1.1", then "Host: h:443", optional proxy credentials
        // and an empty line.
        String request = "CONNECT " + authority + " HTTP/1.1\r\nHost: " + authority + "\r\n"
            + (user.isEmpty() ? "" : basicAuth(user, password)) + "\r\n";
        socket.getOutputStream().write(ByteUtil.toBytes(request));
        socket.getOutputStream().flush();
        InputStream in = socket.getInputStream();
        // The reply's headers are read and dropped so that the stream sits at the first tunnelled
        // byte; any 2xx status counts as success.
        String statusLine = readLine(in);
        readHeaders(in);
        if (!statusLine.matches("HTTP/\\S+ 2\\d\\d.*")) {
            throw new IOException("The proxy refused the tunnel: " + statusLine);
        }
    }

    private Socket startTls(Socket socket, String host, int port) throws IOException, GeneralSecurityException {
        // The factory is built only when the cache does not match the current options.
        // CloneNotSupportedException from store is wrapped, so post reports it with code -1.
        if (!this.sslCache.matches(true, this.sslOptions)) {
            try {
                this.sslCache.store(this.sslOptions.createFactory(), true, this.sslOptions);
            }
            catch (CloneNotSupportedException ex) {
                throw new GeneralSecurityException(ex);
            }
        }
        SSLSocketFactory factory = this.sslCache.getFactory();
        // autoClose is true: closing the TLS socket closes the plain socket beneath it.
        SSLSocket tls = (SSLSocket)factory.createSocket(socket, host, port, true);
        SSLParameters params = tls.getSSLParameters();
        // The host name is checked with the certificate; a mismatch goes to the listener too.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        tls.setSSLParameters(params);
        // The handshake runs here, so certificate and host name failures surface before any
        // request bytes are written.
        tls.startHandshake();
        return tls;
    }

    /**
     * One line up to LF, without its CR LF, read one byte at a time as ISO-8859-1.
     */
    private static String readLine(InputStream in) throws IOException {
        // Reading one byte at a time with no buffer matters in tunnel: a buffering reader could
        // consume bytes that belong to the TLS handshake.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                // End of stream before any byte throws, so a connection closed in the middle of
                // the headers is an error, while a partial last line is returned as read.
                if (line.size() == 0) {
                    throw new IOException("The connection was closed before a response.");
                }
                break;
            }
            line.write(b);
        }
        byte[] bytes = line.toByteArray();
        // Only a trailing CR is dropped, so lines ending in a bare LF are accepted too.
        int length = (bytes.length > 0 && bytes[bytes.length - 1] == '\r') ? bytes.length - 1 : bytes.length;
        return ByteUtil.readString(bytes, 0, length);
    }

    /**
     * Header lines up to the empty line; names in lower case.
     */
    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                // Names are lower-cased, and a repeated header keeps its last value; lines without
                // a colon, or starting with one, are ignored.
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        // Chunked encoding is checked before Content-Length; when the header is absent, get
        // returns null and equalsIgnoreCase gives false.
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int size;
            // Each size line is hexadecimal with its extensions after ';' dropped, so "1a;x=y"
            // reads 26 bytes; a size of 0 ends the body.
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                body.write(in.readNBytes(size));
                // Consumes the CR LF that follows each chunk's data.
                readLine(in);
            }
            // Reads and discards any trailer headers, up to the closing empty line.
            readHeaders(in);
            return body.toByteArray();
        }
        String length = headers.get("content-length");
        if (length != null) {
            byte[] body = in.readNBytes(Integer.parseInt(length.trim()));
            // Fewer bytes than Content-Length means the server closed the connection early.
            if (body.length < Integer.parseInt(length.trim())) {
                throw new IOException("The connection was closed before the whole response.");
            }
            return body;
        }
        // With no length given, the body runs until the server closes the connection.
        return in.readAllBytes();
    }
}
