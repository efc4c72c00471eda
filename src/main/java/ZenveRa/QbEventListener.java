package ZenveRa;

/**
 * Callbacks for status, log and packet events. The parameters are positional, so implementations
 * must follow the order callers pass them in.
 */
public interface QbEventListener {

	public void logStatus(int arg0, String arg1);

	public void logEntry(String arg0, int arg1, String arg2);

	public void logRecord(String arg0, String arg1, String arg2, String arg3,
			String arg4, String arg5);

	public void logWarning(int arg0, String arg1);

	public void setStatus(int arg0);

	public void logDebug(int arg0, String arg1);

	public void logPair(String arg0, String arg1);

	public void addFlags(String arg0, boolean[] arg1);

	public void logNamed(String arg0, String arg1);

	public void logFlagged(String arg0, String arg1, String arg2, String arg3,
			String arg4, boolean arg5);

	public void logBytes(byte[] arg0, String arg1, String arg2, String arg3,
			boolean[] arg4);

	public void logLine(String arg0);

	public void setLevel(int arg0);

	public void logIndexed(String arg0, int arg1, String arg2);

	public void logPacket(int arg0, long arg1, int arg2, byte[] arg3);
}
