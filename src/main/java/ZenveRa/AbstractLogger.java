/*
 * Builds one text line per log call and passes it to the subclass's write, after checking the
 * call's level against a level that can be changed at any time. Each line starts with the name
 * held by the shared LogContext instance. Byte arrays are appended as a comma-separated hex list.
 * Subclasses supply the output and may override flush.
 */
package ZenveRa;

/**
 * Base for loggers whose subclasses supply write and writeError. A message is written only when
 * its level number is at or below the configured level, so with LEVEL_OFF (0) nothing passes.
 */
abstract class AbstractLogger
{
	// LOG MESSAGE LEVELS.
	public static final int LEVEL_OFF = 0;
	public static final int LEVEL_ERROR = 1;
	public static final int LEVEL_WARN = 2;
	public static final int LEVEL_INFO = 3;
	public static final int LEVEL_DEBUG = 4;

	// LOG LEVEL.
	private int level;

	protected AbstractLogger(final int level) { this.level = level; }

	public int getLevel() { return level; }
	public void setLevel(final int level) { this.level = level; }

	/**
	 * Lower numbers are more severe. With the level at LEVEL_INFO (3), a LEVEL_WARN (2) call
	 * passes and a LEVEL_DEBUG (4) call is dropped.
	 */
	public boolean isEnabled(final int level) { return level <= this.level; }

	protected abstract void write(final String s);
	protected abstract void writeError(final String s);
	public void flush() { }

	public void logEntry(final String cName, final String cMethodName, final int level)
	{
	}

	public void logMessage(final String tag, final String message, final String context, final int level)
	{
		if (isEnabled(level))
		{
			final StringBuilder sb = new StringBuilder();
			// With the context name "main", tag "io", message "sent" and context "retry", the line
			// is "[main][io] sent - retry". Each null part is left out together with its brackets
			// or separator.
			sb.append("[").append(getContext()).append("]");
			if (tag != null)
			{
				sb.append("[").append(tag).append("]");
			}
			if (message != null)
			{
				sb.append(" ").append(message);
			}
			if (context != null)
			{
				sb.append(" - ").append(context);
			}
			emit(sb.toString(), level);
		}
	}

	public void logBytes(final String tag, final String message, final String context, final byte[] bytes, final int level)
	{
		if (isEnabled(level))
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("[").append(getContext()).append("]");
			if (tag != null)
			{
				sb.append("[").append(tag).append("]");
			}
			if (message != null)
			{
				sb.append(" ").append(message);
			}
			if (context != null)
			{
				sb.append(" - ").append(context);
			}
			if (bytes == null)
			{
				// A null array is shown as "(N/A)" so it stays distinct from an empty array, which
				// adds only a trailing space.
				sb.append(" (N/A)");
			}
			else 
			{
				final StringBuilder bytesString = new StringBuilder();
				for (int i = 0 ; i < bytes.length ;++ i)
				{
					final byte b = bytes[i];
					if (i > 0)
					{
						bytesString.append(", ");
					}
					// Formatter prints a negative byte as its unsigned value without zero padding,
					// so {5, (byte)0xFF} becomes "0x5, 0xff".
					bytesString.append(String.format("0x%x", b));
				}
				sb.append(" ").append(bytesString.toString());
			}
			emit(sb.toString(), level);
		}
	}

	private void emit(final String message, final int level) { if (isEnabled(level)) write(message); }

	private void emitError(final String message, final int level) { if (isEnabled(level)) writeError(message); }

	/**
	 * The name is read on every call, so each line shows the context current when it was logged.
	 */
	private String getContext() { return LogContext.getInstance().getName(); }
}
