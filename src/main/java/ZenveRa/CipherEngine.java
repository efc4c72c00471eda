package ZenveRa;

/**
 * Runs a block transform over data: each input block is copied to block, processBlock changes it
 * in place, and the first outBlockSize bytes of it go to the output.
 */
abstract class CipherEngine {
    /** The operation; subclasses give its values their meaning. */
    protected int mode;
    protected boolean keyed;
    protected boolean ready;
    protected byte[] block;
    /** Where the input comes from and the output goes, kept for subclasses. */
    protected final int inSource;
    protected final int outSource;

    private final byte[] data;
    private final int inBlockSize;
    private final int outBlockSize;

    protected CipherEngine(byte[] data, int inBlockSize, int outBlockSize, int inSource, int outSource) {
        this.data = data;
        this.inBlockSize = inBlockSize;
        this.outBlockSize = outBlockSize;
        this.inSource = inSource;
        this.outSource = outSource;
        this.block = new byte[inBlockSize];
    }

    protected abstract void processBlock() throws Exception;

    /** Transforms the whole data, which must be a whole number of blocks. */
    public byte[] process() throws CryptoException {
        if (!keyed || !ready) throw new CryptoException(203, "The cipher is not keyed.");
        if (data.length % inBlockSize != 0)
            throw new CryptoException(204, "The data is not a whole number of blocks.");
        int blocks = data.length / inBlockSize;
        byte[] out = new byte[blocks * outBlockSize];
        for (int i = 0; i < blocks; i++) {
            ArrayUtil.copy(data, i * inBlockSize, block, 0, inBlockSize);
            try {
                processBlock();
            }
            catch (Exception ex) {
                throw new CryptoException(205, "Cipher error: " + StringUtils.toMessage(ex));
            }
            ArrayUtil.copy(block, 0, out, i * outBlockSize, outBlockSize);
        }
        return out;
    }
}
