package ZenveRa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * <p>Contains Digital Signature Algorithm (DSA) key parameters.</p>
 *
 */
abstract class DsaKeyParams extends KeyHolder {


  protected BigInteger privateValue = null;
  protected BigInteger prime = null;
  protected BigInteger subprime = null;
  protected BigInteger generator = null;

  // Derived from the private value when not given.
  protected BigInteger publicValue = null;


	/**
	 * Create an uninitialized DSA key.
	 */

	protected DsaKeyParams() {
		keyStrength = 2;
  }

  
  /**
   * Build the public and private keys from the DSA key data.
   * @param provider Name of the provider to use.
   * @throws KeyDataException if there is a problem with the key data.
   */

	protected void buildKeys(String provider) throws KeyDataException {
		// All three domain parameters are required whichever key is built, since both key specs
		// take them.
		if (prime == null || subprime == null || generator == null) {
			throw new KeyDataException(280,
						"DSA key data is missing one or more parameters.");
    }

    // At least one value must be present; a public-only key builds just the public key.
    if (publicValue == null && privateValue == null) {
			throw new KeyDataException(280,
						"DSA key data contained no public or private values.");
    }
    
    // derived if needed.
    if (publicValue == null) {
      // The public value is generator^private mod prime, e.g. generator 2, private 3, prime 11
      // gives 8.
      publicValue = generator.modPow(privateValue, prime);
    }

    try {
      KeyFactory fact = getKeyFactory("DSA", provider);
      if (publicValue != null) {
        DSAPublicKeySpec spec = 
            new DSAPublicKeySpec(publicValue, prime, subprime, generator);
        publicKey = fact.generatePublic(spec);
      }
      if (privateValue != null) {
        DSAPrivateKeySpec spec = 
            new DSAPrivateKeySpec(privateValue, prime, subprime, generator);
        privateKey = fact.generatePrivate(spec);
      }
    }
    catch (Exception ex) {
			// Every failure from the key factory is reported as this one error, and the cause is
			// dropped.
			throw new KeyDataException(280,
						"Could not validate DSA key data.");
    }

  }


  @Override
  public int getBitLength() {
    // Zero until the prime is set.
    return (prime != null ? prime.bitLength() : 0);
  }

  /** The name the key is known by (for example an alias). */
  protected String keyName = null;

  public void setKeyName(String keyName) {
    this.keyName = keyName;
  }

}
