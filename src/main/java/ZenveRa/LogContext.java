package ZenveRa;

/**
 * The context named at the start of each log line: the thread that writes it.
 */
final class LogContext {
    private static final LogContext INSTANCE = new LogContext();

    static LogContext getInstance() {
        return INSTANCE;
    }

    String getName() {
        return Thread.currentThread().getName();
    }
}
