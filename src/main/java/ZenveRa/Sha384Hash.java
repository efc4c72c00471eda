/*
 * A DigestHash using the SHA384 algorithm; the no-argument constructor passes null data.
 */
package ZenveRa;

public class Sha384Hash extends DigestHash {
    public Sha384Hash() throws HashException {
        this(null);
    }

    public Sha384Hash(byte[] data) throws HashException {
        super("SHA384", data);
    }
}
