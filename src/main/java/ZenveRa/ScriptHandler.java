package ZenveRa;

/**
 * Runs one element of a script (held in the element's handler field) against a request.
 */
public interface ScriptHandler {

    void handle(RequestContext context) throws SqlException;
}
