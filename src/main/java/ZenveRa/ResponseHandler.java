package ZenveRa;

/**
 * Writes the response of a script request: the body, each row the script produces, the end of
 * the response, or an error in its place.
 */
public interface ResponseHandler {

    void writeBody(RequestContext context) throws SqlException;

    void onRow(RequestContext context, ResultRow row) throws SqlException;

    void finish(RequestContext context) throws SqlException;

    void writeError(RequestContext context, SqlException error) throws SqlException;
}
