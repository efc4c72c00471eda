package ZenveRa;

/**
 * The TLS settings of a StreamSink. StreamSink names it; no class reads it.
 */
public interface SecurityOptions {
}
