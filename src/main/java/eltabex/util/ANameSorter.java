package eltabex.util;

import java.util.Comparator;

/** Orders items by a name taken from each: case-insensitive first, then by case; null names last. */
public abstract class ANameSorter<T> implements Comparator<T>
  {
  protected abstract String getName(T obj);

  @Override
  public int compare(T o1, T o2)
    {
    // A tie in the case-insensitive order falls back to compareTo, where capitals come first. So
    // "box", "Alpha", "Box" sort as Alpha, Box, box.
    String n1 = getName(o1), n2 = getName(o2);
    // Any name sorts before a null name, and two null names compare equal.
    if (n1 == null || n2 == null)
      return n1 == null ? (n2 == null ? 0 : 1) : -1;
    int rv = String.CASE_INSENSITIVE_ORDER.compare(n1, n2);
    return rv != 0 ? rv : n1.compareTo(n2);
    }
  }
