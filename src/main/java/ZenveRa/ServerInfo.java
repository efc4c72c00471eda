package ZenveRa;

/**
 * What a field needs to know of the server it is sent to: its naming and exclusion rules, its
 * features and its qbXML version. An empty version means no limit.
 */
interface ServerInfo {
    /** What the driver reports about itself. */
    String productName = "QuickBooks JDBC";

    boolean usesAlternateNames();

    boolean usesExclusionKeys();

    boolean hasOptionalFeature();

    boolean hasStandardFeature();

    boolean isVersionAtLeast(String version);

    boolean isVersionAtMost(String version);
}
