/*
 * Keeps members in d_items[0..d_size) and finds them by linear search with ==, so add, remove and
 * contains each scan the live slots. Removal fills the gap with the last member, so order changes,
 * and d_mods counts every change so that iterators fail fast.
 */
package eltabex.util;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A set that compares its members by identity and keeps them in a plain array, for the many small
 * sets where a hash table costs more than it saves.
 */
public class LWIdentityHashSet<E> extends AbstractSet<E>
  {
  /**
   * Starts with room for two; add doubles the array when it is full, from 2 to 4 to 8.
   */
  private Object[] d_items = new Object[2];
  private int d_size;
  private int d_mods;

  @Override
  public int size()
    {
    return d_size;
    }

  private int indexOf(Object o)
    {
    for (int i = 0; i < d_size; i++)
      if (d_items[i] == o)
        return i;
    return -1;
    }

  @Override
  public boolean contains(Object o)
    {
    return indexOf(o) >= 0;
    }

  @Override
  public boolean add(E e)
    {
    // This also matches null, so null can be a member once.
    if (indexOf(e) >= 0)
      return false;
    if (d_size == d_items.length)
      d_items = Arrays.copyOf(d_items, d_size * 2);
    d_items[d_size++] = e;
    d_mods++;
    return true;
    }

  @Override
  public boolean remove(Object o)
    {
    int ix = indexOf(o);
    if (ix < 0)
      return false;
    removeAt(ix);
    return true;
    }

  private void removeAt(int ix)
    {
    // Moves the last member into the gap and clears its old slot; removing a from [a, b, c] leaves
    // [c, b].
    d_items[ix] = d_items[--d_size];
    d_items[d_size] = null;
    d_mods++;
    }

  @Override
  public void clear()
    {
    Arrays.fill(d_items, 0, d_size, null);
    d_size = 0;
    d_mods++;
    }

  @Override
  public Iterator<E> iterator()
    {
    return new Iterator<E>()
      {
      private int d_next = 0;
      private int d_last = -1;
      private int d_expMods = d_mods;

      public boolean hasNext()
        {
        return d_next < d_size;
        }

      @SuppressWarnings("unchecked")
      public E next()
        {
        if (d_expMods != d_mods)
          throw new ConcurrentModificationException();
        if (d_next >= d_size)
          throw new NoSuchElementException();
        d_last = d_next++;
        return (E) d_items[d_last];
        }

      public void remove()
        {
        if (d_last < 0)
          throw new IllegalStateException();
        // the last item moves into the freed slot: visit it next
        removeAt(d_last);
        d_next = d_last;
        d_last = -1;
        // The iterator's own removal bumped d_mods, so it takes the new count, or its next call
        // would throw ConcurrentModificationException.
        d_expMods = d_mods;
        }
      };
    }
  }
