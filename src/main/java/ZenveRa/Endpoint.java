package ZenveRa;

/**
 * The address a StreamSink connects to. StreamSink names it; no class of the slice reads it.
 */
public interface Endpoint {
}
