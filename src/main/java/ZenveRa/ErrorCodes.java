package ZenveRa;

/**
 * Messages of the errors that the command-line option builder raises.
 */
class ErrorCodes {
    static final String OPT_REQUIRED = "An option must have a name.";
    static final String OPT_OR_DESC_REQUIRED = "An option must have a name or a description.";
}
