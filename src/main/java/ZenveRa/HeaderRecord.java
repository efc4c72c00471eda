package ZenveRa;

/**
 * The first part of a RequestAdapter.
 */
class HeaderRecord extends ContentBase {
}
