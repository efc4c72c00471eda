package ZenveRa;

/**
 * An HMAC over the named digest (for example MD5). A null key leaves it to be keyed with
 * MacUtil.init; MacUtil.doFinal gives the MAC.
 */
public class MessageMac extends MessageAuthCode {
    public MessageMac(String digest, byte[] key) throws CryptoException {
        super("Hmac" + digest);
        if (key != null) MacUtil.init(this, key);
    }
}
