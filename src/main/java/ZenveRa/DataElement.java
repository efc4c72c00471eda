package ZenveRa;

/**
 * The base of the data elements (BinaryDataHolder).
 */
abstract class DataElement {
}
