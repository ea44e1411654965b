/*
 * Static helpers over the tree of IPyroObject nodes, linked upward by getParent and downward by
 * getMembers. Upward walks give root-first paths, typed ancestor iteration, the common parent of a
 * set of nodes, and the node just below a PyroMod. Downward walks run through DeepCollection, a
 * lazy view whose DeepIterator performs a depth-first traversal. That traversal returns objects
 * matching a class and a predicate, and still descends into the members of objects it rejects.
 */
package eltabex.domain;

import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

public class Hierarchy
{
    /**
     * The iterator starts at obj's parent, so obj itself is never returned even if it is of the
     * given type.
     */
    public static <T extends IPyroObject> Iterator<T> iterateParents( Class<T> type,
	IPyroObject obj )
    {
	return new ParentIterator<T>( type, obj );
    }


    /**
      * @return  An identity set containing the objects of the source collection.
     **/
    public static Set<IPyroObject> getParents( Collection<? extends IPyroObject> objs )
    {
	// The result holds the given objects themselves, not their parents; duplicates by identity are
	// stored once.
	Set<IPyroObject> parents = new LinkedIdentityHashSet<IPyroObject>();
	for ( IPyroObject obj : objs ) {
	    parents.add( obj );
	}

	return parents;
    }


    /**
     * Counts obj itself as a descendant of parent, so isDescendent(x, x) is true; it is false when
     * obj is null.
     */
    public static boolean isDescendent( IPyroObject parent, IPyroObject obj )
    {
	while (obj != null) {
	    if (obj == parent)
		return true;
	    obj = obj.getParent();
	}
	return false;
    }


    /**
      * Given collection of nodes belonging to same tree, find first common parent of
      * all nodes.<P>
      *
      * @return  The common parent, or null if objects are not from same tree hierarchy.
     **/
    public static IPyroObject getCommonParent( Collection<? extends IPyroObject> objs )
    {
	if (objs.isEmpty())
	    return null;

	// The search starts from the first object's parent (index length - 2), so a single object
	// yields its parent, and a lone root yields null.
	Iterator<? extends IPyroObject> iter = objs.iterator();
	IPyroObject root = iter.next();
	IPyroObject[] basePath = getPath( root );
	int treeNum = basePath.length - 2;
	while (iter.hasNext() && treeNum >= 0) {
	    root = iter.next();
	    // Each further object moves the candidate up until the candidate is an ancestor of it. For
	    // example, with base path [R, A, B] the candidate starts at A, and a sibling of A under R
	    // moves it to R. If the candidate falls past R, the objects are in different trees.
	    while (treeNum >= 0 && !isDescendent(basePath[treeNum], root))
		--treeNum;
	}
	
	if (treeNum >= 0)
	    return basePath[treeNum];
	return null;
    }


    /**
      * Get the path from the root to this node.  Root is the first element of path,
      * and target node or obj is last.
     **/
    public static IPyroObject[] getPath( IPyroObject obj )
    {
	// For a path R -> A -> B, getPath(B) returns [R, A, B].
	return getPath( obj, null, false );
    }


    /**
     * Climbing stops at terminate, which is included only when includeTerm is true. For R -> A ->
     * B, getPath(B, A, false) gives [B] and getPath(B, A, true) gives [A, B]; if terminate is not
     * an ancestor, the full path to the root is returned.
     */
    public static IPyroObject[] getPath( IPyroObject obj, IPyroObject terminate, boolean includeTerm )
    {
	List<IPyroObject> list = new ArrayList<IPyroObject>();
	getPath( list, obj, terminate, includeTerm );
	return list.toArray( new IPyroObject[list.size()] );
    }
    
    
    /**
     * Recursion runs up to the root (or terminate) before adding, so ancestors are appended before
     * obj and the list ends up root-first.
     */
    private static void getPath( List<IPyroObject> list, IPyroObject obj, IPyroObject terminate, boolean includeTerm )
    {
	if (obj != terminate) {
	    IPyroObject parent = obj.getParent();
	    if (parent != null)
		getPath( list, parent, terminate, includeTerm );
	    list.add(obj);
	}
	if (obj == terminate && includeTerm)
	    list.add(obj);
    }
    
    
    /**
     * @return  The object used to attach to the mod object (but may be several levels up obj).
     **/
    public static <T extends IPyroObject> IPyroObject getCategoryRoot( T obj )
    {
	// Walks up keeping the previous node. The result is the ancestor-or-self whose parent is a
	// PyroMod, or null when no PyroMod lies above obj.
	IPyroObject lowest = obj;
	IPyroObject iter = lowest.getParent();
	while (iter != null) {
	    if (iter instanceof PyroMod)
		return lowest;
	    lowest = iter;
	    iter = lowest.getParent();
	}
	return null;
    }


