package ZenveRa;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;

/**
 * The remoting daemon. A subclass checks the licence, then calls start.
 */
public abstract class DaemonBase {
    /** The port the daemon listens on when its settings give none. */
    public static final int DEFAULT_PORT = 1433;

    protected boolean licensed;

    public void start(String args) throws Exception {
        serve(args);
    }

    /**
     * Refuses unless a licence is installed on this machine.
     */
    protected void verifyLicense(String licenseType, String product) throws Exception {
        if (!LicenseTypes.LICENSED.equals(licenseType)) {
            throw new SqlException("License", Messages.format(
                "No licence for {0} is installed on this machine (node id {1}). Install one with the -license option.",
                product, LicenseManager.LIC_GETNODEID()));
        }
        licensed = true;
    }

    /**
     * Serves SQL over TDS on 127.0.0.1, each client on its own thread. args is a settings list
     * (Name=Value;...): Port gives the port (DEFAULT_PORT without it); the other settings are the
     * driver's, for the Provider of each client. Returns once the port is open.
     */
    protected void serve(String args) throws Exception {
        Map<String, String> settings = new Hashtable<String, String>(ParameterUtils.parse(args));
        int port = DEFAULT_PORT;
        for (String name : settings.keySet().toArray(new String[0])) {
            if (name.equalsIgnoreCase("Port")) {
                port = Integer.parseInt(settings.remove(name).trim());
            }
        }
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try (ServerSocket s = listener) {
                while (true) {
                    Socket client = s.accept();
                    Thread t = new Thread(new TdsConnection(client, settings), "TDS client " + client.getPort());
                    t.setDaemon(true);
                    t.start();
                }
            } catch (java.io.IOException e) {
                // the listener was closed
            }
        }, "TDS listener " + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }
}
