package ZenveRa;

/**
 * The first part of a BinaryCodec.
 */
class HeaderCodec extends ContentBase {
}