    /**
      * Flattens the objects recursively, leaving out composites.
     **/
    public static Collection<IPyroObject> flattenComposites( Collection<?> objs )
    {
        // Composites are left out of the result, but their members are still visited, because
        // DeepIterator descends into rejected objects.
        return flatten( objs, IPyroObject.class, CompositeFilter.INSTANCE );
    }



    /**
     * Returns a live view: each iteration walks the source collection again, so later changes to
     * the tree show up.
     */
    public static <T> Collection<T> flatten( Collection<?> objs, Class<T> type )
    {
        return new DeepCollection<T>( objs, type, Predicates.alwaysTrue() );
    }


    /**
     * filter is applied only after the type check passes, so it only ever sees instances of type.
     */
    public static <T> Collection<T> flatten( Collection<?> objs, Class<T> type, Predicate<? super T> filter )
    {
        return new DeepCollection<T>( objs, type, filter );
    }



    /**
      * Iterates the ancestors of an object that are of the given type.
     **/
    public static class ParentIterator<T extends IPyroObject>
	implements Iterator<T>
    {
	/**
	 * d_nextParent holds the next match found in advance; null marks the end.
	 */
	private Class<T> d_parentType;
	private T d_nextParent = null;

	public ParentIterator( Class<T> type, IPyroObject obj )
	{
	    d_parentType = type;
	    prefetchNext( obj );
	}

	/**
	 * Starts from obj's parent and climbs past ancestors that are not of the wanted type.
	 */
	private void prefetchNext( IPyroObject obj )
	{
	    obj = obj.getParent();
	    while (obj != null && !d_parentType.isInstance(obj))
		obj = obj.getParent();

	    if (obj == null)
		d_nextParent = null;
	    else {
		d_nextParent = (T) obj;
	    }

	}

	public boolean hasNext() { return d_nextParent != null; }

	/**
	 * Returns the prefetched parent and searches from it for the next one, so hasNext must be true
	 * before calling.
	 */
	public T next()
	{
	    T obj = d_nextParent;
	    prefetchNext( d_nextParent );
	    return obj;
	}

	public void remove()
	{
	    throw new UnsupportedOperationException();
	}
    }


