package ZenveRa;

/**
 * The HTTP proxy a request goes through (port 80 unless set). With autoDetect and no server, the
 * platform's proxy setting for the URL is used. Only BASIC (or NONE) authentication is offered.
 */
public class ProxyOptions {
    String authScheme = "";
    boolean autoDetect;
    String password = "";
    int port;
    String server = "";
    String user = "";

    public void setAuthScheme(String authScheme) {
        this.authScheme = (authScheme == null) ? "" : authScheme;
    }

    public void setAutoDetect(boolean autoDetect) {
        this.autoDetect = autoDetect;
    }

    public void setPassword(String password) {
        this.password = (password == null) ? "" : password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setServer(String server) {
        this.server = (server == null) ? "" : server;
    }

    public void setUser(String user) {
        this.user = (user == null) ? "" : user;
    }
}
