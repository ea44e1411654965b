package eltabex.util;

import java.lang.reflect.Array;

/**
 * Light-weight storage of a small array in one Object field: null for no items, the item itself for
 * one item (a lone null stays an array of one), else a copy of the array.
 */
public class LWArray
  {
  /**
   * One non-null item is stored as itself. A lone null stays an array of one so that it reads back
   * as one item, not as none. The array is cloned, so later writes to the caller's array don't
   * reach what is stored.
   */
  public static Object newArray(Object... items)
    {
    if (items == null || items.length == 0)
      return null;
    if (items.length == 1 && items[0] != null)
      return items[0];
    return items.clone();
    }

  /** @return a new array holding the items kept in the given field value */
  @SuppressWarnings("unchecked")
  public static <T> T[] toArray(Object stored, Class<T> type)
    {
    // No items, so the result is an empty array of the requested type.
    if (stored == null)
      return (T[]) Array.newInstance(type, 0);
    // A stored Object[] is read as the items. It counts as one item only when it is itself an
    // instance of the requested type, and never when the type is Object.
    if (stored instanceof Object[] && (type == Object.class || !type.isInstance(stored)))
      {
      Object[] src = (Object[]) stored;
      T[] rv = (T[]) Array.newInstance(type, src.length);
      // Throws ArrayStoreException if an item is not of the requested type.
      System.arraycopy(src, 0, rv, 0, src.length);
      return rv;
      }
    T[] rv = (T[]) Array.newInstance(type, 1);
    // Throws ClassCastException if the single stored item is not of the requested type.
    rv[0] = type.cast(stored);
    return rv;
    }
  }
