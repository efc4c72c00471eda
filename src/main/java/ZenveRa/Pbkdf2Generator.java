package ZenveRa;

/**
 * <p>
 * Derives a key with the PKCS #5 Password-based Key Derivation Function 2
 * (PBKDF2), using a message authentication code as the pseudorandom function.
 * </p>
 */

public class Pbkdf2Generator {
	/**
	 * A zero-length byte array.
	 */

	private static byte[] EMPTY_BYTES = new byte[0];

	/**
	 * The type of algorithm, for example HMACSHA1.
	 */
	private String algorithm = "HMACSHA1";

	/**
	 * The salt.
	 */
	private byte[] salt = EMPTY_BYTES;

	/**
	 * The derived key.
	 */
	private byte[] derivedKey;

	/**
	 * The password or pass-phrase.
	 */
	private byte[] password = EMPTY_BYTES;

	/**
	 * The number of iterations.
	 */
	private int iterations;

	/**
	 * The key length in bits.
	 */
	private int keyLength;

	/**
	 * Get the HMAC algorithm, for example HMACSHA1.
	 * 
	 * @return the HMAC algorithm, for example HMACSHA1.
	 */

	public String getAlgorithm() {
		return this.algorithm;
	}

	/**
	 * Set the HMAC algorithm, for example HMACSHA1.
	 * 
	 * @param algorithm
	 *            the HMAC algorithm, for example HMACSHA1.
	 */

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Get the salt. Defaults to an empty byte array (not null).
	 * 
	 * @return the salt.
	 */

	public byte[] getSalt() {
		return this.salt;
	}

	/**
	 * Set the salt.
	 * 
	 * @param salt
	 *            bytes to use.
	 */

	public void setSalt(byte[] salt) {
		this.salt = salt;
	}

	/**
	 * Return the password or pass-phrase. Defaults to an empty byte array (not
	 * null).
	 * 
	 * @return the password or pass-phrase.
	 */

	public byte[] getPassword() {
		return this.password;
	}

	/**
	 * Set the password or pass-phrase.
	 * 
	 * @param password
	 *            the password or pass-phrase.
	 */

	public void setPassword(byte[] password) {
		this.password = password;
	}

	/**
	 * Get the number of PRF iterations to use.
	 * 
	 * @return the number of PRF iterations to use.
	 */

	public int getIterations() {
		return this.iterations;
	}

	/**
	 * Set the number of PRF iterations to use.
	 * 
	 * @param iterations
	 *            the number of iterations to use.
	 */

	public void setIterations(int iterations) {
		this.iterations = iterations;
	}

	/**
	 * Get the key length in bits to generate, such as 256 for AES-256.
	 * 
	 * @return the key length to generate, such as 256 for AES-256.
	 */

	public int getKeyLength() {
		return this.keyLength;
	}

	/**
	 * Set the key length in bits to generate, such as 256 for AES-256.
	 * 
	 * @param keyLength
	 *            the key length to generate, such as 256 for AES-256.
	 */

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	/**
	 * Derive a key from the current algorithm, salt, password, iterations and
	 * key length.
	 * 
	 * @throws CryptoException
	 *             if there is an encryption error.
	 */

	public byte[] derive() throws CryptoException {

		// Reads the current settings on each call, so changing a setter between calls changes the
		// result.
		MessageAuthCode prf = MacUtil.create(getAlgorithm());
		byte[] salt = getSalt();
		byte[] password = getPassword();
		int c = getIterations();
		int dkLen = getKeyLength();
		return deriveKey(prf, salt, password, c, dkLen);
	}

	/**
	 * Applies a pseudorandom function in an iterative fashion to derive a key
	 * of the requested length.
	 * 
	 * @param prf
	 *            The pseudorandom function, usually a cryptographic hmac.
	 * @param salt
	 *            The first input byte array; null is treated as empty.
	 * @param password
	 *            The second input byte array; null is treated as empty.
	 * @param c
	 *            The iteration count
	 * @param dkLen
	 *            The desired length of the derived key in bits
	 * @return The derived key.
	 * @throws KeyDerivationException
	 *             if the derived key is too long.
	 */

