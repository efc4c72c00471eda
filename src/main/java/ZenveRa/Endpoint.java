package ZenveRa;

/**
 * The address a StreamSink connects to. StreamSink names it; no class reads it.
 */
public interface Endpoint {
}
