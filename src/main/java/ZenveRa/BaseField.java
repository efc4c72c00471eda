package ZenveRa;

/**
 * The root of the request fields.
 */
abstract class BaseField {
    /**
     * Escapes text for an element of a qbXML request.
     */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
