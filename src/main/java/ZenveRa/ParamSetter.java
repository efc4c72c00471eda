/*
 * Callback contract for binding indexed string, null and byte values, plus an unindexed int.
 */
package ZenveRa;

public interface ParamSetter
	{
		public void setInt(int v);
		public void setString(int i, String v);
		public void setNull(int i);
		public void setBytes(int i, long length, int codepage, byte[] v);
	}
