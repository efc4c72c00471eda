package ZenveRa;

/**
 * Receives the records and failures of a resolver's lookups.
 */
public interface ResultListener {
  void onResult(int requestId, String query, String host, int priority, int ttl, int code,
      String message, boolean responseDocument);

  void onFailure(int requestId, String message);
}
