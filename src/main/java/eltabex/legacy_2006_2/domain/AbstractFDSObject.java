package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;

/**
 * Base of the geometric objects of a 2006.2 model: name, colour, visibility, the faces with their
 * materials, and the activation events (by time, kind 0, or by heat detector, kind 1) that change
 * the object's state in FDS.
 */
public abstract class AbstractFDSObject extends ADomainObject<PyroMod> implements FDSObject, Serializable
{
	static final long serialVersionUID = 1L;

	/** The faces, in the order of the face indices. */
	protected Vector<IFace> d_faces;

	private String d_name;
	private Color d_color;
	private boolean d_visible = true;
	private Vector<ActivationEventList> d_events;
	private boolean[] d_anyHeatDetector;

	protected AbstractFDSObject(String name)
	{
		d_name = name;
		// Every object starts with one event list per kind, at indices 0 and 1.
		initEvents();
	}

	/** Takes the common state of a block of a file before version 16. */
	public static void fromLegacy(eltabex.legacy_2006_2.legacy.v16.AlignedBlock legacy, AbstractFDSObject result)
	{
		result.d_name = legacy.getName();
		result.d_color = legacy.getColor();
		result.d_visible = legacy.isVisible();
		result.d_events = new Vector<>();
		for (Object list : legacy.getEventsSeparatedByType())
			result.d_events.add((ActivationEventList) ((ActivationEventList) list).clone());
		result.d_anyHeatDetector = new boolean[] { legacy.getCanBeTriggeredByAnyHeatDetector(0),
			legacy.getCanBeTriggeredByAnyHeatDetector(1) };
	}

	/** Sets up the event lists of an object read without them. */
	protected void initEvents()
	{
		d_events = new Vector<>();
		d_events.add(new ActivationEventList(0));
		d_events.add(new ActivationEventList(1));
		d_anyHeatDetector = new boolean[2];
	}

	/** Makes sure the object of an old file has the state a keyed (named) object needs. */
	protected void ensureKeyed()
	{
		// Objects read from old files can arrive without event lists.
		if (d_events == null)
			initEvents();
	}

	/** Sets up the domain bookkeeping of an object read from an old file. */
	protected void initDomainHelper()
	{
		if (d_faces == null)
			d_faces = new Vector<>();
	}

	public String getName()
	{
		return d_name;
	}

	public Task taskSetName(String name)
	{
		return new ASetNameTask(name) {
			@Override
			public void setName(String newName)
			{
				d_name = newName;
				fireDomainEvent(new FDSObjectDomainEvent(AbstractFDSObject.this, 5));
			}

			@Override
			protected String getName()
			{
				return d_name;
			}
		};
	}

	@Override
	public Color getColor()
	{
		return d_color;
	}

	public void setColor(Color color)
	{
		d_color = color;
		fireDomainEvent(new FDSObjectDomainEvent(this, 5));
	}

	@Override
	public boolean isVisible()
	{
		return d_visible;
	}

	public void setVisible(boolean visible)
	{
		d_visible = visible;
		fireDomainEvent(new FDSObjectDomainEvent(this, 5));
	}

	public Iterator<IFace> getFaceIterator()
	{
		return d_faces.iterator();
	}

	@Override
	public Material getMaterial()
	{
		Material m = getMaterial(0);
		// This returns null as soon as any face has another material; materials are compared by
		// reference.
		for (int i = 1; i < getNumFaces(); i++) {
			if (getMaterial(i) != m)
				return null;
		}
		return m;
	}

	@Override
	public void setMaterial(Material material)
	{
		for (int i = 0; i < getNumFaces(); i++)
			setMaterial(i, material);
	}

	@Override
	public boolean isUniformMaterial()
	{
		return getMaterial() != null;
	}

	/** @return whether the object refers to the given object (a material of a face) */
	public boolean dependsOnObject(IDependedOn obj)
	{
		for (int i = 0; i < getNumFaces(); i++) {
			if (getMaterial(i) == obj)
				return true;
		}
		return false;
	}

	// Activation events

	/** @return the event lists, one per kind */
	public Vector<ActivationEventList> getEventsSeparatedByType()
	{
		return d_events;
	}

