/*
 * Models a vent as an axis-aligned rectangle with a Surface, an optional normal direction, a
 * texture origin, an optional fire-spread source and optional open-flow properties. Geometry
 * leaves the object as an immutable VentGeom snapshot from getGeom and comes back through setGeom,
 * which takes either a full VentGeom or a bare rectangle. Most setters fire changedEvt so
 * listeners can react. getDisplayGeom renders the snapshot and adds a line along the normal when
 * there is one. The dependency methods expose the surface and species references and build
 * undoable tasks that swap them.
 */
package eltabex.legacy_2012_1.domain.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.GeomUtil;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.Fuel;
import eltabex.legacy_2012_1.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy.v86.geom.TexCoordGenerator;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.APrimitive;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IDOF;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Point;
import thunderheadeng.scene3d.Rectifier;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.AcceptAllFilter;
import thunderheadeng.util.HashPool;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import thunderheadeng.util.Task;
import eltabex.unitsystem.SIUS;
import eltabex.legacy_2012_1.util.Util;
import eltabex.legacy.v76.domain.geom.FireSpread;

public class Vent extends AFDSObject implements ISurfObj
{
	static final long serialVersionUID = 1L;
	/**
	 * Option bits share the base class flag word, so ALL_OPTIONS masks off every bit that is not a
	 * vent option before it reaches setFlags or testFlags.
	 */
	public static final int OPTION_OUTLINE = 0x01;
	public static final int ALL_OPTIONS = OPTION_OUTLINE;
	public static final int DEF_OPTIONS = 0;
	
	private AARectangle d_quad;
	/**
	 * Null means the vent has no direction; display and the normal handle then draw nothing along
	 * it.
	 */
	private Vector3d d_normal;
	
	private Surface d_surf;
	private TexOrigin d_texOrigin;
	/**
	 * Null when there is no fire spread; after a bare-rectangle resize, clampFireSpread keeps its
	 * source inside the new bounds.
	 */
	private FireSpread d_fireSpread;
	/**
	 * Null until set; takeDepSnapshot and the species-replacement task read the species map from
	 * it.
	 */
	private OpenProps d_openProps;
	
	/**
	 * These property adapters route generic Composite get/set calls through the vent's setters, so
	 * change events still fire.
	 */
	public static final Composite.IObjectProp fireSpreadProp  = 
			new Composite.AObjectProp<Vent, FireSpread> (Vent.class)
	{
		@Override
		public void set(Vent vent, FireSpread fireSpread) {
			vent.setFireSpread(fireSpread);
		}
		
		@Override
		public Object get(Vent vent) {
			return vent.getFireSpread();
		}
	};
	
	public static final Composite.IObjectProp texOriginProp  = 
			new Composite.AObjectProp<Vent, TexOrigin> (Vent.class)
	{
		@Override
		public void set(Vent vent, TexOrigin texOrigin) {
			vent.setTextureOrigin(texOrigin);
		}
		
		@Override
		public Object get(Vent vent) {
			return vent.getTextureOrigin();
		}
	};

	public static final Composite.IObjectProp surfProp  = 
			new Composite.AObjectProp<Vent, Surface> (Vent.class)
	{
		@Override
		public void set(Vent vent, Surface surf) {
			vent.setSurface(surf);
		}
		
		@Override
		public Object get(Vent vent) {
			return vent.getSurface();
		}
	};
	
	
	public Vent(String label, Surface surf) {
		// Default extent is a 1-by-1 rectangle from (0,0) to (1,1), in plane index 2 at offset 0.
		this (label, surf, new AARectangle ((byte) 2, 0, 0, 0, 1, 1));
	}
	
	public Vent(String label, Surface surf, AARectangle quad) {
		super (label);
		
		d_quad = quad;
		d_surf = surf;
		// A VentGeom argument brings its normal; a plain rectangle starts with none, and the fire
		// spread starts null in both cases.
		d_normal = quad instanceof VentGeom ? ((VentGeom)quad).normal : null;
		d_fireSpread = null;
		d_texOrigin = TexOrigin.defaultWorld();
		
		setOptions(DEF_OPTIONS, true);
	}

	//--------------------------------------------------------------------------
	// Options
	//--------------------------------------------------------------------------

	public static IObjectFilter<Surface> getSurfaceFilter() {
		return new AcceptAllFilter<Surface>();
	}

	private static int filterOptions(int options) {
		// Keeps only option bits; for example 0x03 becomes 0x01.
		return options & ALL_OPTIONS;
	}
	
