/*
 * Models a vent as an axis-aligned rectangle with one surface, plus an optional normal direction,
 * louver vector, fire-spread rate, center point and radius, texture origin and UV mappers. Setters
 * store a value and fire changedEvt. Geometry goes out as an immutable VentGeom snapshot of those
 * fields, and setGeom copies an edited or transformed VentGeom back, so manipulation and
 * transforms act on snapshots rather than on the vent itself. getDisplayGeom renders the face plus
 * a normal arrow, and the outline option lives in the superclass flag bits masked by ALL_OPTIONS.
 * The dependency methods mark the surface as required and swap it when a replacement arrives.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.Geometry;
import eltabex.treeview.TVEntryPoint;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.Rectifier;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.DisplayGeomBuilder;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Filters;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Represents the FDS &VENT namelist group.
 */

public class Vent extends AFDSObject implements ISurfObj
{
	static final long serialVersionUID = 1L;

	/**
	 * Always a plain AARectangle copy, never a VentGeom, so the normal, louver, center and radius
	 * live only in this object's own fields.
	 */
	private AARectangle d_quad;
	private Vector3d d_normal;
	private Surface d_surf;
	private TexOrigin d_texOrigin;
	/**
	 * Typed Object because stored data may hold a single IElemSource instead of a map; readObject
	 * converts it, and getTexMappers casts the field to a Map.
	 */
	private Object d_texMapper;
	private Vector3d d_louver;
	private OpenProps d_openProps;
	private UnitDouble d_spreadRate;
	private UnitPoint3D d_centerPoint;
	private UnitDouble d_radius;

	static
	{
		TVEntryPoint.registerReferencedUpdateTypes(Surface.class);
	}

	/**
	 * Option bits kept among the superclass flags; ALL_OPTIONS masks every bit these methods
	 * accept, and DEF_OPTIONS of 0 sets none.
	 */
	public static final int OPTION_OUTLINE = 1;
	public static final int ALL_OPTIONS = OPTION_OUTLINE;
	public static final int DEF_OPTIONS = 0;

	//////////////////////////////////////////////////////////////////////////

	public Vent(String name, Surface sfc)
	{
		// Default quad in plane 2 at plane value 0, spanning 0 to 1 on both in-plane axes, not
		// flipped.
		this(name, sfc, new AARectangle((byte) 2, 0, 0, 0, 1, 1, false));
	}

	//////////////////////////////////////////////////////////////////////////

	public Vent(String name, Surface sfc, AARectangle quad)
	{
		this(name, sfc, quad, null, null);
	}

	//////////////////////////////////////////////////////////////////////////

	public Vent(String name, Surface sfc, AARectangle quad, UnitDouble spreadRate, UnitPoint3D centerPoint)
	{
		super(name);

		// Copied field by field so a VentGeom argument is stored as a plain rectangle, as the
		// assert checks. Normal and radius are taken from a VentGeom argument, but its louver and
		// center point are not; the center comes from the parameter.
		d_quad = new AARectangle(quad.d_plane, quad.d_planeVal,
								 quad.d_minx, quad.d_miny,
								 quad.d_maxx, quad.d_maxy, quad.flipped);
		assert !(d_quad instanceof VentGeom);

		d_surf = sfc;
		d_normal = (quad instanceof VentGeom ? ((VentGeom)quad).normal : null);
		d_spreadRate = spreadRate;
		d_centerPoint = centerPoint;
		d_radius = (quad instanceof VentGeom ? ((VentGeom)quad).radius : null);
		d_texOrigin = TexOrigin.defaultWorld();
		d_texMapper = FDSUtil.getDefaultTexMapperSets();

		// With a mask of 0 this changes no flag bits.
		setOptions(DEF_OPTIONS, true);
	}

	//////////////////////////////////////////////////////////////////////////

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		// Must run first so d_texMapper holds the stored value before it is converted.
		ois.defaultReadObject();

