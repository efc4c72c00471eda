package ZenveRa;

/**
 * The receiver of a StreamSink's events. StreamSink names it; no class fires it.
 */
public interface StreamListener {
}
