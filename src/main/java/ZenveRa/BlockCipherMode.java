package ZenveRa;

/**
 * Works on 16-byte blocks. Modes 3 and 4 decrypt with the second key schedule; every other mode
 * encrypts.
 */
class BlockCipherMode extends CipherEngine {
    private int[] roundKeys = new int[64]; // expanded key schedule used by this mode
    private int[] decryptKeys = new int[64]; // the second schedule, for modes 3 and 4
    private int rounds = 10; // number of rounds returned by the key expansion

    BlockCipherMode(byte[] inKey, byte[] inData, int inSource, int outSource) {
        super(inData, 16, 16, inSource, outSource);

        // initialise cipher: both schedules, as mode is set after construction
        // convert inKey to ints & perform key expansion
        rounds = AesCore.expandKey(inKey, decryptKeys, roundKeys);

        // set flags to indicate readiness
        keyed = true; 
		ready = true;
    }

    @Override
    protected void processBlock() throws Exception {
        if (mode != 4 && mode != 3) {
            AesCore.encryptBlock(block, roundKeys, rounds);	
        }
        else {
            AesCore.decryptBlock(block, decryptKeys, rounds); 
        }
    }
}