	public void setOptions(int flags, boolean state) {
		super.setFlags(filterOptions(flags), state);
	}

	public boolean getOptions(int flags) {
		return super.testFlags(filterOptions(flags));
	}
	
	public int getSetOptions() {
		// Returns only the option bits among the flags set on the base class.
		return filterOptions(super.getSetFlags());
	}
	
	//--------------------------------------------------------------------------
	// Get/set normal
	//--------------------------------------------------------------------------
	
	public void setNormal(Vector3d normal) { 
		// No equality check, so a change event fires even when the same vector is set again.
		d_normal = normal; 
		changedEvt();
	}

	public Vector3d getNormal() { 
		return d_normal; 
	}
	
	//--------------------------------------------------------------------------
	// get/set Texture Origin
	//--------------------------------------------------------------------------
	
	public TexOrigin getTextureOrigin() {
		return d_texOrigin;
	}
	
	public void setTextureOrigin(TexOrigin texOrigin) {
		d_texOrigin = texOrigin;
		changedEvt();
	}
	
	//--------------------------------------------------------------------------
	// Open flow properties
	//--------------------------------------------------------------------------
	
	public void setOpenProps(OpenProps openProps) {
		d_openProps = openProps;
		changedEvt();
	}
	
	public OpenProps getOpenProps() {
		return d_openProps;
	}
	
	//--------------------------------------------------------------------------
	// IGeomObj methods
	//--------------------------------------------------------------------------
	
	public int getNumFaces() {
		return 1;
	}

	public Surface[] getSurfaces() {
		// Holds one entry, matching the single face reported by getNumFaces.
		return new Surface[] {getSurface()};
	}
	
	public void setSurfaces(Surface[] surfs) {
		// The length check only runs with assertions enabled; without it, extra entries are
		// ignored and an empty array throws on the index.
		assert surfs.length == 1;
		setSurface(surfs[0]);
	}
	

	public IObjectFilter<Surface> getSurfFilter() {
		return getSurfaceFilter();
	}

	//--------------------------------------------------------------------------
	// Get/Set Surface
	//--------------------------------------------------------------------------

	public Surface getSurface() {
		return d_surf;
	}
	
	public void setSurface(Surface surf) {
		// Identity comparison, so setting the same instance fires no event.
		if (d_surf == surf) return;
		
		d_surf = surf;
		changedEvt();
	}
	
	//--------------------------------------------------------------------------
	// Display routines
	//--------------------------------------------------------------------------
	
	public IFDSObjProps getFragGenerator() { 
		return null; 
	}
	
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// Works from a fresh snapshot, so the rectangle and normal stay consistent during the
		// build.
		VentGeom geom = getGeom();
		TexCoordGenerator texCoords = new TexCoordGenerator(geom, d_texOrigin);
		Color color = getColors()[0];
		IPrimProps.Face faceProps = new IPrimProps.Face(color, getSurface(), false);
		
		IGeom rgeom; 
		IPrimProps[] primProps;
		// The props array is indexed like the primitives: face props for the rectangle, and edge
		// props for the normal line when it is present.
		if (geom.normal == null) {
			rgeom = geom; 
			primProps = new IPrimProps[] {faceProps};
		} else {
			// If we have a normal, we add a line from the center along the
			// normal to the geometry.
			AABox bb = geom.getBoundingBox(new AABox());
			// The line runs from the box centre to centre plus normal times the distance; for a
			// 4-by-2 flat box and normal (0,0,1) it ends 1 unit above the centre, and its length
			// scales with the normal's length.
			Point3d p1 = Util3D.getMidPoint(bb.getMin(), bb.getMax());
			Point3d p2 = new Point3d(geom.normal);
			p2.scale(getNormalDistFromCenter(bb));
			p2.add(p1);
			
			LineSeg line = new LineSeg(p1, p2);
			
			rgeom = new GeomGroup(Arrays.asList(new APrimitive[] {geom, line}));
			primProps = new IPrimProps[] {
					faceProps,
					new IPrimProps.Edge(Color.BLACK, 1)
			};
		}
		
		DisplayGeom result = new DisplayGeom(rgeom, texCoords, primProps);
		
		// Outline conversion runs last, so it also applies to the normal line.
		if (getOptions(OPTION_OUTLINE))
			result = GeomUtil.convertToOutline(result);
		
