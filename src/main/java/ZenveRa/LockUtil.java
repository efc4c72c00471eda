package ZenveRa;

/**
 * Monitor helpers.
 */
public class LockUtil {
  /** Wake every thread waiting on the monitor. */
  public static void wakeAll(Object lock) {
    synchronized (lock) {
      lock.notifyAll();
    }
  }
}
