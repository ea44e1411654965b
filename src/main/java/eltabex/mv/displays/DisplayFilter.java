/*
 * Keeps one rejection predicate per class and answers whether an object, or a whole type, is
 * filtered out. Filters found along a class's superclass and interface hierarchy are cached per
 * class, and every change clears that cache and passes the changed class to the notification.
 */
package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theObservable;

public class DisplayFilter extends theObservable
{
   /**
    * Keyed by the exact class a filter was registered for, while d_cachedFilters holds the
    * flattened hierarchy list for each class that has been queried.
    */
   private final Map<Class<?>, Predicate<?>> d_filters = new HashMap<>();
   private final Map<Class<?>, Predicate<?>[]> d_cachedFilters = new HashMap<>();

   public void changed(Class<?> toReject)
   {
      // The cache is cleared before notifying, so observers that query during the notification see
      // the new filters.
      clearCache();
      setChanged();
      tryFireNotification(toReject);
   }

   public <T> void registerFilter(Class<T> c, Predicate<? super T> filter)
   {
      assert filter != null : "Filter must not be null. To remove a filter, use the method, removeFilter.";

      Predicate<?> old = d_filters.put(c, filter);
      // The first registration always notifies, since equals(null) is false, but re-registering an
      // equal predicate is silent.
      if (!filter.equals(old))
         changed(c);
   }

   public <T> void filterAllOfType(Class<T> c)
   {
      registerFilter(c, Filters.rejectAll(c));
   }

   public <T> void removeFilter(Class<T> c)
   {
      if (d_filters.remove(c) != null)
         changed(c);
   }

   public <T> boolean isFilteringAllOf(Class<T> c)
   {
      Predicate<?>[] filters = getHierarchyFilters(c);
      for (Predicate<?> f : filters)
         if (f == Predicates.alwaysFalse())
            return true;
      return false;
   }

   private void clearCache()
   {
      d_cachedFilters.clear();
   }

   public boolean filter(Object o)
   {
      return filter(o, o.getClass());
   }

   private boolean filter(Object o, Class<?> c)
   {
      Predicate<Object>[] filters = getHierarchyFilters(c);

      for (Predicate<Object> f : filters)
      {
         // True means the object is filtered out. One rejecting predicate anywhere in the
         // hierarchy suffices, and a class with no filters yields false.
         if (!f.test(o))
            return true;
      }

      return false;
   }

   @SuppressWarnings("unchecked")
   private Predicate<Object>[] getHierarchyFilters(Class<?> c)
   {
      Predicate<Object>[] filters = (Predicate<Object>[]) d_cachedFilters.get(c);

      if (filters == null)
      {
         List<Predicate<Object>> hierarchyFilters =
            new ArrayList<Predicate<Object>>();
         getHierarchyFilters(c, hierarchyFilters);
         filters = hierarchyFilters.toArray(new Predicate[hierarchyFilters.size()]);
         d_cachedFilters.put(c, filters);
      }

      return filters;
   }

   @SuppressWarnings("unchecked")
   private void getHierarchyFilters(Class<?> c, List<Predicate<Object>> out)
   {
      Predicate<Object> self = (Predicate<Object>) d_filters.get(c);
      if (self != null)
         out.add(self);

      Class<?> superClass = c.getSuperclass();
      if (superClass != null)
         getHierarchyFilters(superClass, out);

      Class<?>[] ifaces = c.getInterfaces();
      for (Class<?> iface : ifaces)
         getHierarchyFilters(iface, out);
   }
}
