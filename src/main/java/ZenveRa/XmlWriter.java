/*
 * Accumulates text passed to write, in call order; getResult returns everything appended so far.
 */
package ZenveRa;

/**
 * Collects written XML text.
 */
public class XmlWriter {
    private final StringBuilder result = new StringBuilder();

    public void write(String text) {
        result.append(text);
    }

    public String getResult() {
        return result.toString();
    }
}
