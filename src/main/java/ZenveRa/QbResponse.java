package ZenveRa;

import org.w3c.dom.Element;

/**
 * The response to one operation's request: the qbXML text, the answer element (…Rs) once it is
 * checked, the id of the object the operation is about, and the values prepared for output.
 */
public class QbResponse {
    String xml;
    Element result;
    final ResultRow output = new ResultRow();
    private String objectId;

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * Puts the object's id, then each field of the answer (the ListDelType, TimeDeleted, FullName
     * of a delete …), in the output values; fields are named as QuickbooksOperation.flatten names
     * them.
     */
    public void prepareOutput() {
        output.set("id", objectId);
        QuickbooksOperation.flatten(result, "", "", output, null, false);
    }
}