	/** Adds an event of the given kind that sets the given state. */
	public void addEvent(int type, int state, Object when)
	{
		// The type indexes the lists: 0 is by time, 1 is by heat detector.
		d_events.get(type).add(state, when);
	}

	public boolean getCanBeTriggeredByAnyHeatDetector(int type)
	{
		return d_anyHeatDetector[type];
	}

	public void setCanBeTriggeredByAnyHeatDetector(boolean any, int type)
	{
		d_anyHeatDetector[type] = any;
	}

	/** @return the FDS keyword of each state of the events of the given kind */
	public Map<Integer, String> getEventInputRecordMap(int eventType)
	{
		Map<Integer, String> map = new TreeMap<>();
		// Any other kind gets an empty map.
		if (eventType == 0) {
			map.put(0, "T_CREATE");
			map.put(1, "T_REMOVE");
		} else if (eventType == 1) {
			map.put(0, "HEAT_CREATE");
			map.put(1, "HEAT_REMOVE");
		}
		return map;
	}

	/**
	 * @return the object's record with its events, one record per pair of events (FDS 4 gives one
	 *         change of each state per record); empty if the object has no events
	 */
	protected Collection<FDSInputRecord> getEventInputRecords(FDSInputRecord base)
	{
		List<FDSInputRecord> out = new ArrayList<>();
		for (ActivationEventList list : d_events) {
			Map<Integer, String> keys = getEventInputRecordMap(list.getType());
			FDSInputRecord rec = null;
			for (ActivationEventList.Event e : list.getEvents()) {
				String key = keys.get(e.state);
				// A new record starts when the current one already holds this keyword. Events
				// T_CREATE 10, T_REMOVE 20 and T_CREATE 30 give two records: {10, 20} and {30}.
				if (rec == null || rec.getValue(key) != null) {
					rec = (FDSInputRecord) base.clone();
					out.add(rec);
				}
				// Times are written in seconds; heat detector labels are written as they are.
				rec.setValue(key, e.when instanceof UnitDouble ? ((UnitDouble) e.when).getValue(SI.SECOND) : e.when);
			}
			// ANY only applies to kind 1. It sets that kind's state-0 keyword, HEAT_CREATE, in a
			// record of its own.
			if (d_anyHeatDetector[list.getType()] && list.getType() == 1) {
				FDSInputRecord any = (FDSInputRecord) base.clone();
				any.setValue(keys.get(0), "ANY");
				out.add(any);
			}
		}
		return out;
	}

	// Geometry

	/** @return the lowest corner of the object's bounds */
	public abstract UnitPoint3D getMinPoint();

	/** @return the highest corner of the object's bounds */
	public abstract UnitPoint3D getMaxPoint();

	/** Adds the object's drawing. */
	public void getGeometry(Geometry geom)
	{
		for (IFace f : d_faces)
			f.getGeometry(geom);
	}

	/** @return whether the object must be turned into blocks for FDS */
	public abstract boolean isRasterizable();

	public abstract boolean isSolid();

	/** @return what turns the object's inside into blocks, null for none */
	public abstract IFDSFragGenerator getInteriorFragGenerator();

	/**
	 * @return the task that keeps the object's state when run and puts it back on undo (the
	 *         subclasses with geometry keep only that)
	 */
	protected Task taskSaveGeometry()
	{
		return new thunderheadeng.util.AUndoableTask() {
			private AbstractFDSObject d_saved;

			@Override
			public void run()
			{
				// A full clone is kept; undo copies its state back through imprint.
				d_saved = (AbstractFDSObject) AbstractFDSObject.this.clone();
			}

			@Override
			public void undo()
			{
				imprint(d_saved);
			}
		};
	}

	/** Moves the object; an object without geometry of its own (a record of an old file, converted as read) stays. */
	protected void translate(UnitPoint3D translation)
	{
	}

	/** Scales the object about the centre; an object without geometry of its own stays. */
	protected void scale(UnitPoint3D center, Tuple3d factors)
	{
	}

	/** Rotates the object; an object without geometry of its own stays. */
	protected void rotate(UnitPoint3D center, Vector3d axis, UnitDouble angle)
	{
	}

