package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.util.Util;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.MappedIterator;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * The purpose behind this class is to bundle various eltabex objects into cohesive groups
 * that may in turn be flattened down to get actual objects. Ideally speaking, groups allow one to quickly
 * set a single property of, for example, all materials, to a desired value.
 */
public class Composite<DataT extends IPyroObject> extends NamedPyroObject {
	
	// ***************
	// * INNER CLASS *
	// ***************
	
	public static final Object NON_UNIFORM = new Object();
	public static final Object NOT_SUPPORTED = new Object();
	
	public static interface IObjectProp<ObjT, PropT> {
		public abstract Class<ObjT> getType();
		
		public abstract void set(ObjT obj, PropT prop);
		
		public abstract Object get(ObjT obj);
		
		public abstract boolean equal(PropT val1, PropT val2);
	}
	
	public static abstract class AObjectProp<ObjT, PropT> implements IObjectProp<ObjT, PropT> {
		
		private final Class<ObjT> d_type;
		
		public AObjectProp(Class<ObjT> type) {
			this.d_type = type;
		}
		
		@Override
		public Class<ObjT> getType() {
			return this.d_type;
		}

		@Override
		public boolean equal(PropT a, PropT b) {
			return theUtil.equal(a, b);
		}
	}
	
	
	// ***********
	// * FIELDS  *
	// ***********

	static final long serialVersionUID = 1L;
	

	/**
	 * Members must be instances of d_type, or composites whose type is a subtype of it. add only
	 * logs a violation and still inserts the object.
	 */
	private Class<DataT> d_type;
	private Set<IPyroObject> d_members;

	
	// ***************
	// * CONSTRUCTOR *
	// ***************

	public Composite(String name, Class<DataT> t) {
		super(name);
		d_type = t;
		// An identity set keeps insertion order and treats distinct but equal objects as different
		// members.
		d_members = new LinkedIdentityHashSet();
	}

	// *************
	// * METHODS   *
	// *************
	

	/** Returns the type of this group; all members of this group are instances of this type */
	public Class<DataT> getType() {
		return d_type;
	}
	
	/**
	 * Used for legacy conversion to type-inclusive, rather than type-exclusive, composite
	 * @param type
	 */
	protected void legacySetType(Class<DataT> type) {
		d_type = type;
	}
	
	/** Overridden by subclasses whose members should not be serialized */
	protected boolean getSerializeMembersEnabled() {
		return true;
	}
	
