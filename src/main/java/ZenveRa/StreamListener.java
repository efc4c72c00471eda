package ZenveRa;

/**
 * The receiver of a StreamSink's events. StreamSink names it; no class of the slice fires it.
 */
public interface StreamListener {
}
