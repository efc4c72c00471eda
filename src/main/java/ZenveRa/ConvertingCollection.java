package ZenveRa;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * Abstract implementation of a collection which wraps (and unwraps) objects from
 * another collection type.  This is useful, for example, when wrapping a raw type
 * so that it may be easier to work with strong type checking at compile time.
 */
@SuppressWarnings("unchecked")
abstract class ConvertingCollection<OUT_T, IN_T> implements Collection<OUT_T> {

  /** Contains the (raw) collection that this collection is delegating to. */
  private Collection delegate = null;

  /** Read-only flag. */
  protected boolean readOnly = false;

  /**
   * Constructs a converting collection, which wraps objects of type IN_T into type OUT_T.
   * If the parameter <code>readOnly</code> is set to true, any attempt to modify this
   * collection will throw {@link UnsupportedOperationException}.
   *
   * @param delegate Delegate collection.  Underlying collection which will be manipulated
   * when elements of this collection are added, removed, wrapped, and unwrapped.
   * @param readOnly If true, the collection is read-only.
   */
  public ConvertingCollection(Collection delegate, boolean readOnly) {
    // The delegate is held, not copied, so changes pass through in both directions.
    this.delegate = delegate;
    this.readOnly = readOnly;
  }

  /** Wraps (converts) the object of class IN_T into class OUT_T. */
  protected abstract OUT_T wrap(IN_T o);

  /** Unwraps (reverse converts) the object of class OUT_T back into class IN_T. */
  protected abstract IN_T unwrap(OUT_T o);

  /** Wraps the given object iff it is not null. */
  protected final OUT_T wrapNullable(IN_T o) {
    // Null passes through without calling wrap, so implementations never receive null.
    return (o == null) ? null : wrap(o);
  }

  /** Unwraps the given object iff it is not null. */
  protected final IN_T unwrapNullable(OUT_T o) {
    return (o == null) ? null : unwrap(o);
  }

  /**
   * Adds the object to this collection, which unwraps it before inserting the
   * object into the underlying collection.
   * throws UnsupportedOperationException if the object is read-only.
   *
   * @param element Object to add to this collection.
   * @return The result of adding to the underlying collection.
   */
  public boolean add(OUT_T element) {
    if (readOnly == true) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }

    // Null is stored as null. Other values are unwrapped before they reach the delegate.
    return delegate.add(unwrapNullable(element));
  }

  /**
   * Not supported; always throws a RuntimeException.
   *
   * @param elements Collection of objects to add to this collection.
   */
  public boolean addAll(Collection<? extends OUT_T> elements) {
    throw new RuntimeException("AddAll is not yet implemented.");
  }

  /**
   * Clears this collection.
   * throws UnsupportedOperationException if the object is read-only.
   */
  public void clear() {
    if (readOnly == true) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }

    delegate.clear();
  }

  /**
   * Returns true if this collection contains the given object.
   *
   * @param element Object to locate in the collection.
   * @return True if the collection contains the object.
   */
  public boolean contains(Object element) {
    // The cast is unchecked at run time, so the argument reaches unwrap as it is.
    return (delegate.contains(unwrapNullable((OUT_T) element)));
  }

  /**
   * Returns true if this collection contains the given collection of objects.
   * In order for this to return true, all elements in the other collection
   * must also be found in this collection.
   *
   * @param elements Collection of objects to test for in this collection.
   * @return True if this collection contains all elements in the other collection.
   */
  public boolean containsAll(Collection elements) {
    boolean contains = true;

    // The loop stops at the first missing element. An empty argument gives true.
    for (Iterator it = elements.iterator(); (it.hasNext() && contains == true); ) {
      contains = contains(it.next());
    }

    return contains;
  }

  /**
   * Tests to see whether the collection is empty.
   *
   * @return True if the collection is empty, otherwise false.
   */
  public boolean isEmpty() {
    return (delegate.isEmpty());
  }

  /**
   * Constructs an iterator over this collection.
   *
   * @return Return an iterator over the wrapped elements of this collection.
   */
  public Iterator<OUT_T> iterator() {
    // Elements are wrapped one at a time as they are read, and the read-only flag is passed to the
    // iterator.
    return new ConvertingIterator<OUT_T, IN_T>(delegate.iterator(), readOnly) {
      @Override
      public OUT_T wrap(IN_T element) {
        return ConvertingCollection.this.wrap(element);
      }
    };
  }

  /**
   * Removes the given object from the collection, if present.   Returns true
   * as long as the collection contained the object.
   * throws UnsupportedOperationException if the object is read-only.
   *
   * @param element Object to remove from the collection.
   * @return True if the object was located and removed.
   */
  public boolean remove(Object element) {
    if (readOnly == true) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }

    return delegate.remove(unwrapNullable((OUT_T) element));
  }

  /**
   * Removes all elements in the other collection from the collection, if present.
   * Returns true as long as the collection was modified as a result of this
   * operation (meaning some elements were removed).
   * throws UnsupportedOperationException if the object is read-only.
   *
   * @param elements Collection of objects contained elements which should be removed
   * from the collection.
   * @return True if any elements were located and removed.
   */
  public boolean removeAll(Collection elements) {
    if (readOnly == true) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }

    boolean modified = false;

    for (Iterator it = elements.iterator(); it.hasNext(); ) {
      // Each element goes through remove, which respects the read-only flag and unwraps first.
      if (remove(it.next()) == true) {
        modified = true;
      }
    }

    return modified;
  }

  /**
   * Removes all elements not in the other collection from the collection.
   * Returns true as long as the collection was modified as a result of this
   * operation (meaning some elements were removed).
   * throws UnsupportedOperationException if the object is read-only.
   *
   * @param elements Collection of objects to compare against this collection.
   * @return True if any elements were located and removed.
   */
  public boolean retainAll(Collection elements) {
    if (readOnly == true) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }

    boolean modified = false;

    // Membership is tested on wrapped elements, so elements must hold OUT_T values to match.
    for (Iterator it = this.iterator(); it.hasNext(); ) {
      Object element = it.next();

      if (elements.contains(element) == false) {
        it.remove();
        modified = true;
      }
    }

    return modified;
  }

  /**
   * Returns the number of raw elements in this collection.
   *
   * @return Returns the number of elements in the collection.
   */
  public int size() {
    // The count equals the delegate's, because each raw element maps to one wrapped element.
    return (delegate.size());
  }

  /**
   * Returns an array of wrapped objects from this collection.
   *
   * @return Returns an array of wrapped elements from this collection.
   */
  public Object[] toArray() {
    return (toArray(new Object[size()]));
  }

  /**
   * Copies the wrapped objects into an array of the specified type.
   *
   * @return Returns an array of wrapped elements from this collection.
   */
  public <T> T[] toArray(T[] out) {
    // An array that is too small is replaced by a new one of the same component type, sized
    // exactly.
    if (out.length < size()) {
      out = (T[]) Array.newInstance(out.getClass().getComponentType(), size());
    }

    Iterator iter = iterator();

    for (int i = 0; iter.hasNext(); i++) {
      // If a wrapped element does not fit the array's component type, the store throws
      // ArrayStoreException.
      out[i] = (T) iter.next();
    }

    // Per the Collection contract, the slot after the last element is nulled. For example, size 2
    // in a 5-slot array nulls out[2] and leaves out[3] and out[4] unchanged.
    if (out.length > size()) {
      out[size()] = null;
    }

    return out;
  }
}
