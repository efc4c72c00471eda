package ZenveRa;

/**
 * The base of BaseRequestHandler; it declares nothing.
 */
public abstract class RequestHandler {
}
