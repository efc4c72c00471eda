package ZenveRa;

import java.util.Iterator;

/**
 * An iterator over a raw iterator that wraps each element as it is read. A read-only iterator
 * refuses remove.
 */
abstract class ConvertingIterator<OUT_T, IN_T> implements Iterator<OUT_T> {
    private final Iterator delegate;
    private final boolean readOnly;

    ConvertingIterator(Iterator delegate, boolean readOnly) {
        this.delegate = delegate;
        this.readOnly = readOnly;
    }

    public abstract OUT_T wrap(IN_T o);

    public boolean hasNext() {
        return delegate.hasNext();
    }

    @SuppressWarnings("unchecked")
    public OUT_T next() {
        return wrap((IN_T) delegate.next());
    }

    public void remove() {
        if (readOnly)
            throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
        delegate.remove();
    }
}
