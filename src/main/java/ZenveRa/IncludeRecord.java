package ZenveRa;

/**
 * The third part of a RequestAdapter.
 */
class IncludeRecord extends ContentBase {
}
