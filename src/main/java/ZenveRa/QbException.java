package ZenveRa;

/**
 * An error of the Remote Connector transport or of a qbXML value, with a numeric code.
 */
public class QbException extends Exception {
    private final int code;

    public QbException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
