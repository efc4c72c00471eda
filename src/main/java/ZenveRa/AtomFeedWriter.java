/*
 * Writes query results as an XML feed into a StringBuffer that is sent to the response stream in
 * chunks. writeBody takes the entity name, the container and the entity set from the current
 * record, and it writes the prolog and the opening root element once. onRow appends one element
 * per row and flushes after every 151 rows. finish closes the root and sends what remains. The
 * buffer, feedStarted, entitySet, entityName and entryCount are shared by these calls, so
 * writeBody must run before onRow.
 */
package ZenveRa;

import java.io.OutputStream;

public class AtomFeedWriter implements ResponseHandler
{
    public static final String atomNamespace = "http://www.w3.org/2005/Atom";
    public static final String dataServicesNamespace = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    public static final String dataServicesMetadataNamespace = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
    
    private static final String titleTag = "odata:title";
    private static final String containerTag = "odata:container";
    
    private static final int badRequestStatus = 400;
    private static final int noContentStatus = 204;
    private static final int okStatus = 200;

    private static String indent = "  ";
    private static String doubleIndent = indent + indent;

    private StringBuffer buffer = new StringBuffer();
    private boolean feedStarted = false;

    private EntitySetDef entitySet = null;
    private String entityName = "";
    private String containerName = "";

    private int entryCount = 0;

    public void writeError(RequestContext context, SqlException error)
    {
        try
        {
            context.getItem("_httpheaders").set("Content-Type", "application/xml;charset=utf-8");
            // Entries still buffered are discarded so the error document is sent alone. Resetting
            // feedStarted stops finish from appending the feed's closing tag to it.
            buffer.setLength(0);

            buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
            buffer.append("<error xmlns=\"" + dataServicesMetadataNamespace + "\">\r\n");
            buffer.append(indent + "<code>" + TextUtil.escapeXml(error.getCode()) + "</code>\r\n");
            buffer.append(indent + "<message xml:lang=\"en-US\">" + TextUtil.escapeXml(error.getMessage()) + "</message>\r\n");
            buffer.append("</error>");
            feedStarted = false;
            
            this.sendResponse(context, badRequestStatus);
        }
        catch (Exception ex){}
    }

    public void finish(RequestContext context) throws SqlException
    {
        // The root element is opened by writeBody, so a feed with no entries is still a document,
        // and writeError drops it. The closing name must match the one used when it was opened.
        if (feedStarted)
            buffer.append("</" + entityName + ">");

        // When the entity set has no properties, status 204 is used, but the buffered text is
        // still written.
        if (entitySet.properties.size() <= 0)
            sendResponse(context, noContentStatus);
        else
            flushFeed(context);
    }

    public void writeBody(RequestContext context) throws SqlException
    {
        ResultRow row = context.getCurrentRecord();

        // Only a record that carries the title column changes the entity name, the container and
        // the entity set; otherwise the values from earlier calls stay in place.
        if ((row != null) && row.getValue(titleTag) != null)
        {
            entityName = row.getValue(titleTag);
            containerName = row.getValue(containerTag);

            // The top of entitySetStack takes precedence. Only when the stack is empty is the set
            // looked up by the record's "_opname" value.
            if (context.state.entitySetStack.size() > 0)
            {
                EntitySetRef entitySetRef = context.state.entitySetStack.peek();
                if (entitySetRef != null)
                    entitySet = entitySetRef.getEntitySet();
            }
            else
            {
                String opName = row.getValue("_opname", false);

                if (opName != null)
                    entitySet = context.state.entitySetsByName.get(opName);
            }
        }

        // feedStarted guards the prolog so that repeated writeBody calls emit it only once.
        if (!feedStarted)
        {
            buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
            buffer.append("<" + entityName + " xmlns=\"" + atomNamespace + "\" ");
            buffer.append("xmlns:m=\"" + dataServicesMetadataNamespace + "\" >\r\n");

            feedStarted = true;
        }
    }

    public void onRow(RequestContext context, ResultRow row) throws SqlException
    {
        // For example, container "Sales" and entity "Orders" give the quoted type
        // "InternalSalesSchema.OrdersOutput".
        String typeName = "\"" + "Internal" + containerName + "Schema." + entityName + "Output" + "\"";

        buffer.append(indent + "<element m:type=" + typeName + ">\r\n");

        for(int i = 0; i < entitySet.properties.size(); i++)
        {
            String propName = entitySet.properties.get(i).name;
            String value = row.getValue(propName);

            // A null value becomes a self-closing element with m:null="true", so every property of
            // the entity set appears in each element.
            if (value != null)
            {
                buffer.append(doubleIndent + "<" + propName + ">");
                buffer.append(TextUtil.escapeXml(value));
                buffer.append("</" + propName + ">\r\n");
            }
            else
            {
                buffer.append(doubleIndent + "<" + propName + " m:null=\"true\"/>\r\n");
            }
        }

        buffer.append(indent + "</element>\r\n");

        entryCount++;

        // send the buffered entries every 150 rows
        if (entryCount > 150)
        {
            flushFeed(context);
            entryCount = 0;
        }
    }

    protected void flushFeed(RequestContext context) throws SqlException
    {
        sendResponse(context, okStatus);
    }

    protected void sendResponse(RequestContext context, int statusCode) throws SqlException
    {
        try
        {
            HttpContext httpContext = ContextHolder.current();

            if (httpContext != null)
            {
                // A status of 400 or above is never overwritten, so after writeError a later 200
                // or 204 leaves the error status in place.
                if (httpContext.getResponse().getStatus() < 400)
                {
                    httpContext.getResponse().setStatus(statusCode);
                }
            }
            
            OutputStream output = context.out;
            byte[] content = Encoding.toBytes(buffer.toString());

            if (output != null)
            {
                output.write(content);
                output.flush();
            }
            
            // The buffer is cleared only after a successful write; if the write fails, its content
            // stays and the failure becomes an SqlException.
            buffer.setLength(0);    
            return;
        }
        catch (Exception ex)
        {
            throw new SqlException("rsb:ds_response", "Unable to write an ATOM feed to the response stream." +
                    "The write failed because of the following error." + StringUtils.toMessage(ex));
        }
    }
}
