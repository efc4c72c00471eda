package ZenveRa;

/**
 * An INTEGER part (a length) of a CompositeCodec.
 */
class LengthCodec extends Codec {
    LengthCodec() {
        tag = 0x02;
    }
}
