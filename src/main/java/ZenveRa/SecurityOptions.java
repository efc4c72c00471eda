package ZenveRa;

/**
 * The TLS settings of a StreamSink. StreamSink names it; no class of the slice reads it.
 */
public interface SecurityOptions {
}
