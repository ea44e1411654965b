/*
 * Models an axis-aligned box region that carries an optional density, an optional temperature and
 * a map of mass fractions per extra species, reported under the custom FDS type INIT. Each setter
 * stores its value and then calls changedEvt. The species map is either the shared immutable empty
 * map or a mutable LinkedIdentityHashMap, and setSpecMF, setExtraSpecies, readObject, clone and
 * the undoable replace task each move between these two forms. Species keys are listed as weak
 * dependencies. Replacing a species moves its fraction onto the replacement, or merges the two
 * fractions, in a task that can be undone.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.geom.Geometry;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Task;

/**
 * 
 * An object that represents an {@code &INIT} record.
 * 
 */
public class InitRegion extends AFDSObject implements IDirectDependent {

	static final long serialVersionUID = 1L;

	/**
	 * Out of 255, so DEF_COLOR gets an alpha of 51/255 = 0.2, a mostly transparent fill.
	 */
	private static final int	ALPHA = 51;
	private static final Color	DEF_COLOR = new Color(0.3F, 0.7F, 0.9F,
			ALPHA / 255F);

	//*************************************************
	private AABoxGeom	d_geom;

	//*************************************************
	/**
	 * If {@code null}, no density prescribed.
	 */
	private UnitDouble	d_density;
	/**
	 * If {@code null}, no temperature prescribed.
	 */
	private UnitDouble	d_temperature;
	/**
	 * Mass fractions of extra species.
	 * 
	 * @see #setSpecMF(ExSpec, UnitDouble)
	 */
	private Map<ExSpec, UnitDouble>	d_specMassFrac;

	//*************************************************
	public static final Composite.IObjectProp densityProp =
			new Composite.AObjectProp<InitRegion, UnitDouble>(InitRegion.class) {
		@Override
		public void set(InitRegion obj, UnitDouble val) {
			// The generic property edit goes through setDensity, so changedEvt fires just as it
			// does for a direct call.
			obj.setDensity(val);
		}

		@Override
		public Object get(InitRegion obj) {
			return obj.getDensity();
		}
	};

	public static final Composite.IObjectProp tempProp =
			new Composite.AObjectProp<InitRegion, UnitDouble>(InitRegion.class) {
		@Override
		public void set(InitRegion obj, UnitDouble val) {
			obj.setTemperature(val);
		}

		@Override
		public Object get(InitRegion obj) {
			return obj.getTemperature();
		}
	};

	//*************************************************
	public InitRegion() {
		// Default region is a box whose min and max corners are both at the origin, so it has zero
		// extent until setGeom supplies a real box.
		this(Intl.intl("Init Region"), new AABoxGeom(GeomConstants.PNT3D_ORIGIN,
				GeomConstants.PNT3D_ORIGIN, 0));
	}

