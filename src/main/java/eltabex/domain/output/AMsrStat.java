package eltabex.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * Implements a measurement statistic (such as max velocity).
 */
public abstract class AMsrStat extends NamedPyroObject implements IMeasurementStat, IDirectDependent {
	
	/** Serialization version. */
	static final long serialVersionUID = 1L;
	
	static {
		// Runs once when the class loads, registering Grid as a referenced update type.
		TVEntryPoint.registerReferencedUpdateTypes(Grid.class);
	}
	
	/**
	 * Gets the quantity filter.
	 *
	 * @return the quantity filter
	 */
	public abstract Predicate<Quantity> getQuantityFilter();
	
	/** Quantity to measure. */
	private IQuantity d_msr;
	
	/** Statistics to fetch. */
	private Set<Integer> d_stats;
	
	/** Geometry to measure. */
	private IGeom d_geom;
	
	/** Whether or not the object is visible in the GUI. */
	private boolean d_visible;
	
	/** Extra FDS properties. */
	private CustomFDSProps d_customProps;
	
	/**
	 * Instantiates a new measurement statistic.
	 *
	 * @param name the object's name
	 * @param msr the quantity to measure
	 * @param stats the statistics to fetch
	 * @param geom the geometry of the measurement
	 */
	public AMsrStat(String name, IQuantity msr, Collection<Integer> stats, IGeom geom) {
		super(name);
		d_msr = msr;
		// The stats are copied so the caller's collection is not shared.
		d_stats = new HashSet<>(stats);
		
		// Here the geometry is checked only by assertion. With assertions off, an invalid geometry
		// is stored, whereas setGeom(IGeom) ignores it.
		assert isValidGeom(geom);
		d_geom = geom;
		
		d_visible = true;
		d_customProps = CustomFDSProps.EMPTY;
	}
		
	/**
	 * Called when the object is being deserialized.
	 *
	 * @param stream stream from which the object is deserialized
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws ClassNotFoundException the class not found exception
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// Streams without custom props leave the field null, so it is reset to EMPTY.
		if (d_customProps == null)
			d_customProps = CustomFDSProps.EMPTY;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof AMsrStat))
			return false;
		AMsrStat o = (AMsrStat) obj;
		// Equality ignores the name and the visibility flag.
		return d_msr.equals(o.d_msr) && d_stats.equals(o.d_stats) && d_geom.equals(o.d_geom) && d_customProps.equals(o.d_customProps);
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String fdsType) {
		return d_customProps;
	}

	@Override
	public void setCustomFDSProps(String fdsType, CustomFDSProps cfp) {
		// This is an identity check. Passing the same instance fires no event, but an equal,
		// distinct instance still replaces the field and fires one.
		if (d_customProps == cfp)
			return;
		d_customProps = cfp;
		changedEvt();
	}
		
	@Override
	public Object clone() {
		AMsrStat o = (AMsrStat) super.clone();
		// The clone gets its own stats set. The quantity, geometry and custom props stay shared
		// with the original.
		o.d_stats = new HashSet<>(d_stats);
		return o;
	}

	@Override
	public void setVisible(boolean b) {
		if (d_visible == b)
			return;
		d_visible = b;
		// Visibility fires its own event type instead of a plain change event.
		changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public IQuantity getQuantity() {
		return d_msr;
	}
		
	@Override
	public void setStats(Collection<Integer> stats) {
		d_stats.clear();
		d_stats.addAll(stats);
		changedEvt();
	}
	
	@Override
	public Set<Integer> getStats() {
		return Collections.unmodifiableSet(d_stats);
	}
	
	/**
	 * Checks if this geometry is acceptable for a measurement statistic.
	 *
	 * @param geom the proposed geometry
	 * @return whether or not the geometry is OK
	 */
	public static boolean isValidGeom(IGeom geom) {
		// Only points, axis-aligned boxes, axis-aligned rectangles and grid geometries are
		// accepted.
		return geom instanceof Point || geom instanceof AABoxGeom || geom instanceof AARectangle || 
				geom instanceof StatGeom.GridGeom;
	}