	private void writeObject(ObjectOutputStream os) throws IOException {
		if (this.getSerializeMembersEnabled())
			os.defaultWriteObject();
		else {
			// The members are swapped for an empty set only while writing, then restored. The
			// stream gets an empty group, and the live object keeps its members.
			Set<IPyroObject> members = d_members;
			d_members = new LinkedIdentityHashSet();
			try {
				os.defaultWriteObject();
			} finally {
				d_members = members;
			}
		}
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException  {
		ois.defaultReadObject();
	}
	
	protected boolean addDefault(DataT obj) {
		// The object is added only if no member with the same name exists anywhere in the tree,
		// since get searches deep.
		if (get(Util.getName(obj)) == null) {
			add(obj);
			return true;
		}
		return false;
	}
	
	public Composite newGroup(String name) {
		// This is a shallow clone with a fresh empty member set, so the new group shares type and
		// settings but has no members.
		Composite copy = (Composite) super.clone();
		copy.d_members = new LinkedIdentityHashSet();
		copy.setName(name);
		return copy;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality is by identity, so two groups with the same name and members are still
		// different.
		return o == this;
	}
	
	@Override
	public Composite<DataT> clone() {
		return this.clone(true);
	}

	public Composite<DataT> clone(boolean deep) {
		try {
			Composite copy = (Composite) super.clone();
			if (deep) {
				// Each member is cloned and given this copy as parent, but no domain. The copy
				// must be placed in a domain before members register anywhere.
				copy.d_members = new LinkedIdentityHashSet(this.d_members.size());
				for (IPyroObject member : this.d_members) {
					IPyroObject mCopy = (IPyroObject) member.clone();
					mCopy.setDomain(null, copy);
					copy.d_members.add(mCopy);
				}
			} else
				copy.d_members = new LinkedIdentityHashSet();
			return copy;
		} catch (Throwable e) { throw rethrow(e); }
	}
	
	public DataT get(String name) {
		return this.find(name, d_type, true);
	}
	
	public List<DataT> getAll(String name) {
		return this.findAll(name, d_type, true);
	}
	
	public <T extends IPyroObject> T find(String name, Class<T> type, boolean deep) {
		Collection<T> values = deep ? this.flatten(type) : this.getMembers(type);
		// Returns the first match in iteration order, in flatten order when deep is set.
		for (T member : values)
			if (Util.getName(member).equals(name))
				return member;
		
		return null;
	}
	
	public <T extends IPyroObject> List<T> findAll(String name, Class<T> type, boolean deep) {
		List<T> res = new ArrayList();
		Collection<T> values = deep ? this.flatten(type) : this.getMembers(type);
		for (T member : values)
			if (Util.getName(member).equals(name))
				res.add(member);
		
		return res;
	}
	
	public boolean accept(IPyroObject obj) {
		// A composite is accepted when its type is a subtype of this group's type. For example, a
		// group of IPyroObject accepts a group of any narrower type.
		if (obj instanceof Composite)
			return d_type.isAssignableFrom(((Composite) obj).getType());
		else
			return d_type.isInstance(obj);
	}
	
	/**
	 * Reorders members of this group by the supplied list. Assumes that the new order contains all objects
	 * in this group, and no other objects.
	 * @param newOrder
	 */
	public void reorder(Collection<? extends IPyroObject> newOrder) {
		// The set is cleared and refilled, so iteration follows newOrder. Members are not
		// re-parented, which is why newOrder must hold exactly the current members.
		assert d_members.containsAll(newOrder) && d_members.size() == newOrder.size();
		d_members.clear();
		d_members.addAll(newOrder);
		this.changedEvt(PyroMod.EVT_CHILDREN_CHANGED);
	}
	
	/**
	 * Returns true if there is one or more objects in this group that are contained in the argument collection
	 * @param objects
	 * @return
	 */
	public boolean containsAny(Collection<? extends IPyroObject> objects) {
		for (IPyroObject obj : objects)
			if (d_members.contains(obj))
				return true;
		return false;
	}
	
	/**
	 * Inserts the list of objects into this group in-order at the provided index. Will error if attempt is made
	 * to insert an object that already exists in this group.
	 * @param objs
	 * @param idx
	 */
	public void insert(Collection<? extends IPyroObject> objs, int idx) {
		if (objs.isEmpty())
			return;
		assert !this.containsAny(objs);
		
		// Appending at the end takes the plain add path, which checks acceptance and fires one
		// event per object.
		if (idx == d_members.size())
			this.addAll(objs);
		else {
			// expensive! And inefficient! ;)
			List<IPyroObject> fullList = new ArrayList(d_members);
			// Objects are inserted as a block at idx, keeping their given order. For example,
			// [A,B,C] with [X,Y] at 1 gives [A,X,Y,B,C].
			fullList.addAll(idx, objs);
			d_members.clear();
			d_members.addAll(fullList);
			
			this.addChildren(objs);
		}
	}
	
	/**
	 * Inserts each object into this group at its corresponding index. Will error if attempt is made
	 * to insert an object that already exists in this group.
	 * @param objs
	 * @param indices
	 */
	public void insert(IPyroObject[] objs, int[] indices) {
		if (objs.length == 0)
			return;
		assert !this.containsAny(Arrays.asList(objs));
		assert objs.length <= indices.length;
		
		// expensive! And inefficient! ;)
		List<IPyroObject> fullList = new ArrayList(d_members);
		// Indices apply in sequence to the growing list, so each one counts the objects inserted
		// before it. For example, [A,B] with X at 0 then Y at 2 gives [X,A,Y,B].
		for (int i = 0; i < objs.length; i++)
			fullList.add(indices[i], objs[i]);
		d_members.clear();
		d_members.addAll(fullList);
		
		this.addChildren(objs);
	}
	
	/**
	 * Returns the index of the provided object in this group in-order, or -1 if it is not found.
	 * @param obj
	 * @return
	 */
	public int indexOf(IPyroObject obj) {
		int rv = 0;
		for (Object test : d_members) {
			if (test == obj)
				return rv;
			rv++;
		}
		return -1;
	}
	
	// ***************************
	// * GROUP PROPERTY HANDLERS *
	// ***************************
	
	/**
	 * Retrieves a group property from this composite. If the property is not uniform across
	 * all members of this group, then a NON_UNIFORM constant is returned. If the property is
	 * not supported by this object, then a NOT_SUPPORTED constant is returned.
	 * @param prop
	 */
	public <ObjT, PropT> Object getProperty(IObjectProp<ObjT, PropT> prop) {
		return Composite.getProperty(prop, d_members);
	}

	public static <ObjT extends IPyroObject, PropT> Property<PropT> getProp(IObjectProp<ObjT, PropT> prop, Collection<? extends IPyroObject> objs) {
		return Composite.getProp(prop, objs, Predicates.alwaysTrue());
	}
	
	/**
	 * Returns a new property instance bundling a set of objects with their property values. If the
	 * property is not supported by any objects, or is not uniform across the set of all objects, then
	 * a NotSupported or Non-Uniform instance is returned.
	 * @param prop
	 * @param objs
	 * @param filter
	 * @return
	 */
	public static <ObjT extends IPyroObject, PropT> Property<PropT> getProp(IObjectProp<ObjT, PropT> prop, Collection<? extends IPyroObject> objs, Predicate<ObjT> filter) {
		Collection<ObjT> filteredObjs = theUtil.filter(objs, prop.getType(), filter);
		Object te = Composite.getProperty(prop, filteredObjs);
		
		if (te == NOT_SUPPORTED)
			return Property.notSupported();
		else if (te == NON_UNIFORM)
			return Property.nonUniform();
		else
			return Property.of((PropT) te);
	}
	
	/**
	 * Retrieves a group property from a group. Note that objects in this group that are
	 * themselves composites will be recursively traversed, without any flattening having
	 * taken place.
	 * @param prop
	 * @param group
	 * @return
	 */
	public static <ObjT, PropT> Object getProperty(IObjectProp<ObjT, PropT> prop, Collection<? extends IPyroObject> group) {
		if (group.isEmpty())
			return Composite.NOT_SUPPORTED;
		else {
			// Members that are neither the property's type nor composites are dropped, so they
			// never make the result non-uniform.
			Collection<IPyroObject> subObjs = theUtil.filter(group, obj -> prop.getType().isInstance(obj) || obj instanceof Composite);
			
			return Composite.getProperty(subObjs.iterator(), obj -> {
				if (prop.getType().isInstance(obj))
					return prop.get((ObjT) obj);
				else
					return ((Composite) obj).getProperty(prop);
			},
			prop::equal);
		}
	}
	
	/**
	 * Util function to get a group property, where intermediate values may be transformed
	 * @param objItr
	 * @param extractor
	 * @param equator
	 * @return
	 */
	public static <ObjT, PropT> Object getProperty(Iterator<? extends ObjT> objItr, Function<ObjT, Object> extractor, BiPredicate<PropT, PropT> equator) {
		return Composite.getProperty(new MappedIterator(objItr, extractor), equator);
	}
	
	/**
	 * NOT_SUPPORTED values are skipped, and a NON_UNIFORM value from a nested group ends the scan
	 * at once. For example, values 5, NOT_SUPPORTED, 5 give 5, and 5, 6 give NON_UNIFORM. No
	 * values, or only unsupported ones, give NOT_SUPPORTED.
	 */
	public static <PropT> Object getProperty(Iterator<? extends PropT> propItr, BiPredicate<PropT, PropT> equator) {
		if (!propItr.hasNext())
			return Composite.NOT_SUPPORTED;
	
		Object property = Composite.NOT_SUPPORTED;
		while (propItr.hasNext()) {
			Object testVal = propItr.next();
			if (testVal == Composite.NON_UNIFORM)
				return Composite.NON_UNIFORM;
			else if (testVal != Composite.NOT_SUPPORTED) {
				if (property == Composite.NOT_SUPPORTED)
					property = (PropT) testVal;
				else if (!equator.test((PropT) property, (PropT) testVal))
					return Composite.NON_UNIFORM;
			}
		}
		
		return property;
	}
	
	/**
	 * Sets a group property value for all members of this group. Note that objects that are themselves composites
	 * will be recursively iterated without any flattening taking place.
	 * @param prop
	 * @param val
	 */
	public <ObjT, PropT> void setProperty(IObjectProp<ObjT, PropT> prop, PropT val) {
		// Updates are paused so that setting each member fires no events until all are set.
		this.pauseUpdates();
		Composite.setProperty(prop, val, d_members);
		this.resumeUpdates();
	}
	
	public static <ObjT, PropT> void setProp(IObjectProp<ObjT, PropT> prop, Property<PropT> prop2, Collection<? extends IPyroObject> objs) {
		assert prop2 != null;
		// Non-uniform or unsupported properties are left untouched. Only a uniform value is
		// written.
		if (prop2.isUniform())
			Composite.setProperty(prop, prop2.get(), objs);
	}
	
	public static <ObjT, PropT> void setProperty(IObjectProp<ObjT, PropT> prop, PropT val, Collection<? extends IPyroObject> objs) {
		for (IPyroObject obj : objs) {
			// Objects of the property type take precedence over recursion. A composite that is
			// also of that type is set directly and not walked.
			if (prop.getType().isInstance(obj))
				prop.set((ObjT) obj, val);
			else if (obj instanceof Composite)
				((Composite) obj).setProperty(prop, val);
		}
	}
	
	public boolean contains(IPyroObject obj) {
		return d_members.contains(obj);
	}
	
	public boolean containsDeep(IPyroObject obj) {
		if (d_members.contains(obj))
			return true;
		for (Composite child : this.getNodes()) {
			if (child.containsDeep(obj))
				return true;
		}
		return false;
	}
	
	@Override
	public Collection<IPyroObject> getMembers() {
		return d_members;
	}
	
	/** Makes a collection of all traversable group objects in this composite */
	public Collection<Composite> getNodes() {
		return this.getMembers(Composite.class);
	}
	
	public Collection<DataT> flatten() {
		return this.flatten(d_type);
	}

	/** Makes a flattened collection of all leaf nodes in this composite */
	public Collection<DataT> flatten(Predicate<? super DataT> pred) {
		return Hierarchy.flatten(d_members, d_type, pred);
	}
	
	public Collection<Composite> flattenNodes() {
		return this.flatten(Composite.class);
	}

	public Collection<? extends IPyroObject> getDeepMembers() {
		return this.flatten(IPyroObject.class);
	}
	
	public void clear() {
		this.pauseUpdates();
		// The members are copied before clearing, so the children can be detached after the set is
		// empty.
		List<IPyroObject> children = new ArrayList(d_members);
		d_members.clear();
		this.removeChildren(children);
		this.resumeUpdates();
	}
	
	public boolean isEmpty() {
		return d_members.isEmpty();
	}
	
	/**
	 * Recursively removes all empty groups
	 */
	public void prune() {
		this.prune(Predicates.alwaysTrue());
	}
	
	/**
	 * Recursively removes empty groups, only considering groups that satisfy the supplied predicate
	 */
	public void prune(Predicate<Composite> keep) {
		this.pauseUpdates();
		// The shared empty list is replaced by a real list only when a group needs pruning. Child
		// groups are pruned first, so groups that become empty are removed too.
		Collection<Composite> prune = Collections.emptyList();
		for (Composite group : this.getMembers(Composite.class, keep)) {
			group.prune(keep);
			if (group.isEmpty()) {
				if (prune.isEmpty())
					prune = new ArrayList();
				prune.add(group);
			}
		}
		this.removeAll(prune);
		this.resumeUpdates();
	}
	
	public Collection<? extends IPyroObject> getChildren() {
		return d_members;
	}

	public boolean add(IPyroObject obj) {
		if (!this.accept(obj))
			System.err.println("Adding non-accepted object to group: [group=" + this.getName() + "], [object=" + Util.getName(obj) + "]");
		
		// The child is attached and an event fires even when the set already held the object and
		// add returned false.
		boolean rv = d_members.add(obj);
		this.addChild(obj);
		return rv;
	}

	public boolean addAll(Collection<? extends IPyroObject> objs) {
		// The result is true only if every object was newly added.
		boolean ret = true;
		this.pauseUpdates();
		for (IPyroObject obj : objs)
			ret &= this.add(obj);
		this.resumeUpdates();
		return ret;
	}
	
	public boolean remove(IPyroObject obj) {
		// Only objects that were actually members are detached from their domain.
		boolean ret = d_members.remove(obj);
		if (ret)
			this.removeChild(obj);
		return ret;
	}
	
	public boolean removeAll(Collection<? extends IPyroObject> objs) {
		boolean ret = false;
		this.pauseUpdates();
		for (IPyroObject obj : objs)
			ret |= this.remove(obj);
		this.resumeUpdates();
		return ret;
	}
	
	protected <T extends IPyroObject> void addChild(T obj) {
		// Children take this group's current domain, which may be null. A child added to a group
		// outside any domain stays detached until the group is attached.
		obj.setDomain((PyroMod) this.getDomain(), this);
		this.changedEvt(PyroMod.EVT_CHILDREN_ADDED);
	}
	
	protected <T extends IPyroObject> void addChildren(T...objs) {
		this.addChildren(Arrays.asList(objs));
	}
	
	protected <T extends IPyroObject> void addChildren(Collection<T> objs) {
		this.pauseUpdates();
		for (IPyroObject obj : objs)
			obj.setDomain((PyroMod) this.getDomain(), this);
		this.changedEvt(PyroMod.EVT_CHILDREN_ADDED);
		this.resumeUpdates();
	}
	
	protected <T extends IPyroObject> void removeChild(T obj) {
		obj.setDomain(null, null);
		this.changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
	}
	
	protected <T extends IPyroObject> void removeChildren(T...objs) {
		this.removeChildren(Arrays.asList(objs));
	}
	
	protected <T extends IPyroObject> void removeChildren(Collection<T> objs) {
		this.pauseUpdates();
		for (IPyroObject obj : objs)
			obj.setDomain(null, null);
		this.changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
		this.resumeUpdates();
	}
	
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T { throw (T) e; }
}
