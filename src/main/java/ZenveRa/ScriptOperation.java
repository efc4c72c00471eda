package ZenveRa;

/**
 * An operation that a script or an EXEC runs by name. Its descriptor markup, an rsb:info element,
 * lists the inputs it reads (input / rsb:input, with desc, req, def or default, values) and the
 * outputs it writes.
 */
public interface ScriptOperation {
    String getInfo();
}
