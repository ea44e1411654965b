/*
 * Builds a reverse-reference index over a model's object graph and answers "who refers to this"
 * queries from it. start walks everything reachable from one root: takeSnapshot and add recurse
 * through the links that IDirectDependent objects report, composite members, collection and map
 * contents, array elements and reflected instance fields. An object gets a parent-entry set in
 * d_map only when some path from it reaches an interesting object. Each object that referred to it
 * is recorded there as a DirectEntry with its link kind, or as an IndirectEntry. The query methods
 * then climb these parent entries, so the snapshot must be taken before they are called.
 */
package eltabex.domain.dependencies;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class DepSnapshot {

    /**
     * Identity-keyed, in visit order. A null value means the object was visited and reaches
     * nothing interesting, or is still being walked. A set, possibly empty, means it does reach
     * one, and the set holds the objects that refer to it.
     */
    private final Map<Object, Set<IParentEntry>> d_map;
    /**
     * When empty, every IPyroObject counts as interesting.
     */
    private final Set<?> d_interestingDepOns;
    /**
     * Holds, for each class, the declared instance fields worth reading. It is filled lazily, so
     * each class is reflected over once per snapshot.
     */
    private Map<Class, List<Field>> d_fieldCache = new HashMap<Class, List<Field>>();

    /**
     * Keeps instance fields whose declared type is not skippable and that lack SkipDep. A field
     * declared as Object still passes, and its runtime value is checked later by checkTypeAndAdd.
     */
    private static final Predicate<Field> s_fieldFilter =
        field ->
            !Modifier.isStatic(field.getModifiers()) &&
            !isSkippable(field.getType()) && !field.isAnnotationPresent(SkipDep.class);
    
    private static final Function<Class, List<Field>> s_fieldFunc =
        (final Class c) -> new ArrayList<Field>(theUtil.filter(Arrays.asList(c.getDeclaredFields()), s_fieldFilter));

    /** when looking through fields, skip classes that match these */
    private static final Set<? extends Class> s_skipClazzes = Sets.fromArrayHS(String.class,
            Boolean.class, boolean.class, Character.class, char.class, Byte.class, byte.class,
            Short.class, short.class, Integer.class, int.class, Long.class, long.class,
            Float.class, float.class, Double.class, double.class, EltaBex.class);

    /**
     * Creates a snapshot in which only reverse references reaching objects of
     * type <code>IPyroObject</code> will be returned. 
     */
    public DepSnapshot() {
        this(Collections.EMPTY_LIST);
    }

    /**
     * Creates a snapshot that will only record reverse references to objects in
     * <code>interestingDepOns</code>.
     *
     * @param interestingDepOns only dependencies from this list will be in the snapshot
     */
    public DepSnapshot(Collection<?> interestingDepOns) {
        d_map = new LinkedIdentityHashMap<Object, Set<IParentEntry>>();

        // A Set is used as given, so its own equality decides membership. Any other non-empty
        // collection is copied into an identity set, and an empty one becomes the shared empty
        // set.
        d_interestingDepOns =
            (interestingDepOns instanceof Set) ?
            (Set<?>)interestingDepOns :
            interestingDepOns.isEmpty() ?
            Collections.EMPTY_SET :
            new IdentityHashSet<Object>(interestingDepOns);
    }

    /**
     * Starts the snapshot at <code>eltabex</code> object
     */
    public void start(PyroMod mym, Serialized eltabex) {
        theTimer t = new theTimer();

        // The root is added with the model as its source. Because takeSnapshot returns false for
        // any PyroMod, the model itself never enters the map.
        add(mym, eltabex, DLink.WEAK);

        System.out.println("DepSnapshot: " + t.curr());
    }

    /**
     * @return <code>true</code> if <code>target</code> has been added to the
     * snapshot, <code>false</code> otherwise.
     */
    private boolean add(Object source, Object target, DLink link) {
        if (target == null)
            return false;

        assert source != null;

        // Walks the target first. Only when it reaches something interesting does its set exist,
        // and only then is the source recorded as one of its parents.
        boolean ret = takeSnapshot(target);

        if (ret) {
            Set<IParentEntry> snap = d_map.get(target);

            assert snap != null;

            if (source instanceof IDirectDependent) {
                // DirectEntry equality looks only at the source, so a set holds one entry per
                // source. A WEAK link is kept only if that source has no entry yet, while any
                // other link replaces the old entry and moves it to the end. Example: if S reports
                // WEAK and then another kind, the entry holds the other kind; in the reverse
                // order, the later WEAK link is ignored.
                DirectEntry e = new DirectEntry(link, (IDirectDependent)source);
                
                // this enforces the ordering - last one wins
                if (link != DLink.WEAK)
                    snap.remove(e);
                
                snap.add(e);
                
            } else
                snap.add(new IndirectEntry(source));
        }

        return ret;
    }

    public boolean takeSnapshot(final Object o) {
        // A PyroMod is never walked or recorded. A repeat visit answers from the map: it is true
        // only if the object already has a set.
        if (o instanceof PyroMod)
            return false;
        else if (d_map.containsKey(o))
            return d_map.get(o) != null;

        // register the object before descending so that cycles terminate; while it is walked it
        // counts as reaching nothing, so a cycle back to it marks nothing as interesting
        d_map.put(o, null);

        // The object counts by itself when it is in the interesting set, or, when no set was
        // given, when it is any IPyroObject.
        boolean ret =
            (d_interestingDepOns.isEmpty() && o instanceof IPyroObject) ||
            d_interestingDepOns.contains(o);

        if (o instanceof IDirectDependent) {
            // The object reports its own links into a DepList, and each target is added with this
            // object as source and with the reported link kind. Using |= keeps walking after a
            // hit, so every parent still gets recorded.
            DepList list = new DepList((IDirectDependent)o);
            ((IDirectDependent)o).takeDepSnapshot(list);
            
            for (Pair<DLink, Object> p: list.getLinks())
                ret |= add(o, p.v2, p.v1);
        }

        // Composite members are walked with takeSnapshot directly. No parent entry naming the
        // composite is made for them; they only decide whether the composite itself is kept.
        if (o instanceof Composite) {
            for (Object obj: ((Composite)o).getMembers())
                ret |= takeSnapshot(obj);
        } else if (!(o instanceof IDirectDependent) && o instanceof Collection) {
            // Collections and maps are opened here only when they are not IDirectDependent. An
            // IDirectDependent collection falls through to the field walk below.
            for (Object obj: (Collection<?>)o)
                ret |= checkTypeAndAdd(o, obj); 
        } else if (!(o instanceof IDirectDependent) && o instanceof Map) {
            // The non-short-circuit | walks the value even when the key already reached something.
            for (Map.Entry<?,?> e: ((Map<?,?>)o).entrySet())
                ret |= checkTypeAndAdd(o, e.getKey()) | checkTypeAndAdd(o, e.getValue());
        } else if (o.getClass().isArray()) {
            // An array whose component type is skippable, such as int or String, is not scanned.
            // For an Object array, each element is checked by its runtime class instead.
            if (!isSkippable(o.getClass().getComponentType())) {
                for (int i = 0, len = Array.getLength(o); i < len; i++)
                    ret |= checkTypeAndAdd(o, Array.get(o, i));
            }
        } else {
            try {
                // Reads the cached fields of the class and then of each superclass in turn. Any
                // IDirectDependent that is not a composite or an array also ends up here after its
                // reported links.
                Class current = o.getClass();
                
                // Classes of the Java runtime's named modules hold no model references and refuse
                // reflective access, so the walk stops at them.
                while (current != null && !current.getModule().isNamed()) {
                    for (Field f: d_fieldCache.computeIfAbsent(current, s_fieldFunc)) {
                        // Access is opened only for the read, and closed again if it was closed
                        // before.
                        boolean acc = f.isAccessible();
                        
                        if (!acc)
                            f.setAccessible(true);
                        
                        Object field = f.get(o);
                        
                        if (!acc)
                            f.setAccessible(false);
                        
                        if (field == null)
                            continue;
                        
                        ret |= checkTypeAndAdd(o, field);
                    }
                
                    current = current.getSuperclass();
                }
            } catch (IllegalAccessException e) {
                // On failure the trace is printed and, with assertions enabled, an AssertionError
                // follows. Otherwise the walk keeps whatever it found so far.
                e.printStackTrace();
                
                assert false;
            }
        }

        // A dead end stays null, so later visits return false at once.
        if (ret)
            d_map.put(o, new LinkedHashSet<IParentEntry>());
        
        return ret;
    }
    private boolean checkTypeAndAdd(Object o, Object f) {
        // Null values and values whose runtime class is skippable are dropped. Any other value is
        // added with a WEAK link from o.
        return isSkippable(f) ? false : add(o, f, DLink.WEAK);
    }

    private static boolean isSkippable(Object o) {
        return o == null || isSkippable(o.getClass());
    }
    private static boolean isSkippable(Class c) {
        // Boxed and primitive types, String, EltaBex, and any subtype of IGeom, IGeomNode or
        // IElemSource are never walked, so geometry is not searched for references.
        return s_skipClazzes.contains(c) ||
            IGeom.class.isAssignableFrom(c) ||
            IGeomNode.class.isAssignableFrom(c) ||
            IElemSource.class.isAssignableFrom(c);
    }

    /**
     * Finds all the objects of type <code>type</code> that are ancestors of <code>o</code>.
     */
    public <T> Set<T> findAllDependents(final Class<T> type, Object o) {
        final Set<T> ret = new LinkedIdentityHashSet<T>();
        
        findAllDependents(new TypeFilter(type), o, ret);
        
        return ret;
    }
    public Set<Object> findAllDependents(final Predicate<Object> filter, Object o) {
        final Set<Object> ret = new LinkedIdentityHashSet<Object>();
        
        findAllDependents(filter, o, ret);
        
        return ret;
    }
    /**
     * Climbs depth-first from o through the parent entries. A source that passes filter is
     * collected and not climbed past; any other source is climbed once, which visited ensures. o
     * itself is never tested. Example: if C refers to B and B refers to o, and only C passes, the
     * result is {C}.
     */
    public void findAllDependents(final Predicate<Object> filter, Object o, Set ret) {
        Set visited = new LinkedIdentityHashSet();
        Deque deque = new ArrayDeque();
        
        deque.addLast(o);
        visited.add(o);
        
        while (!deque.isEmpty()) {
            Object curr = deque.removeLast();
            Set<IParentEntry> dependents = d_map.get(curr);
            
            // An object with no set is a dead end or was never walked, so it has no recorded
            // parents.
            if (dependents == null)
                continue;
            
            for (IParentEntry e: dependents) {
                Object obj = e.getSource();
                
                if (filter.test(obj))
                    ret.add(obj);
                else if (visited.add(obj))
                    deque.addLast(obj);
            }
        }
    }

    /**
     * @returns set of <code>IPyroObject</code>s who have dependencies
     */
    public Set<IPyroObject> getAllDependedOn() {
        return theUtil.filter(d_map.keySet(), IPyroObject.class, new Predicate<IPyroObject>() {
            @Override
            public boolean test(IPyroObject o) {
                // Keeps only keys whose set exists and is non-empty. This leaves out dead ends,
                // and also objects such as composite members that were reached without a recorded
                // parent.
                Set<IParentEntry> snap = d_map.get(o);

                return snap != null && !snap.isEmpty();
            } } );
    }
    
    /**
     * @returns set of object that depend on <code>o</code>.
     */
    public Set<Dependency> getDependents(IPyroObject o) {
        Set<IParentEntry> snap = d_map.get(o);
        
        // Only direct entries become Dependency values; indirect entries are dropped. The second
        // function converts back, so the mapping is given in both directions.
        return snap == null || snap.isEmpty() ? Collections.EMPTY_SET :
            theUtil.map(theUtil.filter(snap, DirectEntry.class),
                        new Function<DirectEntry,Dependency>() {
                            @Override
                            public Dependency apply(DirectEntry de) {
                                return new Dependency(de.link, de.source);
                            } },
                        new Function<Dependency,DirectEntry>() {
                            @Override
                            public DirectEntry apply(Dependency de) {
                                return new DirectEntry(de.link, de.source);
                            } }, Dependency.class);
    }

    /**
     * Finds the 1st at every level that are of type <code>clazz</code>.
     */
    public <T> Set<T> getAncestors(Class<T> clazz, Object o) {
        // Climbs from o and stops each path at the first source of type clazz; sources that do not
        // match are pushed to climb further. Unlike findAllDependents, it keeps no visited set,
        // and o itself is not checked.
        Set<T> ret = new LinkedIdentityHashSet<T>();
        Deque stack = new ArrayDeque();

        stack.push(o);

        while (!stack.isEmpty()) {
            Object curr = stack.pop();
            Set<IParentEntry> dependents = d_map.get(curr);

            if (dependents != null)
                for (IParentEntry e: dependents) {
                    Object obj = e.getSource();

                    if (clazz.isInstance(obj))
                        ret.add(clazz.cast(obj));
                    else
                        stack.push(obj);
                }
        }

        return ret;
    }
    /**
     * Removes the snapshot entries for the given objects, so that they can be
     * retaken if requested.
     */
    public void removeMappings(final Collection<?> objs) {
        // The removed objects lose their parent sets, so a later takeSnapshot walks them again.
        // Entries that name them as a source in other objects' sets are kept.
        d_map.keySet().removeAll(objs);
    }

    private static interface IParentEntry {
        Object getSource();
    }

    /**
     * A parent that reported its link itself. Hash and equality use only the source's identity and
     * ignore the link, which is what lets add replace an entry.
     */
    private static class DirectEntry implements IParentEntry {

        public final IDirectDependent source;
        public final DLink link;

        public DirectEntry(DLink link, IDirectDependent source) {
            this.source = source;
            this.link = link;
        }

        public int hashCode() { return -1826424077 + System.identityHashCode(source); }
        public boolean equals(Object o) {
            return o == this || o instanceof DirectEntry && source == ((DirectEntry)o).source;
        }

        public Object getSource() { return source; }
    }
    /**
     * A parent found by scanning contents or fields, compared by the identity of the referring
     * object.
     */
    private static class IndirectEntry implements IParentEntry {

        public final Object obj;

        public IndirectEntry(Object obj) { this.obj = obj; }

        public int hashCode() { return System.identityHashCode(obj); }
        public boolean equals(Object o) {
            // An entry also compares equal to the very object it wraps.
            return o == this || o == obj ||
                o instanceof IndirectEntry && ((IndirectEntry)o).obj == obj;
        }

        public Object getSource() { return obj; }
    }
}
