package ZenveRa;

/**
 * The second part of a RequestAdapter.
 */
class FilterRecord extends ContentBase {
}
