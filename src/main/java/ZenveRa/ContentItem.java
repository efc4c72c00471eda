package ZenveRa;

/**
 * An entry of ContentInfos, or the last part of a BinaryCodec.
 */
class ContentItem extends ContentBase {
}
