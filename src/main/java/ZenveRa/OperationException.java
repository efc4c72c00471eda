package ZenveRa;

/**
 * An error of a script operation, such as a missing or invalid input.
 */
public class OperationException extends SqlException {

    public OperationException(String message) {
        super("rsb:operation", message);
    }
}
