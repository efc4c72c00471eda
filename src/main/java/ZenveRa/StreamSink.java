/*
 * Abstracts a byte-stream connection: callers set host, timeout, blocking mode, proxy, security
 * options and listener, connect to an endpoint, read and write slices of a buffer given by offset
 * and length, and close it.
 */
package ZenveRa;

public interface StreamSink {
    boolean isConnected();

    int read(byte[] buffer, int offset, int length);

    void write(byte[] buffer, int offset, int length) throws StreamException;

    void writeWithFlags(byte[] buffer, int offset, int length, int flags) throws StreamException;

    Object getHandle();

    void connect(Endpoint endpoint) throws StreamException;

    void setRemoteHost(String host);

    void setLocalHost(String host);

    void setBlocking(boolean blocking);

    void setListener(StreamListener listener);

    void setOwner(Object owner);

    void setTimeout(int timeout);

    void setSecurityOptions(SecurityOptions options);

    void setNoDelay(boolean noDelay);

    void setProxy(ProxyOptions proxy);

    void close();
}
