package ZenveRa;

/**
 * A value refused by a range or required-field check, with a numeric code. Unchecked, since
 * setters that declare no exception throw it.
 */
public class ValidationException extends RuntimeException {
    private final int code;

    public ValidationException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * A refusal with no code of its own (0), such as a required input left empty.
     */
    public ValidationException(String message) {
        this(0, message);
    }
}