		return result;
	}
	
	//@returns Normal distance from center equal to 25% of the largest dimension
	//of the given bounding box.
	public static double getNormalDistFromCenter(AABox bb) {
		// Example: width 4, depth 2, height 0 gives d = 4 and a result of 1.
		double dx = bb.getWidth(), dy = bb.getDepth(), dz = bb.getHeight();
		
		// Introduce an epsilon to ensure a non-zero normal distance.
		double d = Double.MIN_VALUE;
		if (dx > d) d = dx;
		if (dy > d) d = dy;
		if (dz > d && dz > 0) d = dz;
		
		return .25f*d;
	}

	
	//--------------------------------------------------------------------------
	// Choice menu interface
	//--------------------------------------------------------------------------
	
	public static class OptionProp extends Composite.AObjectProp<Vent, Boolean>
	{
		private final int d_option;
		public OptionProp(int option) {
			super(Vent.class);
			d_option = option;
		}
		
		public void set(Vent vent, Boolean value) {
			vent.setOptions(d_option, value);
		}

		public Object get(Vent vent) {
			return vent.getOptions(d_option);
		}
	}
	
	//--------------------------------------------------------------------------
	// Geom get/set
	//--------------------------------------------------------------------------

	public VentGeom getGeom() {
		// A new snapshot on each call; it holds the same normal and fire-spread objects as the
		// vent, not copies.
		return new VentGeom(this);
	}

	public void setGeom(IGeom geom, boolean relative) {
		// The finalized type picks the branch; any other type leaves the vent unchanged.
		IGeom ngeom = Geometry.finalize(geom, relative);
		
		if (ngeom instanceof VentGeom) {
			VentGeom r = (VentGeom) ngeom;
			// Rebuilds a plain rectangle so d_quad never holds the VentGeom with its extra fields.
			d_quad = new AARectangle(
					r.d_plane, r.d_planeVal, r.d_minx, r.d_miny, r.d_maxx, r.d_maxy);
			d_normal = r.normal;	
			d_fireSpread = r.fireSpread;
			changedEvt();
		} else if (ngeom instanceof AARectangle) {
			// d_quad must be assigned before clampFireSpread, which reads the new bounds through
			// getGeom; the pause/resume pair brackets both change events that follow.
			pauseUpdates();
			d_quad = (AARectangle) ngeom;
			clampFireSpread();
			changedEvt();
			resumeUpdates();
		}
	}
	
	/**
	 * Example: bounds min (0,0,0) and max (2,1,0) move a source at (3,0.5,1) to (2,0.5,0); the
	 * spread rate and the point's unit are kept.
	 */
	private void clampFireSpread() {
		if (d_fireSpread == null) return;
		
		Unit<?> unit = d_fireSpread.d_source.getUnit();
		Point3d p = d_fireSpread.d_source.getPoint3dValue(unit);
			
		AABox bb = new AABox();
		getGeom().getBoundingBox(bb);
		Point3d minp = bb.getMin();
		Point3d maxp = bb.getMax();
		
		if (p.x < minp.x) p.x = minp.x;
		else if (p.x > maxp.x) p.x = maxp.x;
		if (p.y < minp.y) p.y = minp.y;
		else if (p.y > maxp.y) p.y = maxp.y;
		if (p.z < minp.z) p.z = minp.z;
		else if (p.z > maxp.z) p.z = maxp.z;
		
		setFireSpread(new FireSpread(new UnitPoint3D(p, unit), d_fireSpread.d_spreadRate));
	}
	
	//--------------------------------------------------------------------------
	// FireSpread methods
	//--------------------------------------------------------------------------
	
	public void setFireSpread(FireSpread ign) {
		d_fireSpread = ign;
		changedEvt();
	}
	
	public FireSpread getFireSpread() {
		return d_fireSpread;
	}
	
	/**
	 * True for a burner surface, or for a layered surface whose reaction is a manual fuel
	 * reaction; false otherwise. A null surface throws.
	 */
	public static boolean isValidFireSpreadSurf(Surface surf) {
		if (surf.getSurfDesc() instanceof BurnerSurfDesc)
			return true;
		
		if (surf.getSurfDesc() instanceof LayeredSurfDesc) {
			LayeredSurfDesc desc = (LayeredSurfDesc)surf.getSurfDesc();
			return desc.d_iReac instanceof Fuel.ManualReac;
		}
		
		return false;
	}

	//--------------------------------------------------------------------------
	// Dependence methods
	//--------------------------------------------------------------------------

	public void takeDepSnapshot(DepList dl) {
		super.takeDepSnapshot(dl);
		// The surface is a required link; species keys of the open props are weak links, added
		// only when open props exist.
		dl.add(DLink.REQUIRED, d_surf);
		
		if (d_openProps != null) {
			dl.add(DLink.WEAK, d_openProps.species.keySet());
		}
	}
	
	/**
	 * Narrows the candidates to the same kind as the reference being replaced: Surfaces for the
	 * vent surface, ExSpecs for a species.
	 */
	public <T extends IPyroObject>
	void removeInvalidReplacements(T dep, Set<T> cands) {
		if (dep == d_surf) {
			Util.removeAllNotOfType(cands, Surface.class);
		} else if (dep instanceof ExSpec) {
			Util.removeAllNotOfType(cands, ExSpec.class);
		}
	}

	public Task taskReplaceDep(final IPyroObject dep, final IPyroObject sub) {
		if (dep instanceof Surface) {
			return new AReplaceRefTask<Surface>(dep, sub) {
				protected void set(Surface surf) {
					setSurface(surf);
				}
			};
		} else if (dep instanceof ExSpec) {
			// ExSpec dependencies come only from the open-props species map, so open props must
			// exist here.
			assert d_openProps != null;
			return new AUndoableTask() {
				private OpenProps d_props;
				
				public void run() {
					// The old props object is kept for undo; it is never edited, since a new
					// OpenProps replaces it.
					d_props = d_openProps;
					
					Map<ExSpec, UnitDouble> newSpec = 
							new IdentityHashMap<ExSpec, UnitDouble>(d_openProps.species);
					
					if (sub != null) {
						UnitDouble conc = d_openProps.species.get(dep);
						UnitDouble oldConc = d_openProps.species.get(sub);
						// Concentrations merge when the substitute is already listed; for example
						// 0.2 for the old species plus 0.1 for the substitute gives 0.3. A null
						// substitute just removes the old entry.
						if (oldConc != null) conc = oldConc.add(conc);
						newSpec.put((ExSpec)sub, conc);
					}
					newSpec.remove(dep);
					
					// Temperature and pressure carry over unchanged.
					setOpenProps(new OpenProps(
							d_openProps.temp, d_openProps.pressure, newSpec));
				}
				
				public void undo() {
					// Restores the saved props and clears the field so a repeated undo restores
					// null.
					OpenProps props = d_props;
					d_props = null;
					
					setOpenProps(props);
				}
			};
		}
		
		// Any other dependency is left to the base class.
		return super.taskReplaceDep(dep, sub);
	}
	
	//--------------------------------------------------------------------------
	// VentGeom Class
	//--------------------------------------------------------------------------
	
	/**
	 * An immutable implementation of IGeom 
	 */
	public static class VentGeom extends AARectangle
	{
		/**
		 * Both fields may be null, as on the vent.
		 */
		public final Vector3d normal;
		public final FireSpread fireSpread;
		
		public VentGeom(Vent vent) {
			this(vent.d_quad, vent.d_normal, vent.d_fireSpread);
		}
		
		public VentGeom(AARectangle quad, Vector3d normal, FireSpread fireSpread) {
			super (quad.d_plane, quad.d_planeVal, quad.d_minx, quad.d_miny, quad.d_maxx, quad.d_maxy);
			this.normal = normal;
			this.fireSpread = fireSpread;
		}

		/**
		 * Returns itself, so point pooling does not apply to this geometry.
		 */
		public AARectangle optimize(HashPool<Point3d> points) {
			return this;
		}
		
		public IDOF getDOF() {
			return IDOF.ALIGNED;
		}
		
		/**
		 * The result's normal is transformed and renormalized to unit length, and the fire-spread
		 * source moves with the matrix; the spread rate is kept.
		 */
		public VentGeom transform(Matrix4d mat, IGeom.XformOp op) {
			AABox bb = new AABox();
			super.getBoundingBox(bb);
			
			// Only the bounding box corners are transformed; if they no longer
			// form an axis aligned rectangle, the geometry is left unchanged.
			Point3d minp = Util3D.xform (mat, bb.getMin());
			Point3d maxp = Util3D.xform (mat, bb.getMax());
			// The corners are rectified after the transform, since the matrix may swap their
			// order.
			Rectifier.rectify(minp, maxp);
			
			AARectangle quad = AARectangle.construct(minp, maxp);
			if (quad == null) return this;
			
			Vector3d normal = this.normal;
			if (this.normal != null) {
				normal = Util3D.xform(mat, this.normal);
				normal.normalize();
			}
			
			FireSpread fireSpread = this.fireSpread;
			if (this.fireSpread != null) {
				UnitPoint3D p = Geometry.xform(mat, this.fireSpread.d_source);
				fireSpread = new FireSpread(p, this.fireSpread.d_spreadRate);
			}
			
			return new VentGeom(quad, normal, fireSpread);
		}
		
	    /**
	     * Adds a normal handle to the handles generated by the class this
	     * inherits from.
	     * 
	     * @return List of IHandle objects
	     */
		public Collection<? extends IHandle> generateManipHandles() {
			// Copied into a new list because the inherited collection has a wildcard type and
			// cannot take additions.
			Collection<? extends IHandle> handles = super.generateManipHandles();
			List<IHandle> handleList =  new ArrayList<IHandle>(handles);
			handleList.add(new NormalHandle(this));
			return handleList;
		}
		
		/**
		 * A drag handle that sits at the rectangle's centre, offset along the normal, and flips or
		 * clears the normal as it is dragged.
		 */
		private static class NormalHandle implements IHandle
		{		
			private VentGeom geom;
			
			public NormalHandle(VentGeom vGeom) { geom = vGeom; }
			
			/**
			 * Any two normal handles compare equal, whatever geometry they hold.
			 */
			public boolean equals(Object obj) { return obj instanceof NormalHandle; }
			public IIsectFilter getPickFilter() { return null; }
			
			protected Point3d getMidPoint() {
				AABox bb = geom.getBoundingBox (new AABox());
				return Util3D.getMidPoint(bb.getMin(), bb.getMax());
			}

			public IGeom getGeom() { return new Point(getLocation()); }
			
			protected Point3d getLocation() {
				// Without a normal, the handle sits at the centre.
				Point3d location = getMidPoint();

				Vector3d normal = geom.normal;
				if (normal != null) {
					Vector3d offset = new Vector3d(normal);
					offset.scale(getNormalDistFromCenter());
					location.add(offset);
				}

				return location;
			}
			
			public ISnapConstraint getConstraint(Point3d dragStart) {
				return new LineConstraint(dragStart, geom.getNormal());
			}
			
			public void begin(Point3d dragStart, ISnapConstraint cnst) { }
			
			public VentGeom modify(Point3d curp) throws Exception {
				Vector3d normal = geom.getNormal();

				// Use the parametrically closest point along the cursor
				// to the drag constraint as the new location of the handle.
				double t = Util3D.tOnLine(getMidPoint(), normal, curp);
				
				// Dragging close to the center clears the normal.
				if(Math.abs(t) < getNormalDistFromCenter()*.5) {
					normal = null;
				} else {
					normal = Util3D.scale(normal, Math.signum(t));
				}
				
				// The held geometry is replaced so later location lookups and end() see the
				// dragged state.
				geom = new VentGeom(geom, normal, geom.fireSpread);
				return geom;
			}
			
			/**
			 * Returns the last geometry produced by modify, or the starting one if there was no
			 * drag.
			 */
			public Object end() {
				return geom;
			}
			
			public double getNormalDistFromCenter() {
				return Vent.getNormalDistFromCenter(geom.getBoundingBox(new AABox()));
			}
		}
	}
	
	//--------------------------------------------------------------------------
	// OpenProps Class
	//--------------------------------------------------------------------------
	
	public static class OpenProps implements Serializable
	{
		/**
		 * Immutable open-flow settings; any change is made by building a new instance.
		 */
		static final long serialVersionUID = 1L;
		
		/** default temperature is ambient, default pressure is 0 */
		public static final OpenProps DEFAULT = 
			new OpenProps (
					null, 
					new TimeBasedValue<UnitDouble> (
						new UnitDouble (0, SIUS.unit(39)), TimeFunction.newDefault()), 
					Collections.EMPTY_MAP);
		
		/** temperature or null for ambient */
		public final UnitDouble temp;
		/** map from species to concentrations */
		public final Map<ExSpec, UnitDouble> species;
		/** pressure, with relation to time */
		public final TimeBasedValue<UnitDouble> pressure;
		
		/**
		 * The map is stored as given, not copied, so whoever built it must not change it
		 * afterwards.
		 */
		public OpenProps(UnitDouble temp, TimeBasedValue<UnitDouble> pressure,
				Map<ExSpec, UnitDouble> species) {
			this.temp = temp;
			this.species = species;
			this.pressure = pressure;
		}
	}
}
