/*
 * Unchecked IllegalArgumentException whose message names the parameter that was null.
 */
package ZenveRa;

public class ParameterNullException extends IllegalArgumentException {
    public ParameterNullException(String paramName) {
        super("Parameter " + paramName + " cannot be null.");
    }
}
