package ZenveRa;

/**
 * What a statement gives back: rows (ResultRows), deleted rows, or nothing (EmptyResult).
 */
public abstract class Result {
}
