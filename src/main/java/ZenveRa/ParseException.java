package ZenveRa;

/**
 * An expression that cannot be parsed or evaluated, with the position in its text (-1 when not
 * known yet).
 */
public class ParseException extends Exception {
    private int position;

    public ParseException(int position, String message) {
        super(message);
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
