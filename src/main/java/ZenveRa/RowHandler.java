/*
 * Callback interface receiving record text, binary records, numbered text, and start and end
 * markers for expressions.
 */
package ZenveRa;

public interface RowHandler {

	void onRecordText(int source, String text);

	void onBinaryRecord(byte[] record, String value, String valueCondition, String dllName, boolean[] defaultProcedure);

	void onEnd(String expr);

	void onStart(String expr);

	void onNumberedText(int expressionId, String textCondition);
}
