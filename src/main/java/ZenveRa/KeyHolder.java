package ZenveRa;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

abstract class KeyHolder
{
	/** Private key stored internally for use by member methods */
	protected PrivateKey privateKey = null;

	/** Public key stored internally for use by member methods */
	protected PublicKey publicKey = null;

	protected int keyStrength = 0;

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	public int getKeyStrength()
	{
		return keyStrength;
	}

	public abstract int getBitLength();

	/**
	 * A null or empty provider name falls back to the default provider lookup for the algorithm.
	 */
	protected static KeyFactory getKeyFactory(String algorithm, String provider) throws Exception
	{
		if (provider == null || provider.length() <= 0)
			return KeyFactory.getInstance(algorithm);
		else
			return KeyFactory.getInstance(algorithm, provider);
	}
}
