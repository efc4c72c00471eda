package ZenveRa;

/**
 * The value of an OptionEntry; it declares nothing.
 */
class OptionValue {
}
