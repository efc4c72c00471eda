package ZenveRa;

/** The direction of an ORDER BY key. */
public enum SortOrder {
  Asc,
  Desc
}
