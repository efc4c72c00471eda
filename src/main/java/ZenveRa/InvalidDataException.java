package ZenveRa;

/**
 * Data that an element cannot take.
 */
class InvalidDataException extends Exception {
}
