/*
 * Read-only view over a StringOrBytesList. Reads, size, byte access and iteration pass through to
 * the delegate, while every mutating call throws UnsupportedOperationException. Because the view
 * only holds a reference to the delegate, later changes to the delegate appear in the view.
 */
package com.oblevex.justin.obscured;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public class UnmodifiableStringList extends AbstractList<String> implements RandomAccess, StringOrBytesList {

  public final StringOrBytesList delegate;

  public UnmodifiableStringList(StringOrBytesList delegate) {
    this.delegate = delegate;
  }

  @Override
  public String get(int index) {
    // Index checking is left to the delegate.
    return delegate.get(index);
  }

  @Override
  public Iterator<String> iterator() {

    // Wraps the delegate's iterator so traversal follows its order while remove is refused.
    return new Iterator<String>() {
      public Iterator<String> delegate = UnmodifiableStringList.this.delegate.iterator();

      @Override
      public boolean hasNext() {
        return delegate.hasNext();
      }

      @Override
      public String next() {
        return delegate.next();
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  @Override
  public ListIterator<String> listIterator(final int index) {

    return new ListIterator<String>() {
      // The delegate positions the iterator at index, so the delegate's listIterator does any
      // range checking.
      public ListIterator<String> delegate = UnmodifiableStringList.this.delegate.listIterator(index);

      @Override
      public boolean hasNext() {
        return delegate.hasNext();
      }

      @Override
      public String next() {
        return delegate.next();
      }

      @Override
      public boolean hasPrevious() {
        return delegate.hasPrevious();
      }

      @Override
      public String previous() {
        return delegate.previous();
      }

      @Override
      public int nextIndex() {
        return delegate.nextIndex();
      }

      @Override
      public int previousIndex() {
        return delegate.previousIndex();
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }

      @Override
      public void set(String e) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void add(String e) {
        throw new UnsupportedOperationException();
      }
    };
  }

  @Override
  public int size() {
    return delegate.size();
  }

  @Override
  public void addBytes(ByteData value) {
    // Adding raw bytes would change the list, so it is refused like the other mutators.
    throw new UnsupportedOperationException();
  }

  @Override
  public ByteData getBytes(int index) {
    return delegate.getBytes(index);
  }

  @Override
  public List<?> getUnderlyingElements() {
    return delegate.getUnderlyingElements();
  }

  /**
   * The list is already read-only, so it serves as its own unmodifiable view instead of being
   * wrapped again.
   */
  @Override
  public StringOrBytesList getUnmodifiableView() {
    return this;
  }
}
