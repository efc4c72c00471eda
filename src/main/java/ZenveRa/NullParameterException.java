package ZenveRa;

/**
 * Exception thrown when an argument is not given
 */
public class NullParameterException extends IllegalArgumentException
{
    /**
     * Construct a new NullParameterException
     *
     * @param name
     *                  the name of the parameter that was not set
     */
    public NullParameterException(String name)
    {
        // The name is only concatenated, so a null name prints as "null" in the message.
        super("Parameter " + name + " cannot be null.");
    }
}
