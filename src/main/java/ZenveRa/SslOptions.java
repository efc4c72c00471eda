/*
 * Builds an SSLSocketFactory whose server-certificate check asks the platform's default trust
 * manager first. Only when that check throws does it pass the leaf certificate to the
 * TransferListener, which can overrule the refusal. createFactory wraps the platform manager in an
 * anonymous X509ExtendedTrustManager. Its three server checks share askListener, while the client
 * checks and the issuer list pass straight through. The listener is fixed at construction, so
 * every factory made by one SslOptions reports to the same listener.
 */
package ZenveRa;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The TLS settings of one BaseArgs: a server certificate is accepted when the platform trusts it
 * for the host, or else when the listener's onServerCertificate sets accept[0].
 */
class SslOptions {
    private final TransferListener listener;

    SslOptions(TransferListener listener) {
        this.listener = listener;
    }

    SSLSocketFactory createFactory() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trust store.
        tmf.init((KeyStore)null);
        X509ExtendedTrustManager platform = null;
        // If several X509ExtendedTrustManagers are returned, the loop keeps the last one.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509ExtendedTrustManager) {
                platform = (X509ExtendedTrustManager)tm;
            }
        }
        // Copied into a final local so the anonymous trust manager below can capture it.
        final X509ExtendedTrustManager trusted = platform;
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are passed, so the client presents no certificate; the null SecureRandom
        // lets the provider choose its own.
        context.init(null, new TrustManager[] { new X509ExtendedTrustManager() {
            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                try {
                    trusted.checkServerTrusted(chain, authType, socket);
                }
                catch (CertificateException ex) {
                    askListener(chain, ex);
                }
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                try {
                    trusted.checkServerTrusted(chain, authType, engine);
                }
                catch (CertificateException ex) {
                    askListener(chain, ex);
                }
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    trusted.checkServerTrusted(chain, authType);
                }
                catch (CertificateException ex) {
                    askListener(chain, ex);
                }
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                trusted.checkClientTrusted(chain, authType, socket);
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                trusted.checkClientTrusted(chain, authType, engine);
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                trusted.checkClientTrusted(chain, authType);
            }

            public X509Certificate[] getAcceptedIssuers() {
                return trusted.getAcceptedIssuers();
            }
        } }, null);
        return context.getSocketFactory();
    }

    private void askListener(X509Certificate[] chain, CertificateException ex) throws CertificateException {
        // A one-element array lets the listener hand back its decision; it starts false, so a
        // listener that does nothing leaves the certificate rejected.
        boolean[] accept = { false };
        // With no listener or an empty chain the listener is skipped and the original exception is
        // thrown below.
        if (this.listener != null && chain != null && chain.length > 0) {
            X509Certificate cert = chain[0];
            this.listener.onServerCertificate(cert.getEncoded(), cert.getSubjectX500Principal().getName(),
                cert.getIssuerX500Principal().getName(), StringUtils.toMessage(ex), accept);
        }
        // Rethrowing the platform's own exception keeps its reason for whoever runs the handshake.
        if (!accept[0]) {
            throw ex;
        }
    }
}
