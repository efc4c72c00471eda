package ZenveRa;

/**
 * A BIT STRING part of a CompositeCodec.
 */
class BitStringCodec extends Codec {
    BitStringCodec() {
        tag = 0x03;
    }
}
