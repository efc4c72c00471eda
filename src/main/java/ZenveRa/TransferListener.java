package ZenveRa;

/**
 * Callbacks of a BaseArgs transfer: status text, and the question whether to accept a server
 * certificate that the platform does not trust (set accept[0] to true to accept it).
 */
interface TransferListener {
    void onStatus(String status);

    void onServerCertificate(byte[] certificate, String subject, String issuer, String status, boolean[] accept);
}
