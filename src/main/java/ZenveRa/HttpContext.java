package ZenveRa;

/**
 * The HTTP exchange a request is answered in; ContextHolder holds the current one.
 */
public class HttpContext {

    /** The status of the HTTP response. */
    public static class Response {
        private int status = 200;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    private final Response response = new Response();

    public Response getResponse() {
        return response;
    }
}
