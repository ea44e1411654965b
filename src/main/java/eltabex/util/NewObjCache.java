package eltabex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Remembers the objects used in looking for duplicated objects. */
public class NewObjCache<K, T>
  {
  private Map<K, T> d_matMap = new HashMap<K, T>();
  private final List<T> d_oldMats;
  private final List<T> d_newMats;
  private final Function<T, K> d_keyMaker;

  /**
   * Seeds only the list of existing objects; the key map is built on the first call to add, so
   * keys are computed late and never if nothing is added.
   */
  public NewObjCache(Collection<? extends T> objs, Function<T, K> keyMaker)
    {
    d_oldMats = new ArrayList<T>(objs);
    d_newMats = new ArrayList<T>();
    d_matMap = null;
    d_keyMaker = keyMaker;
    }

  /**
   * Adds the specified object.
   * <p>
   * @return the object actually added. If an object with the same key has already been added, it will be returned
   *         instead of the supplied object.
   */
  public T add(T obj)
    {
    // Null until the first add; existing objects are keyed here, and a later one with the same key
    // replaces an earlier one in the map.
    if (d_matMap == null)
      {
      d_matMap = new HashMap<>();
      for (T obj1 : d_oldMats)
        d_matMap.put(d_keyMaker.apply(obj1), obj1);
      }

    K key = d_keyMaker.apply(obj);

    T actualObj = d_matMap.get(key);
    // A key already present, from an existing or an earlier added object, returns that object and
    // leaves the added list unchanged.
    if (actualObj == null)
      {
      actualObj = obj;
      d_matMap.put(key, actualObj);
      d_newMats.add(obj);
      }

    return actualObj;
    }

  public List<T> getAddedObjects()
    {
    // Holds only objects that found no match, in the order they were added; the live list is
    // returned, not a copy.
    return d_newMats;
    }
  }
