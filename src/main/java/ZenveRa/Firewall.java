package ZenveRa;

/**
 * The firewall a BaseArgs connects through: a SOCKS server (type SOCKS4 or SOCKS5, port 1080) or
 * an HTTP CONNECT tunnel (type TUNNEL, port 80); type NONE or an empty host connects directly.
 * With autoDetect and no host, the platform's SOCKS proxy setting is used.
 */
class Firewall {
    boolean autoDetect;
    String host = "";
    String type = "";
    String password = "";
    String user = "";

    public void setAutoDetect(boolean autoDetect) {
        this.autoDetect = autoDetect;
    }

    public void setHost(String host) {
        this.host = (host == null) ? "" : host;
    }

    public void setType(String type) {
        this.type = (type == null) ? "" : type;
    }

    public void setPassword(String password) {
        this.password = (password == null) ? "" : password;
    }

    public void setUser(String user) {
        this.user = (user == null) ? "" : user;
    }
}
