/*
 * Static helpers shared across the model. They filter, sort and search collections, and find
 * category roots, names and delete permission through TVEntryPoints. They also check new names
 * against a PyroMod's name registry, build a background-image transform from drawing bounds, and
 * compare maps and sets element by element. keepIfNullOr and keepOnlyNull both delegate to keepIf,
 * and validateName relies on isKeyedByName and the registry returned by mod.getNames.
 */
package eltabex.util;

import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.image.Image;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

public class Util
  {
  /** keeps only elements satisfying the supplied predicate. */
  public static <T> boolean keepIf(Collection<T> c, Predicate<? super T> f)
    {
    // Comparing by identity with the predicates from Predicates skips the scan. Always-true leaves
    // the collection untouched and reports no change. Always-false clears it and reports a change
    // only if it held anything.
    if (f == Predicates.alwaysTrue())
      return false;
    if (f == Predicates.alwaysFalse())
      {
      boolean changed = !c.isEmpty();
      c.clear();
      return changed;
      }

    boolean changed = false;
    // Removing through the iterator avoids changing the collection behind the loop. The result is
    // true as soon as at least one element is removed.
    for (Iterator<T> it = c.iterator(); it.hasNext();)
      {
      if (!((Predicate<T>) f).test(it.next()))
        {
        it.remove();
        changed = true;
        }
      }
    return changed;
    }

  public static <T, U> boolean keepIfNullOr(Collection<T> c, Class<U> type)
    {
    // isInstance rejects null, so the null-keeping delegate is what preserves null elements here.
    return keepIfNullOr(c, o -> type.isInstance(o));
    }

  /** Keeps only null elements or values satisfying the supplied predicate. */
  public static <T> boolean keepIfNullOr(Collection<T> c, Predicate<? super T> f)
    {
    return keepIf(c, t -> t == null || ((Predicate<T>) f).test(t));
    }

  public static boolean keepOnlyNull(Collection<?> c)
    {
    // Example: [a, null, b] becomes [null] and the call returns true.
    return keepIf(c, t -> t == null);
    }

  /** @return the objects of the given type, in order */
  public static <T> List<T> filter(Collection<?> objs, Class<T> type)
    {
    // The result is copied into a new ArrayList, so the caller gets its own list.
    return new ArrayList<T>(theUtil.filter(objs, type));
    }

  public static BGImageXform createDxfImageTransform(Image image, Rectangle2D dwgBounds, Unit imageUnit,
      UnitDouble imageResolution)
    {
    int imagePixelWidth = image.getWidth();
    int imagePixelHeight = image.getHeight();
    // When the image reports zero pixels in a direction, the drawing bounds' size in that
    // direction, truncated to int, is used instead.
    if (imagePixelWidth == 0)
      imagePixelWidth = (int) dwgBounds.getWidth();
    if (imagePixelHeight == 0)
      imagePixelHeight = (int) dwgBounds.getHeight();
    // Places the drawing origin in pixel coordinates. For example, minX -50 over a width of 200
    // with 400 pixels gives -50 / 200 * -400 = 100.
    Point2d imageRotationCenterInCorner = new Point2d(
      dwgBounds.getMinX() / dwgBounds.getWidth() * -imagePixelWidth,
      dwgBounds.getMinY() / dwgBounds.getHeight() * -imagePixelHeight);

    // The image resolution is taken in metres as the z coordinate, and the drawing width is
    // converted from imageUnit to metres.
    BGImageXform d = new BGImageXform(imageRotationCenterInCorner, new Point3d(0, 0, imageResolution.getValue(
        SI.METER)), new Point2d(0, 0), new Point2d(imagePixelWidth, 0), UnitDouble.convert(dwgBounds.getWidth(),
            imageUnit, SI.METER), 0);
    return d;
    }

  public static void assignFinalField(Object object, String fieldName, Object newValue) throws SecurityException,
      NoSuchFieldException, IllegalArgumentException, IllegalAccessException
    {
    // getField finds only public fields, including inherited ones. Accessibility is switched on
    // just for the set and switched off again afterwards.
    Field field = object.getClass().getField(fieldName);
    field.setAccessible(true);
    field.set(object, newValue);
    field.setAccessible(false);
    }

  public static <T extends IPyroObject> Collection<? extends T> getAllObjects(PyroMod mod, Class<T> type,
      Predicate<T> bounds, boolean doesHaveSubCategories)
    {
    Composite root = getCategoryRoot(mod, type);
    // With no matching category root, an empty list is returned rather than null.
    if (root == null)
      return Collections.EMPTY_LIST;
    return root.flatten(type, bounds);
    }

  public static Composite getCategoryRoot(PyroMod mod, Class<? extends IPyroObject> c)
    {
    // Returns the first top-level Composite, in the model's member order, whose element type is
    // the requested class or a supertype of it.
    for (IPyroObject obj : mod.getMembers())
      if (obj instanceof Composite && ((Composite) obj).getType().isAssignableFrom(c))
        return (Composite) obj;
    return null;
    }

  public static String getCatName(IPyroObject obj)
    {
    return TVEntryPoints.ep(obj).getCategoryName();
    }

  public static String getName(IPyroObject obj)
    {
    return TVEntryPoints.ep(obj).getName(obj);
    }

  public static boolean canDelete(PyroMod mod, Object obj)
    {
    if (obj instanceof IPyroObject)
      {
      IPyroObject parent = ((IPyroObject) obj).getParent();
      // Whether the object can be deleted is decided by the parent's tree-view entry point, which
      // receives both the parent and the object.
      if (parent != null)
        return TVEntryPoints.ep(parent).canDelete(mod, parent, obj);
      }
    // Objects without a parent, or that are not eltabex objects, can never be deleted here.
    return false;
    }

  public static String validateName(PyroMod mod, INamed namedObj, String name) throws Exception
    {
    // Trimming first makes "  A " and "A" the same name, and makes whitespace-only input count as
    // empty.
    name = name.trim();

    if (name.isEmpty())
      throw new Exception(Intl.intl("Empty names are not allowed."));

    // Keeping the object's current name skips the registry check, so renaming an object to its own
    // name never reports a conflict.
    if (namedObj.getName().equals(name))
      return name;

    Object categoryRoot = TVEntryPoints.ep(namedObj).getCategoryRoot(mod, namedObj);
    // A clash is reported only when three things hold: the category root is a Composite, the
    // object's name registry disallows duplicates, and the name is already registered.
    if (categoryRoot instanceof Composite && isKeyedByName(mod, categoryRoot, namedObj)
        && mod.getNames(namedObj).isRegistered(name))
      throw new Exception(String.format(Intl.intl("The name, \"%s,\" is already in use."), name));

    return name;
    }

  public static boolean isKeyedByName(PyroMod mod, Object owner)
    {
    return !mod.getNames(owner).getAllowsDuplicates();
    }

  public static boolean isKeyedByName(PyroMod mod, Object owner, Object namedObj)
    {
    // The registry is looked up from namedObj, and the owner argument is not consulted.
    return !mod.getNames(namedObj).getAllowsDuplicates();
    }

  public static Set<String> getNames(Collection<?> objs)
    {
    // Only INamed members contribute. Repeated names collapse to one, and the set keeps no order.
    Set<String> result = new HashSet<>();
    for (INamed named : theUtil.filter(objs, INamed.class))
      result.add(named.getName());
    return result;
    }

  public static <T extends IPyroObject> List<T> sort(Composite<? extends T> composite)
    {
    return sort(composite.flatten());
    }

  /** sorts the supplied collection and returns the sorted copy. */
  public static <T extends IPyroObject> List<T> sort(Collection<? extends T> objs)
    {
    List<T> d = new ArrayList<>(objs);
    // Sorting happens on a copy, so the input collection is left unchanged.
    Collections.sort(d, new NamedSorter()); // this sorter requires that items are named objects.
    return d;
    }

  public static <T> List<T> sort(Collection<? extends T> objs, Comparator<T> sorter)
    {
    ArrayList<T> d = new ArrayList<>(objs);
    Collections.sort(d, sorter);
    return d;
    }

  public static <T> int indexOf(Collection<? extends T> objs, T obj)
    {
    int index = 0;
    for (T t : objs)
      {
      // Matches by reference, not by equals, and returns the position in iteration order, or -1
      // when the object is absent.
      if (t == obj)
        return index;
      index++;
      }
    return -1;
    }

  public static boolean identityMapsEqual(Map<?, ?> map0, Map<?, ?> map1)
    {
    if (map0.size() != map1.size())
      return false;

    // Each entry of map0 is searched for linearly in map1, with keys matched by equals and values
    // compared with theUtil.equal. The cost therefore grows with the product of the map sizes.
    for (Map.Entry<?, ?> entry0 : map0.entrySet())
      {
      Object matchedKey = null;
      Object matchedValue = null;
      for (Map.Entry<?, ?> entry1 : map1.entrySet())
        {
        if (entry0.getKey().equals(entry1.getKey()))
          {
          matchedKey = entry1.getKey();
          matchedValue = entry1.getValue();
          break;
          }
        }
      if (matchedKey == null)
        return false;
      if (!theUtil.equal(entry0.getValue(), matchedValue))
        return false;
      }

    return true;
    }

  public static boolean identitySetsEqual(Set<?> set0, Set<?> set1)
    {
    if (set0.size() != set1.size())
      return false;

    // The sets count as equal when their sizes match and every element of set0 has a theUtil.equal
    // partner in set1.
    for (Object a : set0)
      {
      boolean found = false;
      for (Object d : set1)
        {
        if (theUtil.equal(a, d))
          {
          found = true;
          break;
          }
        }
      if (!found)
        return false;
      }

    return true;
    }

  public static boolean isExclusive(Collection<?> values, Class<?>... types)
    {
    // A single type is passed to the filter directly, while several types are wrapped in one
    // TypeFilter.
    if (types.length == 1)
      return theUtil.filter(values, types[0]).isExclusive();
    return theUtil.filter(values, new TypeFilter(types)).isExclusive();
    }

  public static boolean containsAny(Collection<?> c, Object... items)
    {
    // Returns true at the first item found in c, and an empty items array gives false.
    for (Object object : items)
      if (c.contains(object))
        return true;
    return false;
    }
  }
