/*
 * Builds key parameters from four blobs read in order as unsigned big integers: prime, subprime,
 * generator, public value. The key name is set only after all four succeed.
 */
package ZenveRa;

import java.math.BigInteger;

class DhParamsHolder extends DsaKeyParams
{
    public DhParamsHolder(final KeyReader reader, final String keyName) throws KeyDataException {
        try {
            super.prime = new BigInteger(1, reader.readBlob());
            super.subprime = new BigInteger(1, reader.readBlob());
            super.generator = new BigInteger(1, reader.readBlob());
            super.publicValue = new BigInteger(1, reader.readBlob());
        }
        catch (Exception ex) {
            // Any failure while reading or converting a blob becomes code 280 with this message;
            // the original exception is not chained.
            throw new KeyDataException(280, "Error decoding key: password was incorrect.");
        }
        this.setKeyName(keyName);
    }
}