	public InitRegion(String ID, AABoxGeom geom) {
		super(ID);
		// The optimized result from the shared point pool is stored in place of the argument, so
		// later reads see the pooled geometry.
		d_geom = geom.optimize(Geometry.P3D_POOL);
		d_density = null;
		d_temperature = null;
		// Starts as the shared empty map, which is the identity that setSpecMF and the undo task
		// test against EMPTY_MAP before they allocate a mutable map.
		d_specMassFrac = Collections.emptyMap();
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {

		// Fields are restored first, so the map check below sees the deserialized map.
		in.defaultReadObject();

		//A non-empty map of another type is replaced by a LinkedIdentityHashMap
		if (!d_specMassFrac.isEmpty()
				&& !(d_specMassFrac instanceof LinkedIdentityHashMap))
			d_specMassFrac = new LinkedIdentityHashMap<>(d_specMassFrac);
	}

	@Override
	public Object clone() {
		// A non-empty map is copied so that the clone writes to a map of its own; the empty map is
		// immutable and can stay shared.
		InitRegion b = (InitRegion) super.clone();
		if (b.d_specMassFrac != Collections.EMPTY_MAP)
			b.d_specMassFrac = new LinkedIdentityHashMap<>(b.d_specMassFrac);
		return b;
	}

	//**************************************************************
	//Inherited
	//**************************************************************
	@Override
	public boolean isControllable() {
		return false;
	}

	@Override
	public void getCustomFDSTypes(Collection<String> names) {
		names.add("INIT");
	}

	@Override
	public void setColors(Color... colors) {
		//fixed right now
	}

	@Override
	public Color[] getColors() {
		// A new one-element array is built on each call with the fixed color, because setColors
		// ignores its input.
		return new Color[] { DEF_COLOR };
	}

	@Override	
	public IFDSObjProps getFragGenerator() {
		return null;
	}

	//**************************************************************
	// Density
	//**************************************************************
	public UnitDouble getDensity() {
		return d_density;
	}

	/**
	 * Passing null clears the prescribed density, which is the field's meaning of "none".
	 */
	public void setDensity(UnitDouble density) {
		d_density = density;
		changedEvt();
	}

	//**************************************************************
	// Temperature
	//**************************************************************
	public UnitDouble getTemperature() {
		return d_temperature;
	}

	public void setTemperature(UnitDouble temperature) {
		d_temperature = temperature;
		changedEvt();
	}

	//**************************************************************
	// Spec Conc
	//**************************************************************
	/**
	 * Returns mass fractions of extra species as an unmodifiable map. The keys
	 * are {@code ExSpec}'s, and the values are {@code UnitDouble}'s representing mass fraction.
	 */
	public Map<ExSpec, UnitDouble> getExtraSpecies() {
		// The view wraps the map held at the time of the call; once a setter swaps in a new map
		// instance, a view taken earlier no longer tracks this region.
		return Collections.unmodifiableMap(d_specMassFrac);
	}

	public void setExtraSpecies(Map<ExSpec, UnitDouble> specs) {
		// An empty argument is swapped for the shared empty map, keeping the invariant that an
		// empty map is always that instance. A non-empty map is copied into a LinkedIdentityHashMap.
		d_specMassFrac = specs.isEmpty() ? Collections.emptyMap() : new LinkedIdentityHashMap<>(specs);
		changedEvt();
	}

	public void setSpecMF(ExSpec spec, UnitDouble massFrac) {
		// Null or zero means remove. For example, setSpecMF(s, 0) on {s: 0.1} removes s, which
		// empties the map, so the shared empty map is restored and an event fires. If s is absent,
		// nothing changes and no event fires, and remove is never reached on the immutable empty
		// map.
		if (massFrac == null || massFrac.getValueNoUnit() == 0) {
			if (d_specMassFrac.containsKey(spec)) {
				d_specMassFrac.remove(spec);
				if (d_specMassFrac.isEmpty())
					d_specMassFrac = Collections.emptyMap();
				changedEvt();
			}
		} else {
			// The shared empty map rejects put, so it is replaced by a mutable map before the
			// first insertion.
			if (d_specMassFrac == Collections.EMPTY_MAP)
				d_specMassFrac = new LinkedIdentityHashMap<>();
			d_specMassFrac.put(spec, massFrac);
			changedEvt();
		}
	}

	/**
	 * A single instance serves any species: the caller assigns currSpec before it calls set or
	 * get.
	 */
	public static class SpecMFProp extends Composite.AObjectProp<InitRegion, UnitDouble> {

		public ExSpec currSpec; 

		public SpecMFProp() {
			super(InitRegion.class);
		}

		@Override
		public void set(InitRegion obj, UnitDouble val) {
			obj.setSpecMF(currSpec, val);
		}

		@Override
		public Object get(InitRegion obj) {
			UnitDouble ud = obj.d_specMassFrac.get(currSpec);
			// An absent species reads as a zero value instead of null. Writing zero back through
			// set removes the entry again through setSpecMF.
			return ud == null ? SIUS.newud(0, 18) : ud;
		}
	}

	//**************************************************************
	//Deps
	//**************************************************************
	@Override
	public void takeDepSnapshot(DepList depList) {
		super.takeDepSnapshot(depList);
		// The key set of the map current at snapshot time is linked weakly, so species are
		// dependencies only while they have a fraction here.
		depList.add(DLink.WEAK, d_specMassFrac.keySet());		
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(
			T currObj, Set<T> replCands)
	{
		if (currObj instanceof ExSpec)
			Util.keepIfNullOr(replCands, ExSpec.class);
		else
			super.removeInvalidReplacements(currObj, replCands);
	}

	@Override
	public Task taskReplaceDep(IPyroObject currObj, IPyroObject replObj) {
		//Spec Dep
		if (currObj instanceof ExSpec) {
			// A null replacement means the species is simply dropped from the map.
			ExSpec specOld = (ExSpec) currObj;
			ExSpec specRepl = (ExSpec) replObj;
			return new AUndoableTask() {

				private UnitDouble d_oldVal, d_replVal;

				@Override
				public void run() {
					assert d_specMassFrac.containsKey(specOld);
					// The old value is kept for undo. Example: old 0.1 and replacement already at
					// 0.2 leaves the replacement at 0.3, with d_replVal holding 0.2. A replacement
					// not yet present takes 0.1 and d_replVal stays null, which tells undo to
					// remove it.
					d_oldVal = d_specMassFrac.remove(specOld);
					if (specRepl != null) {
						if (d_specMassFrac.containsKey(specRepl)) {
							d_replVal = d_specMassFrac.get(specRepl);
							d_specMassFrac.put(specRepl, d_replVal.add(d_oldVal));
						} else {
							d_replVal = null;
							d_specMassFrac.put(specRepl, d_oldVal);
						}
					} else {
						if (d_specMassFrac.isEmpty())
							d_specMassFrac = Collections.emptyMap();
					}
					changedEvt();
				}

				@Override
				public void undo() {
					// run may have reset the map to the shared empty map, so a mutable map is
					// created again before the old value is put back.
					if (d_specMassFrac == Collections.EMPTY_MAP)
						d_specMassFrac = new LinkedIdentityHashMap<>();
					d_specMassFrac.put(specOld, d_oldVal);
					if (specRepl != null) {
						if (d_replVal == null)
							d_specMassFrac.remove(specRepl);
						else
							d_specMassFrac.put(specRepl, d_replVal);
					}
					changedEvt();
				}
			};
		} else
			return super.taskReplaceDep(currObj, replObj);	
	}

	//**************************************************************
	//Spatial
	//**************************************************************
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		Color c[] = getColors();
		IPrimProps primProps =
				new IPrimProps.Face(c[0], null, 2);
		return new DisplayGeom(getGeom(), primProps);
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getBoxGeom());
	}	

	public AABoxGeom getBoxGeom() {
		// A stored BlockGeom is returned as is; any other box is wrapped in a new BlockGeom with
		// the same min and max on every call.
		if (d_geom instanceof BlockGeom)
			return d_geom;
		else
			return new BlockGeom(d_geom.min, d_geom.max, (short) 0);
	}

	@Override
	public void setGeom(IGeomNode newGeom) {
		// The node is flattened to its local geometry and passed to the IGeom overload, which
		// accepts only boxes.
		setGeom(newGeom.flatten().getLocalGeom());
	}

	public void setGeom(IGeom newGeom) {
		// Any geometry that is not an AABoxGeom is ignored, and no event fires.
		if (newGeom instanceof AABoxGeom) {
			d_geom = (AABoxGeom) newGeom;
			changedEvt();
		}
	}
}
