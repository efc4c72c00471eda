package ZenveRa;

/**
 * The result of a statement that changed rows (of the cache database): their number is the
 * provider's getAffectedRows().
 */
public class DeletedRowsResult extends Result {
}
