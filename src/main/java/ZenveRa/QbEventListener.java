/*
 * Callback interface through which an implementer receives coded status, warnings and debug
 * output, named entries and pairs, six-field records, flag arrays, byte payloads with three
 * strings and an accept array, indexed values, plain lines, and packets given by mode, offset,
 * length and data. setStatus and setLevel hand single values to the listener.
 */
package ZenveRa;

public interface QbEventListener {

	public void logStatus(int code, String message);

	public void logEntry(String name, int code, String message);

	public void logRecord(String field1, String field2, String field3, String field4,
			String field5, String field6);

	public void logWarning(int code, String message);

	public void setStatus(int status);

	public void logDebug(int code, String message);

	public void logPair(String name, String value);

	public void addFlags(String name, boolean[] flags);

	public void logNamed(String name, String value);

	public void logFlagged(String field1, String field2, String field3, String field4,
			String field5, boolean flag);

	public void logBytes(byte[] certificate, String subject, String issuer, String status,
			boolean[] accept);

	public void logLine(String line);

	public void setLevel(int level);

	public void logIndexed(String name, int index, String value);

	public void logPacket(int mode, long offset, int length, byte[] data);
}