    /**
     * Pre-order depth-first walk. Each stack entry is the iterator of one level: the source
     * collection at the bottom, member lists above it.
     */
    private static class DeepIterator<T>
        implements Iterator<T>
    {
        private final Class<T> d_typeFilter;
        private final Predicate<? super T> d_filter;
        private final Deque<Iterator<?>> d_iteratorStack;
        private T d_nextObj;

        public DeepIterator( Collection<?> objs, Class<T> type, Predicate<? super T> filter )
        {
            d_typeFilter = type;
            d_filter = filter;

            d_iteratorStack = new ArrayDeque<Iterator<?>>();
            d_iteratorStack.push( objs.iterator() );

            prefetchNext();
        }

        /**
         * Afterwards either d_nextObj holds the next match and the stack is non-empty, or the
         * stack is empty; hasNext relies on this.
         */
        private void prefetchNext()
        {
            while (!d_iteratorStack.isEmpty()) {
                Iterator<?> it = d_iteratorStack.peek();
                while (it.hasNext()) {
                    boolean validObj = false;
                    Object obj = it.next();
                    // The type is checked before the cast, so the predicate never sees an object
                    // of the wrong type.
                    if (d_typeFilter.isInstance(obj) && d_filter.test((T) obj)) {
                        d_nextObj = (T) obj;
                        validObj = true;
                    }

                    Collection<? extends Object> members;
                    if (obj instanceof IPyroObject)
                        members = ((IPyroObject) obj).getMembers();
                    else members = Collections.EMPTY_LIST;

                    // Children are pushed whether or not the object matched, and the inner loop
                    // continues with the child iterator. A rejected composite's members are
                    // therefore still visited.
                    if (!members.isEmpty())
                        d_iteratorStack.push( it = members.iterator() );
                    // Returning only after pushing the children makes the next call resume inside
                    // this object's members.
                    if (validObj)
                        return;
                }
                // The top iterator is exhausted, so the walk returns to the parent level's
                // iterator.
                d_iteratorStack.pop();
            }
        }

        /**
         * By the prefetch invariant, a non-empty stack means a match is waiting in d_nextObj.
         */
        @Override
        public boolean hasNext()
        {
            return !d_iteratorStack.isEmpty();
        }

        @Override
        public T next()
        {
            T obj = d_nextObj;
            prefetchNext();
            return obj;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * A collection view over the flattened objects; nothing is copied, and each iterator walks
     * d_objs afresh.
     */
    public static class DeepCollection<T>
        extends AbstractCollection<T>
    {
        /**
         * -1 means not counted yet. The count is taken once by a full iteration and then reused.
         */
        private int d_size = -1;

        private final Class<T> d_typeFilter;
        private final Predicate<? super T> d_filter;
        private final Collection<?> d_objs;

        /**
         * Wraps a single root object in a one-element list.
         */
        public DeepCollection( Object obj, Class<T> type, Predicate<? super T> filter )
        {
            this( Arrays.asList(obj), type, filter );
        }

        public DeepCollection( Collection<?> objs, Class<T> type, Predicate<? super T> filter )
        {
            d_typeFilter = type;
            d_filter = filter;
            d_objs = objs;
        }

        @Override
        public Iterator<T> iterator()
        {
            return new DeepIterator<T>( d_objs, d_typeFilter, d_filter );
        }

        @Override
        public int size()
        {
            if (d_size == -1) {
                d_size = 0;
                Iterator it = iterator();
                while (it.hasNext()) {
                    ++d_size;
                    it.next();
                }
            }
            return d_size;
        }

        @Override
        public boolean isEmpty()
        {
            // Only asks for the first match, so it stops at the first matching object instead of
            // counting all of them.
            return !iterator().hasNext();
        }

        /**
         * An object that fails the type or filter test is never reported, even when it lies in the
         * tree.
         */
        @Override
        public boolean contains( Object obj )
        {
            if (!d_typeFilter.isInstance(obj) || !d_filter.test((T) obj))
                return false;
                
            // A Set source answers top-level membership with its own contains; a plain collection
            // is compared by identity. Either way the search then goes down through members.
            if (d_objs instanceof Set) {
                if (d_objs.contains(obj))
                    return true;

                for ( Object rootObj : d_objs ) {
                    if (containsDeep(rootObj, obj))
                        return true;
                }
            }
            else {
                for ( Object rootObj : d_objs ) {
                    if (rootObj == obj || containsDeep(rootObj, obj))
                        return true;
                }
            }

            return false;
        }

        /**
         * Identity search through members. A Composite root answers through its own containsDeep
         * instead of walking its members here.
         */
        private static boolean containsDeep( Object root, Object obj )
        {
            if (!(obj instanceof IPyroObject))
                return false;

            if (root instanceof Composite)
                return ((Composite) root).containsDeep((IPyroObject) obj);

            if (root instanceof IPyroObject)
                for ( IPyroObject child : ((IPyroObject) root).getMembers() )
                    if (child == obj || containsDeep(child, obj))
                        return true;

            return false;
        }

        @Override
        public boolean containsAll( Collection<?> objs )
        {
            return super.containsAll( objs );
        }
    }


    /**
     * Rejects Composite instances; INSTANCE is a shared raw-typed predicate that flattenComposites
     * uses.
     */
    public static class CompositeFilter<T>
        implements Predicate<T>
    {
        public static final CompositeFilter INSTANCE = new CompositeFilter();

        @Override
        public boolean test( T obj )
        {
            return !(obj instanceof Composite);
        }
    }

}
