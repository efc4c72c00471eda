package ZenveRa;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A UDP DNS client: sends queries to the server set by setActiveServer ("host" or "host:port",
 * port 53 by default) and hands every datagram that comes back to onResponse, from a receiving
 * thread that runs while the client is active. Subclasses build the queries, wait on the lock
 * and read the answers.
 */
public abstract class ResolverBase {

  /** The monitor that waiters and the response handlers share. */
  protected final Object lock = new Object();

  /** The timeout, in units of timeoutUnit milliseconds; 0 means do not wait. */
  protected int timeout = 0;
  protected int timeoutUnit = 1000;

  private String server = "";
  private DatagramSocket socket;

  public ResolverBase(Object listener, Object context) {
  }

  public boolean isActive() {
    synchronized (lock) {
      return socket != null;
    }
  }

  /**
   * Start (open the socket and the receiving thread) or stop the client. Stopping wakes waiters.
   */
  public void setActive(boolean active) throws StatusException {
    synchronized (lock) {
      if (active == (socket != null))
        return;

      if (!active) {
        socket.close();
        socket = null;
        LockUtil.wakeAll(lock);
        return;
      }

      try {
        socket = new DatagramSocket();
      }
      catch (SocketException ex) {
        throw new StatusException(301, "Cannot open socket: " + StringUtils.toMessage(ex));
      }

      Thread receiver = new Thread(() -> receive(socket), "resolver");
      receiver.setDaemon(true);
      receiver.start();
    }
  }

  private void receive(DatagramSocket own) {
    byte[] buffer = new byte[65535];

    while (true) {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

      try {
        own.receive(packet);
      }
      catch (IOException ex) {
        // A socket closed by setActive(false) ends the thread quietly; any other error stops the
        // client and is reported before a woken waiter can look.
        synchronized (lock) {
          if (socket != own)
            return;
          socket.close();
          socket = null;
          LockUtil.wakeAll(lock);
          onFailure(0, StringUtils.toMessage(ex));
        }
        return;
      }

      onResponse(ByteUtil.copy(buffer, packet.getOffset(), packet.getLength()),
          packet.getAddress().getHostAddress(), packet.getPort());
    }
  }

  /**
   * Send one datagram to the active server.
   */
  public void send(byte[] data) throws StatusException {
    DatagramSocket own;
    String target;

    synchronized (lock) {
      own = socket;
      target = server;
    }

    if (own == null)
      throw new StatusException(302, "The client is not active.");

    if (target.length() == 0)
      throw new StatusException(303, "No DNS server is set.");

    int colon = target.lastIndexOf(':');
    int port = 53;

    try {
      if (colon > 0 && target.indexOf(':') == colon) {
        port = Integer.parseInt(target.substring(colon + 1));
        target = target.substring(0, colon);
      }

      own.send(new DatagramPacket(data, data.length, InetAddress.getByName(target), port));
    }
    catch (IOException | IllegalArgumentException ex) {
      throw new StatusException(304, "Cannot send to " + server + ": " + StringUtils.toMessage(ex));
    }
  }

  /**
   * Wait on the lock, which the caller holds, for at most ms milliseconds or until woken.
   */
  protected void waitOnLock(int ms) throws StatusException {
    try {
      lock.wait(ms);
    }
    catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new StatusException(203, "Interrupted.");
    }
  }

  public int getTimeoutSetting() {
    return timeout;
  }

  public void setTimeoutSetting(int value) throws StatusException {
    if (value < 0)
      throw new StatusException(202, "Timeout out of range.");

    timeout = value;
  }

  public String getBestServer() {
    synchronized (lock) {
      return server;
    }
  }

  /**
   * Set the server to query. A change clears the pending lookup.
   */
  public void setActiveServer(String value) throws StatusException {
    synchronized (lock) {
      server = (value == null) ? "" : value.trim();
    }

    resetLookup();
  }

  /**
   * Clear the lookup state; the base stops the client.
   */
  void resetLookup() throws StatusException {
    setActive(false);
  }

  /**
   * A datagram arrived from host:port.
   */
  public abstract void onResponse(byte[] data, String host, int port);

  /**
   * The client stopped early on an error.
   */
  public void onFailure(int requestId, String message) {
  }
}
