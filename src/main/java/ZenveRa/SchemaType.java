package ZenveRa;

/** The kinds of schema object a provider lists. */
public enum SchemaType {
    ST_TABLE,
    ST_VIEW
}
