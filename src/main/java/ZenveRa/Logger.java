/*
 * Logging contract with one method per severity and a log call that takes a numeric level.
 */
package ZenveRa;

public interface Logger {

  public void debug(String text);
  public void info(String text);
  public void warn(String text);
  public void error(String text);

  public void log(int level, String message);

}
