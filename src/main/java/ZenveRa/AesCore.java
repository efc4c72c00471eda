package ZenveRa;

/**
 * AES (FIPS 197): the key schedule and the transforms of one 16-byte block, in place. Round keys
 * are 32-bit words, four per round, big-endian as the key bytes.
 */
final class AesCore {
    private static final int[] SBOX = new int[256];
    private static final int[] INV_SBOX = new int[256];
    private static final int[] MIX = {2, 3, 1, 1};
    private static final int[] INV_MIX = {14, 11, 13, 9};

    static {
        // p runs over the multiplicative group (times 3), q over its inverses (divided by 3).
        int p = 1, q = 1;
        do {
            p = (p ^ (p << 1) ^ ((p & 0x80) != 0 ? 0x1b : 0)) & 0xff;
            q = (q ^ (q << 1)) & 0xff;
            q = (q ^ (q << 2)) & 0xff;
            q = (q ^ (q << 4)) & 0xff;
            if ((q & 0x80) != 0) q ^= 0x09;
            int x = q ^ rotl8(q, 1) ^ rotl8(q, 2) ^ rotl8(q, 3) ^ rotl8(q, 4) ^ 0x63;
            SBOX[p] = x;
            INV_SBOX[x] = p;
        } while (p != 1);
        SBOX[0] = 0x63;
        INV_SBOX[0x63] = 0;
    }

    private AesCore() {
    }

    private static int rotl8(int x, int n) {
        return ((x << n) | (x >>> (8 - n))) & 0xff;
    }

    private static int mul(int a, int b) {
        int r = 0;
        for (; b > 0; b >>= 1, a = (a << 1) ^ ((a & 0x80) != 0 ? 0x11b : 0)) {
            if ((b & 1) != 0) r ^= a;
        }
        return r;
    }

    private static int subWord(int w) {
        return SBOX[w >>> 24] << 24 | SBOX[(w >>> 16) & 0xff] << 16 | SBOX[(w >>> 8) & 0xff] << 8 | SBOX[w & 0xff];
    }

    /**
     * Expands a 16, 24 or 32-byte key into the encryption schedule and the decryption schedule
     * (the same round keys, last round first).
     *
     * @return the number of rounds: 10, 12 or 14.
     */
    static int expandKey(byte[] key, int[] decryptKeys, int[] encryptKeys) {
        int nk = key.length / 4;
        if (key.length % 4 != 0 || nk < 4 || nk > 8 || nk == 5 || nk == 7)
            throw new IllegalArgumentException("AES keys are 16, 24 or 32 bytes.");
        int rounds = nk + 6;
        int words = 4 * (rounds + 1);
        for (int i = 0; i < nk; i++) encryptKeys[i] = ByteUtil.readInt(key, 4 * i, 4);
        int rcon = 1;
        for (int i = nk; i < words; i++) {
            int t = encryptKeys[i - 1];
            if (i % nk == 0) {
                t = subWord(t << 8 | t >>> 24) ^ rcon << 24;
                rcon = mul(rcon, 2);
            }
            else if (nk > 6 && i % nk == 4) {
                t = subWord(t);
            }
            encryptKeys[i] = encryptKeys[i - nk] ^ t;
        }
        for (int r = 0; r <= rounds; r++)
            System.arraycopy(encryptKeys, 4 * (rounds - r), decryptKeys, 4 * r, 4);
        return rounds;
    }

    static void encryptBlock(byte[] block, int[] keys, int rounds) {
        addRoundKey(block, keys, 0);
        for (int r = 1; r <= rounds; r++) {
            substitute(block, SBOX);
            shiftRows(block, 1);
            if (r < rounds) mixColumns(block, MIX);
            addRoundKey(block, keys, r);
        }
    }

    /** The inverse cipher with a decryption schedule from expandKey. */
    static void decryptBlock(byte[] block, int[] keys, int rounds) {
        addRoundKey(block, keys, 0);
        for (int r = 1; r <= rounds; r++) {
            shiftRows(block, 3);
            substitute(block, INV_SBOX);
            addRoundKey(block, keys, r);
            if (r < rounds) mixColumns(block, INV_MIX);
        }
    }

    private static void addRoundKey(byte[] block, int[] keys, int round) {
        for (int i = 0; i < 16; i++) block[i] ^= keys[4 * round + i / 4] >>> (24 - 8 * (i % 4));
    }

    private static void substitute(byte[] block, int[] box) {
        for (int i = 0; i < 16; i++) block[i] = (byte) box[block[i] & 0xff];
    }

    /** Row r moves left by r * step columns (step 1 encrypts, 3 undoes it). */
    private static void shiftRows(byte[] block, int step) {
        byte[] old = block.clone();
        for (int r = 1; r < 4; r++)
            for (int c = 0; c < 4; c++) block[r + 4 * c] = old[r + 4 * ((c + r * step) % 4)];
    }

    private static void mixColumns(byte[] block, int[] m) {
        for (int c = 0; c < 4; c++) {
            int[] a = new int[4];
            for (int i = 0; i < 4; i++) a[i] = block[4 * c + i] & 0xff;
            for (int i = 0; i < 4; i++) {
                int b = 0;
                for (int j = 0; j < 4; j++) b ^= mul(a[j], m[(j - i + 4) % 4]);
                block[4 * c + i] = (byte) b;
            }
        }
    }
}
