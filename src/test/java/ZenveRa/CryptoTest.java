/*
 * Checks the package's cryptographic helpers against the JDK providers or against fixed known
 * outputs. PBKDF2 derivation, an MD5 HMAC and AES in a block mode each run on the same input as
 * the matching JDK class, and the byte arrays are compared; SHA-384 and the keyed MD5 cases are
 * compared as hex text. The two DSA key holders are fed numbers taken from a freshly generated
 * 2048-bit JDK pair, and the keys they build are proved by signing on one side and verifying on
 * the other. Error paths are checked by the numeric code carried on the thrown exception.
 */
package ZenveRa;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.HexFormat;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class CryptoTest {
    /**
     * UTF-8 fixes the encoding, so results don't depend on the platform's default charset.
     */
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void pbkdf2MatchesTheJdk() throws Exception {
        // Each pair names one MAC twice, once as the generator's algorithm and once as the JDK
        // factory; the first spelling is all upper case, so the generator has to accept that form.
        String[][] runs = {{"HMACSHA1", "PBKDF2WithHmacSHA1"}, {"HmacSHA256", "PBKDF2WithHmacSHA256"}};
        for (String[] run : runs) {
            // 160 bits; then 600 bits, more than one block of either MAC
            for (Object[] in : new Object[][] {{"password", "salt", 2, 160}, {"passwordPASSWORD", "saltSALTsaltSALT", 40, 600}}) {
                Pbkdf2Generator g = new Pbkdf2Generator();
                g.setAlgorithm(run[0]);
                g.setPassword(bytes((String) in[0]));
                g.setSalt(bytes((String) in[1]));
                g.setIterations((Integer) in[2]);
                // The length is in bits, like PBEKeySpec: 600 bits is 75 bytes, four 20-byte SHA-1
                // outputs with 15 bytes used from the last, or three 32-byte SHA-256 outputs with
                // 11 used from the last.
                g.setKeyLength((Integer) in[3]);
                // The passwords are ASCII, so the chars handed to the JDK and the UTF-8 bytes
                // handed to the generator carry the same octets.
                PBEKeySpec spec = new PBEKeySpec(((String) in[0]).toCharArray(), bytes((String) in[1]), (Integer) in[2], (Integer) in[3]);
                byte[] expected = SecretKeyFactory.getInstance(run[1]).generateSecret(spec).getEncoded();
                // The message names the MAC and the length, so a failure shows which of the four
                // runs broke.
                assertArrayEquals(expected, g.derive(), run[0] + " " + in[3]);
            }
        }
    }

    @Test
    void md5MacAndSha384GiveKnownValues() throws Exception {
        // RFC 2104 test vectors
        byte[] key = new byte[16];
        java.util.Arrays.fill(key, (byte) 0x0b);
        // Sixteen bytes of 0x0b over "Hi There" is the first vector; "Jefe" over the question is
        // the second.
        Md5Mac mac = new Md5Mac(key);
        mac.update(bytes("Hi There"), 0, 8);
        assertEquals("9294727a3638bb1c13f48ef8158bfc9d", HexFormat.of().formatHex(MacUtil.doFinal(mac)));
        // Keyed after construction through MacUtil.init instead of through the constructor; both
        // routes must give the vector's result.
        Md5Mac later = new Md5Mac();
        MacUtil.init(later, bytes("Jefe"));
        byte[] text = bytes("what do ya want for nothing?");
        later.update(text, 0, text.length);
        assertEquals("750c783e6ab0b503eaa86e310a5db738", HexFormat.of().formatHex(MacUtil.doFinal(later)));
        // MacUtil.doFinal is public, so a caller outside the package can finish the MAC
        javax.crypto.Mac jdk = javax.crypto.Mac.getInstance("HmacMD5");
        jdk.init(new SecretKeySpec(key, "HmacMD5"));
        // mac was already finished once above, so matching the JDK's HMAC of text alone needs
        // doFinal to have left mac reset with its key kept.
        mac.update(text, 0, text.length);
        // getMethod finds only public methods, so the reflective call fails unless doFinal is
        // public.
        assertArrayEquals(jdk.doFinal(text), (byte[]) MacUtil.class.getMethod("doFinal", MessageAuthCode.class).invoke(null, mac));

        // A 48-byte SHA-384 digest prints as 96 hex digits, split across two literals.
        assertEquals("cb00753f45a35e8bb5a03d699ac65007272c32ab0eded163"
                + "1a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7",
                HexFormat.of().formatHex(new Sha384Hash(bytes("abc")).digest()));
    }

    @Test
    void blockCipherModeMatchesJdkAes() throws Exception {
        // A fixed seed gives the same data and keys on every run.
        Random random = new Random(12);
        // 48 bytes is exactly three 16-byte AES blocks, so ECB with NoPadding accepts it.
        byte[] data = new byte[48];
        random.nextBytes(data);
        // AES key sizes of 128, 192 and 256 bits.
        for (int keyLength : new int[] {16, 24, 32}) {
            byte[] key = new byte[keyLength];
            random.nextBytes(key);
            Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding");
            jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] expected = jdk.doFinal(data);

            byte[] encrypted = new BlockCipherMode(key, data, 0, 0).process();
            assertArrayEquals(expected, encrypted, "key " + keyLength);
            BlockCipherMode decrypt = new BlockCipherMode(key, encrypted, 0, 0);
            // With mode set to 3, process runs the cipher the other way, as the round trip to data
            // checks.
            decrypt.mode = 3;
            assertArrayEquals(data, decrypt.process(), "key " + keyLength);
        }
        // 20 bytes is one full block plus 4 left over, which process rejects with code 204 instead
        // of padding.
        CryptoException partial = assertThrows(CryptoException.class,
                () -> new BlockCipherMode(new byte[16], new byte[20], 0, 0).process());
        assertEquals(204, partial.getCode());
    }

    /**
     * Generated anew on each call; its p, q, g, x and y feed the holders under test.
     */
    private static KeyPair dsaPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Each number's two's-complement bytes follow a 4-byte big-endian length whose two high bytes
     * are written as zero, which fits encodings under 65536 bytes. A 2048-bit prime has its top
     * bit set, so toByteArray adds a sign byte: 257 bytes, prefix 00 00 01 01.
     */
    private static byte[] blob(BigInteger... values) {
        OutputBuffer out = new OutputBuffer();
        for (BigInteger v : values) {
            byte[] b = v.toByteArray();
            out.write(new byte[] {0, 0, (byte) (b.length >> 8), (byte) b.length});
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    void dhParamsHolderReadsPqgyAndItsKeyVerifies() throws Exception {
        KeyPair pair = dsaPair();
        DSAPublicKey pub = (DSAPublicKey) pair.getPublic();
        DSAParams p = pub.getParams();
        // The blob holds p, q, g and y in that order, and the asserts below expect them back in
        // the same four fields.
        DhParamsHolder holder = new DhParamsHolder(new KeyReader(blob(p.getP(), p.getQ(), p.getG(), pub.getY())), "k");
        assertEquals(p.getP(), holder.prime);
        assertEquals(p.getQ(), holder.subprime);
        assertEquals(p.getG(), holder.generator);
        assertEquals(pub.getY(), holder.publicValue);

        // Only public numbers were read, so buildKeys yields a public key and no private key.
        holder.buildKeys(null);
        Signature signer = Signature.getInstance("SHA256withDSA");
        signer.initSign(pair.getPrivate());
        signer.update(bytes("data"));
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withDSA");
        // A JDK signature over "data" verifies with the rebuilt key, so it equals the generated
        // public key.
        verifier.initVerify(holder.getPublicKey());
        verifier.update(bytes("data"));
        assertTrue(verifier.verify(signature));
        assertNull(holder.getPrivateKey());

        // With y left off, the holder's constructor throws a KeyDataException with code 280.
        byte[] cut = blob(p.getP(), p.getQ(), p.getG());
        KeyDataException ex = assertThrows(KeyDataException.class, () -> new DhParamsHolder(new KeyReader(cut), "k"));
        assertEquals(280, ex.getCode());
    }

    @Test
    void dsaKeyParamsBuildsAPairThatSignsAndVerifies() throws Exception {
        KeyPair pair = dsaPair();
        DSAPrivateKey priv = (DSAPrivateKey) pair.getPrivate();
        DSAParams p = priv.getParams();
        // An empty anonymous subclass instantiates DsaKeyParams; only x, p, q and g are set, and y
        // is left for buildKeys.
        DsaKeyParams keys = new DsaKeyParams() { };
        keys.privateValue = priv.getX();
        keys.prime = p.getP();
        keys.subprime = p.getQ();
        keys.generator = p.getG();
        keys.buildKeys("");
        // The public value is derived from the private one.
        assertEquals(((DSAPublicKey) pair.getPublic()).getY(), keys.publicValue);
        // 2048 is the bit length of the generated prime p; q is much shorter.
        assertEquals(2048, keys.getBitLength());

        Signature signer = Signature.getInstance("SHA256withDSA");
        signer.initSign(keys.getPrivateKey());
        signer.update(bytes("data"));
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withDSA");
        verifier.initVerify(keys.getPublicKey());
        verifier.update(bytes("data"));
        assertTrue(verifier.verify(signature));

        // Only p is set, and the missing q, g and x give the same code 280 as the cut blob.
        DsaKeyParams missing = new DsaKeyParams() { };
        missing.prime = p.getP();
        assertEquals(280, assertThrows(KeyDataException.class, () -> missing.buildKeys(null)).getCode());
    }
}
