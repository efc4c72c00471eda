package ZenveRa;

/**
 * Checks of the values a script element is built from.
 */
public class Validator {

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("A required value is missing.");
        }
    }
}
