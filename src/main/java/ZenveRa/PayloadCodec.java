package ZenveRa;

/**
 * The second part of a BinaryCodec.
 */
class PayloadCodec extends ContentBase {
}
