package ZenveRa;

/**
 * Text helpers of the script engine.
 */
public class TextUtil {
    /**
     * A whole number without a decimal point (270, -21), any other as Double.toString gives it.
     */
    public static String formatNumber(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
    }
}
