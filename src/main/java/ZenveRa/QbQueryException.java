package ZenveRa;

/**
 * A query the accounting program cannot be asked, found while its request is built.
 */
public class QbQueryException extends SqlException {
    public QbQueryException(String code, String message) {
        super(code, message);
    }
}
