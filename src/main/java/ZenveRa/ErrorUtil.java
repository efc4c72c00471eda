/*
 * Gives the parser one place to make SqlExceptions: each method passes code, message and optional
 * arguments to Messages.exception, create returning the exception and throwError throwing it.
 */
package ZenveRa;

/** Builds and throws the parser's SqlExceptions through Messages.exception. */
public class ErrorUtil {
  public static SqlException create(String code, String message) {
    return Messages.exception(code, message, null);
  }

  public static SqlException create(String code, String message, Object[] args) {
    return Messages.exception(code, message, args);
  }

  public static void throwError(String code, String message, Object[] args) throws SqlException {
    throw Messages.exception(code, message, args);
  }
}
