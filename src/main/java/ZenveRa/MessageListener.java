/*
 * Callback interface for error codes, byte payloads with three strings and a flag array, plain
 * lines, warnings and coded messages.
 */
package ZenveRa;

public interface MessageListener {

	public void logError(int code, String message);

	public void logBytes(byte[] bytes, String value1, String value2, String value3,
			boolean[] flags);

	public void logLine(String line);

	public void logWarning(String message);

	public void logMessage(int code, String message);
}
