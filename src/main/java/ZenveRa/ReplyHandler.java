/*
 * Callback interface that receives parsed reply content, one call per item. Items include
 * warnings, status codes, messages, headers, variables, indexed values, column text, records, rows
 * of nine values, flags, mark and unmark positions, and binary blocks with offset and total
 * length.
 */
package ZenveRa;

public interface ReplyHandler {

   void onWarning(int severity, String message);

   void onIndexedValue(String name, int variableIndex, String value);

   void onStatus(int code, String message);

   void onVariable(String variableName, String value);

   void onFlags(String rpcName, boolean[] msgOrientedFlags);

   void onRecord(String functionName, String value1, String value2, String value3,
	   			String value4, boolean returnVal);

   void onText(String columnName, int columnIndex, String value);

   void onMark(int position);

   void onBlock(int mode, long offset, int totalLength, byte[] buffer);

   void onUnmark(int position);

   void onMessage(int code, String message);

   void onHeader(String name, String value);

   void onRow(int code, String value1, String value2, String value3,
	   			  String value4, String value5, String value6, String value7,
	   			  String value8, String value9);

}
