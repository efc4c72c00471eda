package ZenveRa;

/**
 * Listener for errors, warnings, messages, lines and byte dumps. Arguments are positional only.
 */
public interface MessageListener {

	public void logError(int arg0, String arg1);

	public void logBytes(byte[] arg0, String arg1, String arg2, String arg3,
			boolean[] arg4);

	public void logLine(String arg0);

	public void logWarning(String arg0);

	public void logMessage(int arg0, String arg1);
}
