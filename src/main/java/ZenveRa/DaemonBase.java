package ZenveRa;

/**
 * The remoting daemon. A subclass checks the licence, then calls start.
 */
public abstract class DaemonBase {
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
     * Serves clients; args gives the port.
     */
    protected void serve(String args) throws Exception {
        throw new SqlException("DaemonBase", "The remoting daemon is not part of this build yet.");
    }
}