		// a single stored UV source is converted into a map of UV sets
		if (d_texMapper instanceof IElemSource)
		{
			IElemSource<Point2d> texMapper = (IElemSource<Point2d>) d_texMapper;
			// Elements.NO_UV becomes an empty map, any other single source is stored under the key
			// "uvset", and values already stored as maps pass through unchanged.
			d_texMapper = (texMapper == Elements.NO_UV ? Collections.<String, IElemSource<Point2d>>emptyMap() :
					Collections.singletonMap("uvset", texMapper));
		}
	}

	//////////////////////////////////////////////////////////////////////////

	public static Predicate<Surface> getSurfaceFilter()
	{
		// Accepts every surface; getSurfFilter narrows it for HVAC vents.
		return Filters.acceptAll();
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public void getCustomFDSTypes(Collection<String> accum)
	{
		accum.add("VENT");
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public boolean isControllable()
	{
		return isControllableSurf(d_surf);
	}

	public static boolean isControllableSurf(Surface s)
	{
		// A vent on the predefined OPEN, MIRROR or HVAC surface is not controllable; any other
		// surface, custom ones included, is. The surface must be non-null.
		return !s.isPredefined(PredefSurf.OPEN) && !s.isPredefined(PredefSurf.MIRROR) && !s.isPredefined(PredefSurf.HVAC);
	}

	//////////////////////////////////////////////////////////////////////////

	private static int filterOptions(int options)
	{
		// Keeps only the vent option bits, e.g. options 3 gives 3 & 1 = 1, so other superclass
		// flag bits are never touched or reported.
		return (options & ALL_OPTIONS);
	}

	//////////////////////////////////////////////////////////////////////////

	public void setOptions(int options, boolean set)
	{
		setFlags(filterOptions(options), set);
	}

	//////////////////////////////////////////////////////////////////////////

	public boolean getOptions(int options)
	{
		return testFlags(filterOptions(options));
	}

	//////////////////////////////////////////////////////////////////////////

	public int getSetOptions()
	{
		// getSetFlags returns every superclass flag; the mask reports only vent options.
		return filterOptions(super.getSetFlags());
	}

	//////////////////////////////////////////////////////////////////////////

	public Vector3d getLouver()
	{
		return d_louver;
	}

	//////////////////////////////////////////////////////////////////////////

	public void setLouver(Vector3d louver)
	{
		// An equal louver returns early, firing no change event.
		if (theUtil.equal(d_louver, louver))
			return;

		d_louver = louver;
		changedEvt();
	}

	//////////////////////////////////////////////////////////////////////////

	public void setNormal(Vector3d normal)
	{
		// Unlike setLouver, fires a change event even when the normal is unchanged.
		d_normal = normal;
		changedEvt();
	}

	//////////////////////////////////////////////////////////////////////////

	public Vector3d getNormal()
	{
		return d_normal;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public TexOrigin getTextureOrigin()
	{
		return d_texOrigin;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public void setTextureOrigin(TexOrigin texOrigin)
	{
		d_texOrigin = texOrigin;
		changedEvt();
	}

	//////////////////////////////////////////////////////////////////////////

	public void setOpenProps(OpenProps props)
	{
		d_openProps = props;
		changedEvt();
	}

	//////////////////////////////////////////////////////////////////////////

	public OpenProps getOpenProps()
	{
		return d_openProps;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public int getNumFaces()
	{
		return 1;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public Surface[] getSurfaces()
	{
		// A vent has a single face, so the array always has one entry.
		return new Surface[] {getSurface()};
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public void setSurfaces(Surface[] sfcs)
	{
		// Exactly one surface is expected; with assertions off only the first entry is used.
		assert sfcs.length == 1;
		setSurface(sfcs[0]);
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public Predicate<Surface> getSurfFilter()
	{
		// For an HVAC vent the filter accepts only the current surface, so no other surface can be
		// chosen through it; otherwise every surface is accepted.
		if (d_surf.isPredefined(PredefSurf.HVAC))
			return Filters.accept(d_surf);

		return getSurfaceFilter();
	}

	//////////////////////////////////////////////////////////////////////////

	public Surface getSurface()
	{
		return d_surf;
	}

	//////////////////////////////////////////////////////////////////////////

	public void setSurface(Surface d_surf)
	{
		// Compared by identity; assigning the same instance fires no event.
		if (this.d_surf == d_surf)
			return;

		this.d_surf = d_surf;

		changedEvt();
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public IFDSObjProps getFragGenerator()
	{
		return null;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// Builds the face with finalized UV elements, adds a normal arrow when a normal is set,
		// then optionally converts the result to an outline.
		DisplayGeomBuilder dgb = new DisplayGeomBuilder();
		VentGeom geom = getVentGeom();

		IGeomNode node = GeomNodeUtil.newNode(geom, Elements.newElements(Elements.UV, getTexMappers()));
		node = FDSUtil.finalizeUVElements(node, d_texOrigin);

		Color[] colors = getColors();
		// The face color is the first entry of getColors, handed with the surface to the face
		// properties.
		IPrimProps.Face faceProps = FDSUtil.newObstFaceProps(colors[0], getSurface(), 0);
		dgb.add(node.getLocalGeom(), faceProps, node.getLocalElements());

		// The arrow starts at the bounding-box center and runs along the normal for a quarter of
		// the largest box dimension; e.g. a box 2 wide, 1 deep and 0 high gives an arrow 0.5 long.
		if (geom.normal != null)
		{
			AABox bbox = geom.getBoundingBox(new AABox());
			Point3d center = Util3D.getMidPoint(bbox.getMin(), bbox.getMax());
			Point3d end = new Point3d(geom.normal);
			end.scale(getNormalDistFromCenter(bbox));
			end.add(center);

			IPrimProps.Edge edgeProps = new IPrimProps.Edge(Color.BLACK, 1.0,
			                                                IPrimProps.DEF_STIPPLE, 0);

			dgb.add(new LineSeg(center, end), new UniformProps(edgeProps), Elements.NONE);
		}

		// The outline conversion runs after the arrow is added, so it applies to the whole display
		// geometry.
		DisplayGeom dg = dgb.finish().toDisplay();
		if (getOptions(OPTION_OUTLINE))
			dg = GeomUtil.convertToOutline(dg);

		return dg;
	}

	//////////////////////////////////////////////////////////////////////////

	private static Color resolveColor(Color col_obst, Surface surf)
	{
		// An explicit obstruction color wins; otherwise the surface's color is used.
		if (col_obst != null)
			return col_obst;
		else
			return surf.getColor();
	}

	//////////////////////////////////////////////////////////////////////////

	public static double getNormalDistFromCenter(AABox bbox)
	{
		double dimx = bbox.getWidth();
		double dimz = bbox.getDepth();
		double dimy = bbox.getHeight();
		// Starts at Double.MIN_VALUE, the smallest positive double, so a degenerate box yields a
		// tiny positive distance rather than 0. E.g. width 4, depth 2, height 0 gives maxdim 4 and
		// a result of 1.0.
		double maxdim = Double.MIN_VALUE;
		if (dimx > maxdim) maxdim = dimx;
		if (dimz > maxdim) maxdim = dimz;
		if (dimy > maxdim && dimy > 0) maxdim = dimy;

		return 0.25*maxdim;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public IGeomNode getGeom()
	{
		// Unlike getDisplayGeom, the UV elements here are not finalized against the texture
		// origin.
		IPropertySet props = Elements.newElements(Elements.UV, getTexMappers());
		return GeomNodeUtil.newNode(getVentGeom(), props);
	}

	//////////////////////////////////////////////////////////////////////////

	public VentGeom getVentGeom()
	{
		// A fresh snapshot on each call; later changes to the vent do not alter a VentGeom already
		// handed out.
		return new VentGeom(this);
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public void setGeom(IGeomNode node)
	{
		// The node is flattened before its local geometry and UV elements are read, and both
		// setters, each of which fires a change event, run between pauseUpdates and resumeUpdates.
		node = node.flatten();

		pauseUpdates();

		setGeom(node.getLocalGeom());
		// Unchecked cast: the UV entry must be a map of named UV sources, the same shape
		// getTexMappers supplies.
		setTexMappers((Map<String, IElemSource<Point2d>>)
				node.getLocalElements().get(Elements.UV));

		resumeUpdates();
	}

	//////////////////////////////////////////////////////////////////////////

	public void setTexMappers(Map<String, IElemSource<Point2d>> texMappers)
	{
		// An equal map returns early with no change event.
		if (Objects.equals(texMappers, d_texMapper))
			return;

		d_texMapper = texMappers;

		changedEvt();
	}

	//////////////////////////////////////////////////////////////////////////

	public Map<String, IElemSource<Point2d>> getTexMappers()
	{
		return (Map) d_texMapper;
	}

	//////////////////////////////////////////////////////////////////////////

	public void setGeom(IGeom iG)
	{
		// A VentGeom replaces the rectangle (as a plain copy) and every extra field, including
		// with null, so a null in the geometry clears the vent's value. A plain AARectangle
		// replaces only the rectangle and keeps the normal, louver, center and radius. Other
		// geometry types are ignored and fire no event.
		if (iG instanceof VentGeom)
		{
			VentGeom g = (VentGeom)iG;
			d_quad = new AARectangle(g.d_plane, g.d_planeVal,
									 g.d_minx, g.d_miny,
									 g.d_maxx, g.d_maxy, g.flipped);

			d_normal = (g.normal != null ? g.normal : null);
			d_centerPoint = (g.centerPoint != null ? g.centerPoint : null);
			d_radius = (g.radius != null ? g.radius : null);
			d_louver = (g.louver != null ? g.louver : null);
			changedEvt();
		}
		else if (iG instanceof AARectangle)
		{
			pauseUpdates();
			d_quad = (AARectangle)iG;
			changedEvt();
			resumeUpdates();
		}
	}

	//////////////////////////////////////////////////////////////////////////

	public UnitPoint3D getDefaultCenterPoint()
	{
		AABox bbox = new AABox();
		getGeom().getBoundingBox(bbox);
		// Midpoint of each axis, e.g. x from 1 to 3 gives 2; the raw coordinates are tagged with
		// the application's current length unit.
		double x = (bbox.getMaxX() + bbox.getMinX()) / 2;
		double y = (bbox.getMaxY() + bbox.getMinY()) / 2;
		double z = (bbox.getMaxZ() + bbox.getMinZ()) / 2;
		return new UnitPoint3D(x, y, z, EltaBex.getApp().getUnitSystem().getLengthUnit());
	}


	//////////////////////////////////////////////////////////////////////////

	public UnitDouble getFireSpreadRate()
	{
		return d_spreadRate;
	}

	//////////////////////////////////////////////////////////////////////////

	public void setFireSpreadRate(UnitDouble rate)
	{
		d_spreadRate = rate;
		changedEvt();
	}

	//////////////////////////////////////////////////////////////////////////

	public UnitPoint3D getCenterPoint()
	{
		return d_centerPoint;
	}

	//////////////////////////////////////////////////////////////////////////

	public void setCenterPoint(UnitPoint3D centerPoint)
	{
		d_centerPoint = centerPoint;
		changedEvt();
	}

	//////////////////////////////////////////////////////////////////////////

	public UnitDouble getRadius()
	{
		return d_radius;
	}

	//////////////////////////////////////////////////////////////////////////

	public void setRadius(UnitDouble radius)
	{
		d_radius = radius;
		changedEvt();
	}

	//////////////////////////////////////////////////////////////////////////

	public static boolean isValidFireSpreadSurf(Surface surf)
	{
		// Null gives false; burner surfaces are valid; layered surfaces only when their reaction
		// is a Fuel.ManualReac; every other surface description is invalid.
		if (surf == null)
			return false;

		if (surf.getSurfDesc() instanceof BurnerSurfDesc)
			return true;

		if (surf.getSurfDesc() instanceof LayeredSurfDesc)
			return ((LayeredSurfDesc)surf.getSurfDesc()).d_iReac instanceof Fuel.ManualReac;

		return false;
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public void takeDepSnapshot(DepList list)
	{
		super.takeDepSnapshot(list);
		// The surface is a required link, so the vent depends on it in addition to whatever the
		// superclass records.
		list.add(DLink.REQUIRED, d_surf);
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T o, Set<T> rs)
	{
		// When the vent's own surface is being replaced, candidates are filtered with
		// Util.keepIfNullOr against Surface; for an ExSpec, against ExSpec. Other objects leave
		// the set unchanged.
		if (o == d_surf)
			Util.keepIfNullOr(rs, Surface.class);
		else if (o instanceof ExSpec)
			Util.keepIfNullOr(rs, ExSpec.class);
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public Task taskUpdateDep(IPyroObject o, Collection<Object> info)
	{
		// A non-Surface dependency reporting an appearance, color or general event goes to the
		// superclass handling; every other case, including any Surface change, marks the vent's
		// geometry as changed.
		if (!(o instanceof Surface) &&
			Util.containsAny(info, Surface.EVT_APPEARANCE, Surface.EVT_COLOR, EventChannel.EVT_GENERAL))
		{
			return super.taskUpdateDep(o, info);
		}

		return GeomUtil.taskChanged(this);
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public Task taskReplaceDep(IPyroObject o, IPyroObject with)
	{
		// Replacing a surface yields a task that calls setSurface on this vent; other replacements
		// fall back to the superclass.
		if (o instanceof Surface)
			return new AReplaceRefTask<Surface>(o, with)
			{
				@Override
				protected void set(Surface d)
				{
					Vent.this.setSurface(d);
				}
			};

		return super.taskReplaceDep(o, with);
	}

	//////////////////////////////////////////////////////////////////////////

	public static class OptionProp extends Composite.AObjectProp<Vent, Boolean>
	{
		/**
		 * Option mask toggled by this property; it passes through setOptions and getOptions, so
		 * bits outside ALL_OPTIONS have no effect.
		 */
		private final int d_option;

		public OptionProp(int opt)
		{
			super(Vent.class);
			d_option = opt;
		}

		@Override
		public void set(Vent o, Boolean newVal)
		{
			o.setOptions(d_option, newVal.booleanValue());
		}

		@Override
		public Object get(Vent o)
		{
			return Boolean.valueOf(o.getOptions(d_option));
		}
	}

	//////////////////////////////////////////////////////////////////////////

	public static final Composite.IObjectProp surfProp =
		new Composite.AObjectProp<Vent, Surface>(Vent.class)
		{
			@Override
			public void set(Vent o, Surface newVal)
			{
				o.setSurface(newVal);
			}

			@Override
			public Object get(Vent o)
			{
				return o.getSurface();
			}
		};

	//////////////////////////////////////////////////////////////////////////

	public static class VentGeom extends AARectangle
	{
		static final long serialVersionUID = -7721415650741267503L;

		/**
		 * All fields are final: each edit or transform builds a new VentGeom instead of changing
		 * this one.
		 */
		public final Vector3d normal;
		public final Vector3d louver;
		public final UnitDouble radius;
		public final UnitPoint3D centerPoint;

		public VentGeom(Vent vent)
		{
			// Snapshots the vent's current rectangle and extra fields.
			this(vent.d_quad, vent.d_normal, vent.d_centerPoint, vent.d_louver, vent.d_radius);
		}

		public VentGeom(AARectangle rect, Vector3d normal, UnitPoint3D centerPoint, Vector3d louver)
		{
			// Radius is left null with this constructor.
			this(rect, normal, centerPoint, louver, null);
		}

		public VentGeom(AARectangle rect, Vector3d normal, UnitPoint3D centerPoint, Vector3d louver, UnitDouble radius)
		{
			super(rect.d_plane, rect.d_planeVal,
			      rect.d_minx, rect.d_miny,
			      rect.d_maxx, rect.d_maxy,
			      rect.flipped);

			this.normal = normal;
			this.louver = louver;
			this.radius = radius;
			this.centerPoint = centerPoint;
		}

		/**
		 * Returns this instance unchanged, with no point pooling.
		 */
		public AARectangle optimize(HashPool<Point3d> reg)
		{
			return this;
		}

		@Override
		public IPolygon transform(TransformInfo xform, int propId)
		{
			// An identity transform returns the same instance with no copying.
			if (xform.isIdentity())
				return this;

			Matrix4d matrix = xform.getMatrix();

			AABox bbox = new AABox();
			super.getBoundingBox(bbox);

			// Only the two bounding-box corners are transformed; after Rectifier.rectify a new
			// axis-aligned rectangle is built from them, and if that yields null the untransformed
			// geometry is returned.
			Point3d min = Util3D.xform(matrix, bbox.getMin());
			Point3d max = Util3D.xform(matrix, bbox.getMax());

			Rectifier.rectify(min, max);
			AARectangle newRect = AARectangle.construct(min, max, false);

			if (newRect == null)
				return this;

			Vector3d newNormal = normal;
			if (normal != null)
			{
				// The normal is transformed by the full matrix and renormalized to unit length;
				// the louver is transformed but not normalized, and the radius carries over
				// unchanged.
				newNormal = Util3D.xform(matrix, normal);
				newNormal.normalize();
			}

			UnitPoint3D newCenterPoint = centerPoint;
			if (centerPoint != null)
				newCenterPoint = Geometry.xform(matrix, centerPoint);

			Vector3d newLouver = (louver == null ? null : Util3D.xform(matrix, louver));
			return new VentGeom(newRect, newNormal, newCenterPoint, newLouver, radius);
		}

		public IDOF getDOF()
		{
			return IDOF.ALIGNED;
		}

		@Override
		public Collection<? extends IHandle> generateManipHandles()
		{
			Collection<? extends IHandle> c = super.generateManipHandles();
			List<IHandle> hs = new ArrayList<IHandle>(c);
			// The normal handle is appended after the inherited rectangle handles.
			hs.add(new NormalHandle(this));
			return hs;
		}

		private static class NormalHandle implements IHandle
		{
			private VentGeom geom;

			public NormalHandle(VentGeom geom)
			{
				this.geom = geom;
			}

			@Override
			public boolean equals(Object o)
			{
				// Every NormalHandle compares equal to every other, whatever its geometry.
				return o instanceof NormalHandle;
			}

			@Override
			public Pair<SnapMode, IIsectFilter> getPickFilter()
			{
				return null;
			}

			protected Point3d getMidPoint()
			{
				AABox bbox = geom.getBoundingBox(new AABox());
				return Util3D.getMidPoint(bbox.getMin(), bbox.getMax());
			}

			@Override
			public IGeomNode getGeom()
			{
				return GeomNodeUtil.newNode(new Point(getLocation()));
			}

			protected Point3d getLocation()
			{
				// The handle sits at the arrow tip, the same distance from the center as the
				// displayed arrow; with no normal it sits at the center.
				Point3d center = getMidPoint();
				Vector3d normal = geom.normal;
				if (normal != null)
				{
					Vector3d nrm = new Vector3d(normal);
					nrm.scale(getNormalDistFromCenter());
					center.add(nrm);
				}

				return center;
			}

			@Override
			public ISnapConstraint getConstraint(Point3d startPos)
			{
				// Dragging is constrained to the line through the start point along the
				// rectangle's unit normal.
				return new LineConstraint(startPos, geom.getNormal(true));
			}

			@Override
			public void begin(Point3d startPos, ISnapConstraint cons)
			{
			}

			@Override
			public VentGeom modify(Point3d mousePos) throws Exception
			{
				Vector3d unormal = geom.getNormal(true);
				// t measures the mouse position along the unit normal from the rectangle's
				// midpoint.
				double t = Util3D.tOnLine(getMidPoint(), unormal, mousePos);
				Vector3d normal;
				// Within half the arrow length the normal is removed; beyond it, the unit normal
				// points toward the mouse side. E.g. arrow length 0.5 gives threshold 0.25: t =
				// 0.1 clears the normal, t = -0.4 gives the negated unit normal.
				if (Math.abs(t) < getNormalDistFromCenter() / 2)
					normal = null;
				else
					normal = Util3D.scale(unormal, Math.signum(t));

				// The center point, louver and radius are kept; only the normal changes.
				geom = new VentGeom(geom, normal, geom.centerPoint, geom.louver, geom.radius);
				// Kept as the handle's geometry so later getMidPoint calls and end use the latest
				// snapshot.
				return geom;
			}

			@Override
			public Object end()
			{
				// Returns the last geometry produced by modify, or the initial one if modify never
				// ran.
				return geom;
			}

			public double getNormalDistFromCenter()
			{
				return Vent.getNormalDistFromCenter(geom.getBoundingBox(new AABox()));
			}
		} // class NormalHandle

	} // static class VentGeom

	//////////////////////////////////////////////////////////////////////////

	public static class OpenProps implements Serializable
	{
		static final long serialVersionUID = 1L;

		/**
		 * May be null, as in DEFAULT; pressure is a time-based value.
		 */
		public final UnitDouble temp;
		public final TimeBasedValue<UnitDouble> pressure;

		/**
		 * Defaults to no temperature and a zero pressure in SIUS.unit(39) using the default time
		 * function.
		 */
		public static final OpenProps DEFAULT = new OpenProps(
			null,
			new TimeBasedValue<UnitDouble>(new UnitDouble(0, SIUS.unit(39)), TimeFunction.newDefault()));

		public OpenProps(UnitDouble temp, TimeBasedValue<UnitDouble> pressure)
		{
			this.temp = temp;
			this.pressure = pressure;
		}
	}

} // public class Vent
