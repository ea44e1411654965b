package eltabex.util;

/** Wraps a reference, possibly null, so that it can stand where a non-null item is needed. */
public final class RefWrapper<T>
  {
  public final T obj;

  public RefWrapper(T obj)
    {
    this.obj = obj;
    }

  /** Two wrappers are equal when they hold the same object. */
  @Override
  public boolean equals(Object o)
    {
    // Identity, not equals(): two wrappers of equal but distinct objects differ, and two wrappers
    // of null are equal.
    return o instanceof RefWrapper && ((RefWrapper<?>) o).obj == obj;
    }

  @Override
  public int hashCode()
    {
    // Matches equals by identity; a wrapper of null hashes to 0.
    return System.identityHashCode(obj);
    }

  @Override
  public String toString()
    {
    return String.valueOf(obj);
    }
  }
