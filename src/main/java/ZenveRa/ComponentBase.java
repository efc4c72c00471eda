package ZenveRa;

/**
 * Base of the components that wait for a worker thread. The waiter and the worker synchronize on
 * the component itself, so waitEvents releases its monitor while it waits.
 */
class ComponentBase {
    /**
     * Waits up to ms milliseconds or until notified. The caller must hold this object's monitor.
     */
    public void waitEvents(int ms) throws QbException {
        try {
            this.wait(ms);
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new QbException(-1, "Interrupted while waiting.");
        }
    }
}
