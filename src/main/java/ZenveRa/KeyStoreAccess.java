/*
 * Declares key store access by alias: certificate chains, key entries, private and public keys and
 * alias lookup. It also reports the size and root certificate and adds certificates or indexed
 * entries.
 */
package ZenveRa;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

interface KeyStoreAccess {

	Certificate[] getCertificateChain(String alias);

	KeyStore.Entry getKeyEntry(String alias, byte[] password);

	X509Certificate getRootCertificate();

	int size();

	boolean containsAlias(String alias);

	String getAlias(String alias);

	PrivateKey getPrivateKey(String alias, String password);

	String encryptWithAlias(String alias, byte[] data);

	PublicKey getPublicKey(String alias, byte[] data);

	void setEntry(int i, byte[] certArr, String str);

	void addCertificate(X509Certificate x509Certificate);

}