	/**
	 * Gets the geometry of measurement, as a node.
	 *
	 * @return the measurement geometry
	 */
	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getMsrGeom());
	}
	
	/**
	 * Gets the geometry of measurement.
	 *
	 * @return the geom
	 */
	public IGeom getMsrGeom() {
		// Boxes and rectangles are wrapped anew on each call. RestrictedRect is tested before
		// AARectangle because it is a subclass, and would otherwise be wrapped again.
		if (d_geom instanceof BlockGeom)
			return d_geom;
		else if (d_geom instanceof AABoxGeom)
			return new BlockGeom(((AABoxGeom) d_geom).min, ((AABoxGeom) d_geom).max, ((AABoxGeom) d_geom).swizzle);
		else if (d_geom instanceof RestrictedRect)
			return d_geom;
		else if (d_geom instanceof AARectangle)
			return new RestrictedRect((AARectangle) d_geom);
		return d_geom;
	}
	
	@Override
	public void setGeom(IGeomNode node) {
		setGeom(node.flatten().getLocalGeom());
	}
	
	/**
	 * Sets the geometry of measurement.
	 *
	 * @param geom the new geometry
	 */
	public void setGeom(IGeom geom) {
		// An invalid geometry is silently ignored and fires no event.
		if (isValidGeom(geom)) {
			d_geom = geom;
			changedEvt();
		}
	}
	
	/** The box and point colors. */
	private static final Color s_boxColor = new Color(1f / 5f, 1f / 5f, 1f, 0.3f), 
	s_pointColor = new Color(1f / 5f, 1f / 5f, 1f, 1f);
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// Points draw as an opaque vertex of size 10. Every other geometry draws as translucent
		// faces.
		Color color = d_geom instanceof Point ? s_pointColor : s_boxColor;
		IPrimProps pprops = d_geom instanceof Point ? new IPrimProps.Vertex(color, 10.0) : new IPrimProps.Face(color, null, 2);
		return new DisplayGeom(getGeom(), pprops);
	}
	
	@Override
	public void takeDepSnapshot(DepList list) {
		QuantityUtil.takeDepSnapshot(list, DLink.STRONG, d_msr);
		// A grid geometry also makes this object strongly dependent on its Grid.
		if (d_geom instanceof StatGeom.GridGeom)
			list.add(DLink.STRONG, ((StatGeom.GridGeom) d_geom).grid);
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T removed, Set<T> toRemove) {
		// When the removed object backs the measured quantity, the candidate replacements are
		// filtered by Util.keepOnlyNull.
		if (QuantityUtil.isQuantityRef(removed, d_msr))
			Util.keepOnlyNull(toRemove);
	}
	
	@Override
	public Task taskReplaceDep(final IPyroObject removed, final IPyroObject replacement) {
		if (QuantityUtil.isQuantityRef(removed, d_msr)) {
			// A quantity reference may only be replaced by an equal one, as canReplaceQuant
			// requires below.
			assert removed.equals(replacement);
			return new QuantReplacer().taskReplaceDep(removed, replacement, d_msr);
		
		} else if (removed instanceof Grid) {
			assert replacement != null;
			return new AReplaceRefTask<Grid>(removed, replacement) {
				@Override
				protected void set(Grid t) {
					// The new grid is wrapped in a fresh GridGeom. Going through setGeom validates
					// it and fires a change.
					setGeom(GeomNodeUtil.newNode(new StatGeom.GridGeom(t)));
				}
			};
		}
		
		return EmptyTask.INSTANCE;
	}
	
	@Override
	public Task taskUpdateDep(IPyroObject updated, Collection<Object> updateTypes) {
		// Any update to any Grid yields a geometry-changed task, regardless of the update types.
		if (updated instanceof Grid)
			return GeomUtil.taskChanged(this);
		
		return EmptyTask.INSTANCE;
	}

	/**
	 * Quantity replacer for this task.
	 */
	protected class QuantReplacer extends QuantityReplacer {

		/**
		 * Instantiates the QuantityReplacer for the task.
		 */
		public QuantReplacer() {
			super((PyroMod) getDomain());
		}

		@Override
		protected boolean canReplaceQuant(IQuantity oldQuant, IQuantity newQuant) {
			return oldQuant.equals(newQuant);
		}

		@Override
		protected Task taskReplaceQuant(IQuantity oldQuant, IQuantity newQuant) {
			assert newQuant != null;
			return new AReplaceRefTask<IQuantity>(d_msr, newQuant) {
				@Override
				protected void set(IQuantity t) {
					d_msr = t;
					changedEvt();
				}
			};
		}
	}
	
	/**
	 * Rectangle restricted to aligned degrees of freedom.
	 */
	public static class RestrictedRect extends AARectangle {

		/** Serializable object UID. */
		static final long serialVersionUID = 1L;
		
		/**
		 * Instantiates a new restricted rectangle.
		 *
		 * @param r the rectangle to restrict
		 */
		public RestrictedRect(AARectangle r) {
			// All fields of r are copied, including the flipped flag.
			super(r.d_plane, r.d_planeVal, r.d_minx, r.d_miny, r.d_maxx, r.d_maxy, r.flipped);
		}

		/**
		 * The degrees of freedom are always ALIGNED, whatever the source rectangle allowed.
		 */
		public IDOF getDOF() {
			return IDOF.ALIGNED;
		}
	} 
}
