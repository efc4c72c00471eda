package ZenveRa;

/**
 * MD5 based MAC generator
 * @see MessageMac
 */
public class Md5Mac extends MessageMac {

   /**
    * Constructs a MD5 MAC generator.
    */
   public Md5Mac() throws CryptoException {
        // No key is passed; how a null key is handled is left to MessageMac.
        this(null);
   }

   /**
    * Constructs a MD5 MAC generator using a given key.
    *
    * @param key the secret key for the generated macs.
    */
   public Md5Mac(byte[] key) throws CryptoException {
       super("MD5", key);
   }
}
