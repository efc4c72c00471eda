package ZenveRa;

/**
 * A piece of work that a TaskRunner performs on its own thread.
 */
interface Task {
    void perform() throws Exception;
}