	/** Mirrors the object; an object without geometry of its own stays. */
	protected void mirror(int axis, UnitDouble offset)
	{
	}

	/** @return the matrix of the rotation about the axis by the angle */
	protected static Matrix3d getRotateMat(Vector3d axis, UnitDouble angle)
	{
		Matrix3d m = new Matrix3d();
		m.set(new AxisAngle4d(axis, angle.getValue(SI.RADIAN)));
		return m;
	}

	/** @return the axis direction (such as -y) closest to the vector */
	protected static Vector3d getClosestAxis(Vector3d v)
	{
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		// On ties, x wins over y and y wins over z.
		if (ax >= ay && ax >= az)
			return v.x < 0 ? Geometry.VEC3D_XNEG : Geometry.VEC3D_XPOS;
		if (ay >= az)
			return v.y < 0 ? Geometry.VEC3D_YNEG : Geometry.VEC3D_YPOS;
		return v.z < 0 ? Geometry.VEC3D_ZNEG : Geometry.VEC3D_ZPOS;
	}

	/** Swaps the coordinates of the two corners where the first is the greater. */
	protected void rectifyPoints(Point3d min, Point3d max)
	{
		double t;
		if (min.x > max.x) {
			t = min.x;
			min.x = max.x;
			max.x = t;
		}
		if (min.y > max.y) {
			t = min.y;
			min.y = max.y;
			max.y = t;
		}
		if (min.z > max.z) {
			t = min.z;
			min.z = max.z;
			max.z = t;
		}
	}

	/** Scales the point about the centre, axis by axis. */
	protected static void scalePoint(Point3d p, Point3d center, Tuple3d factors)
	{
		p.x = center.x + (p.x - center.x) * factors.x;
		p.y = center.y + (p.y - center.y) * factors.y;
		p.z = center.z + (p.z - center.z) * factors.z;
	}

	/** Rotates the point about the centre. */
	protected static void rotatePoint(Point3d p, Point3d center, Matrix3d rotation)
	{
		// The point is moved to the origin, rotated, then moved back, so the rotation turns about
		// the centre.
		p.sub(center);
		rotation.transform(p);
		p.add(center);
	}

	/** Takes the common state of another object of the same kind. */
	protected void imprint(Object other)
	{
		if (!(other instanceof AbstractFDSObject))
			return;
		AbstractFDSObject o = (AbstractFDSObject) other;
		d_name = o.d_name;
		d_color = o.d_color;
		d_visible = o.d_visible;
		// Faces are cloned so that the copy's materials can change on their own. Faces that are
		// not an AbstractFace are shared.
		d_faces = new Vector<>();
		for (IFace f : o.d_faces)
			d_faces.add(f instanceof AbstractFace ? (IFace) ((AbstractFace) f).clone() : f);
		d_events = new Vector<>();
		for (ActivationEventList l : o.d_events)
			d_events.add((ActivationEventList) l.clone());
		// The flags are copied, not shared, so setting one on either object does not change the
		// other.
		d_anyHeatDetector = o.d_anyHeatDetector.clone();
	}

	@Override
	public Object clone()
	{
		// super.clone is shallow; imprint then replaces the shared face and event containers with
		// copies.
		AbstractFDSObject copy = (AbstractFDSObject) super.clone();
		copy.imprint(this);
		return copy;
	}

	/** @return text that is equal for objects with equal properties */
	public String getPropertyHashString()
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < getNumFaces(); i++) {
			Material m = getMaterial(i);
			// Materials are compared by name, with null written as "null".
			s.append(m == null ? "null" : m.getName()).append(';');
		}
		return s.toString();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || obj.getClass() != getClass())
			return false;
		AbstractFDSObject o = (AbstractFDSObject) obj;
		// Two objects are equal on name, events and face material names. hashCode uses only the
		// name, which equal objects always share.
		return (d_name == null ? o.d_name == null : d_name.equals(o.d_name)) && d_events.equals(o.d_events)
			&& getPropertyHashString().equals(o.getPropertyHashString());
	}

	@Override
	public int hashCode()
	{
		return d_name == null ? 0 : d_name.hashCode();
	}
}
