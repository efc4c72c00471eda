package ZenveRa;

/**
 * The proxy settings of a StreamSink. StreamSink names it; no class of the slice reads it.
 */
public interface ProxyOptions {
}
