package ZenveRa;

/**
 * The HTTP exchange of the current thread, or null outside one.
 */
public class ContextHolder {
    private static final ThreadLocal<HttpContext> current = new ThreadLocal<>();

    public static HttpContext current() {
        return current.get();
    }

    public static void set(HttpContext context) {
        current.set(context);
    }
}
