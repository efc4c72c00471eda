/*
 * A SelectQuery subtype whose constructor ignores its table name and does nothing.
 */
package ZenveRa;

class NoOpFunction extends SelectQuery {
	public NoOpFunction(String tableName) throws Exception {}
}
