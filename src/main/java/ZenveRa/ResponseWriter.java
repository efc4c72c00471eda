/*
 * Response handler that writes the context's prepared body bytes, or an error line, to the
 * request's output stream. finish and onRow do nothing.
 */
package ZenveRa;

import java.io.IOException;

class ResponseWriter implements ResponseHandler {

  public void finish(RequestContext req) throws SqlException {}

  public void onRow(RequestContext context, ResultRow row) throws SqlException {}

  public void writeBody(RequestContext context) throws SqlException {

    byte[] bytes = context.contentInfos.body;

    try {
      // Nothing is written when the output stream or the body is null. The flush after the write
      // sends the bytes on at once.
      if (context.out != null && bytes != null) {
        context.out.write(bytes);
        context.out.flush();
      }
      
    } catch (IOException e) {
      // An IOException is rethrown as a SqlException with the code "rsb:write_response".
      throw new SqlException("rsb:write_response",
          "The Acme Engine failed to write to the response because of the following error. " + StringUtils.toMessage(e) );
    }
  }

  public void writeError(RequestContext req, SqlException e) throws SqlException {
    
    
    try {
      if (req.out != null && e != null) {
        // The error text is prefixed with "ERROR:" and converted to bytes with Encoding.toBytes.
        req.out.write(Encoding.toBytes("ERROR:" + StringUtils.toMessage(e)));
        req.out.flush();
      }
      
    } catch (IOException e2) {
      throw new SqlException("rsb:write_response",
          "The Acme Engine failed to write to the response because of the following error. " + StringUtils.toMessage(e2) );
    }
  }
}