	public byte[] deriveKey(MessageAuthCode prf, byte[] salt, byte[] password, int c,
			int dkLen) throws CryptoException {
		// The key length is in bits and any remainder below 8 is dropped: 260 bits give 32 bytes.
		// A length of zero yields an empty key.
		int dkLenBytes = dkLen / 8;
		// MAC length converted to bytes, e.g. 160 bits for HMACSHA1 gives 20.
		int hashLenBytes = MacUtil.getMacLength(prf) / 8;
		// The field is replaced on every call and holds the last derived key.
		derivedKey = new byte[dkLenBytes];

		// PBKDF2 allows at most 2^32 - 1 blocks of MAC length; computed in double so the product
		// cannot overflow int.
		if (dkLenBytes > (Math.pow(2, 32) - 1) * hashLenBytes) {
			throw new KeyDerivationException(200, "derived key too long");
		}

		if (salt == null) {
			salt = EMPTY_BYTES;
		}

		if (password == null) {
			password = EMPTY_BYTES;
		}

		// Whole blocks are computed and the surplus is cut off: 32 bytes with a 20-byte MAC need 2
		// blocks, 40 bytes, of which the first 32 are kept.
		int l = blockCount(dkLenBytes, hashLenBytes);
		byte[] t = new byte[l * hashLenBytes];
		int offset = 0;

		// Block i is written at i * MAC length in t.
		for (int i = 0; i < l; i++) {
			computeBlock(prf, salt, password, c, i, t, offset);
			offset += hashLenBytes;
		}

		ArrayUtil.copy(t, 0, derivedKey, 0, dkLenBytes);

		return derivedKey;
	}

	/**
	 * Computes a block.
	 * 
	 * An output array position is specified by offset, but note that the block
	 * index is one-based.
	 * 
	 * @param prf
	 *            the message authentication code to use.
	 * @param salt
	 *            the bytes the block index is appended to.
	 * @param password
	 *            the MAC key of each round.
	 * @param c
	 *            the number of iterations for this block.
	 * @param i
	 *            the zero-based block number to compute.
	 * @param bi
	 *            the byte array to put the key in.
	 * @param bioffset
	 *            the position to put the resulting bytes into the output
	 *            array.
	 * @throws CryptoException
	 *             if there is an error computing the MAC.
	 */

	private static void computeBlock(MessageAuthCode prf, byte[] salt, byte[] password,
			int c, int i, byte[] bi, int bioffset) throws CryptoException {
		// PBKDF2 numbers blocks from 1, so block 0 of the caller is index 1.
		i++; // one-based

		// The first round's input is the salt bytes followed by a four-byte big-endian block index.
		byte[] int_i = new byte[salt.length + 4];
		ArrayUtil.copy(salt, 0, int_i, 0, salt.length);
		int_i[salt.length + 0] = (byte) (i >>> 24);
		int_i[salt.length + 1] = (byte) (i >>> 16);
		int_i[salt.length + 2] = (byte) (i >>> 8);
		int_i[salt.length + 3] = (byte) (i & 0x000000ff);

		byte[] u = new byte[MacUtil.getMacLength(prf) / 8];

		// Each round initializes the MAC with the password and runs it over the previous output.
		// Outputs are XORed into u, which starts as zeros, so with c of zero or less the block
		// stays all zeros.
		for (int j = 0; j < c; j++) {
			prf.reset();
			MacUtil.init(prf, password);
			prf.update(int_i, 0, int_i.length);
			int_i = MacUtil.doFinal(prf);
			xorInto(u, int_i);
		}

		ArrayUtil.copy(u, 0, bi, bioffset, u.length);
	}

	/**
	 * Logical xor and assign.
	 * 
	 * @param a the byte array to be modified.
	 * @param b the operand. Must be at least as long.
	 */

	private static void xorInto(byte[] a, byte[] b) {
		// Runs over the length of a only; b must be at least that long.
		for (int i = 0; i < a.length; i++)
			a[i] = (byte) (a[i] ^ b[i]);
	}

	/**
	 * Calculate the number of blocks, n, to run through the generator to get
	 * the total number of bytes in the derived key.
	 * 
	 * @param dkLen
	 *            the number of bytes wanted in the derived key.
	 * @param hashLen
	 *            the hash length
	 * @return the calculated n value.
	 */

	private int blockCount(int dkLen, int hashLen) {
		// Rounds up: 32 and 20 give 2; 40 and 20 give 2.
		return (dkLen / hashLen) + (((dkLen % hashLen) > 0) ? 1 : 0);
	}

}
