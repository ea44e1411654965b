/*
 * Models one rectangular mesh as a box between a min and a max corner, with an array of cell
 * widths for each axis, each width keeping its own unit. Every constructor ends in setGeom, which
 * stores the arrays and fires a change event. Grid-line positions are not stored; they come from
 * summing the widths onto the min corner. Refining, coarsening and imprinting run as undoable
 * tasks that first copy the current state into a holder Grid through imprint. GridGeom carries the
 * same data into the geometry layer for display, transforms and drag handles, and its Handle snaps
 * dragged box faces back onto grid lines.
 */
package eltabex.domain;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.BaseUnit;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.geom.Vent;
import eltabex.geom.Geometry;
import eltabex.geom.TexCoordGenerator;
import eltabex.geom.Util;
import eltabex.io.EltaBexObjectInputStream;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class Grid extends NamedPyroObject implements IPyroGeomSrc, ICustomFDSPropsContainer {

	static final long serialVersionUID = 1;

	/**
	 * Minimum faces use even values and maximum faces use odd ones, so face/2 gives the axis (0, 1
	 * or 2) and face%2 tells min from max.
	 */
	public static final int FACE_MIN_X = 0;
	public static final int FACE_MIN_Y = 2;
	public static final int	FACE_MIN_Z = 4;

	public static final int FACE_MAX_X = 1;
	public static final int FACE_MAX_Y = 3;
	public static final int FACE_MAX_Z = 5;

	private UnitPoint3D		d_minPoint;
	private UnitPoint3D		d_maxPoint;
	/**
	 * Width of each cell along x, one entry per cell; line positions come from adding these in
	 * turn to the x of d_minPoint.
	 */
	private UnitDouble[]	d_x;
	private UnitDouble[]	d_y;
	private UnitDouble[]	d_z;
	/**
	 * Set back to null every time the object is deserialized.
	 */
	private List<Vent>		d_attachedVents;
	private String			d_fyi;
	private Color			d_color;
	private boolean			d_syncTimeStep = true;
	private boolean			d_visible = true;
	private CustomFDSProps	d_customProps;

	// evacuation settings
	private boolean d_evacuation = false;
	private boolean d_evacHumans = false;
	/**
	 * The same 1 m default is restored for streams that predate the evacuation fields.
	 */
	private UnitDouble d_evacZOffset = new UnitDouble(1.0, SI.METER);

	/**
	 * The default box runs from the origin to 10 x 10 x 3 m with 20 x 20 x 6 cells, which gives
	 * 0.5 m cells on every axis (10/20 and 3/6).
	 */
	public Grid( String name ) {
		this(name, Geometry.UP3D_ZERO, new UnitPoint3D( 10, 10, 3, SI.METER ), 20, 20, 6);
	}

	public Grid( String name, UnitPoint3D minPoint, UnitPoint3D maxPoint, int nx, int ny, int nz ) {
		this(name, minPoint, maxPoint,
				makeUniformDivisions(nx, minPoint.xu(), maxPoint.xu()),
				makeUniformDivisions(ny, minPoint.yu(), maxPoint.yu()),
				makeUniformDivisions(nz, minPoint.zu(), maxPoint.zu())
		);
	}

	public Grid( String name, GridGeom geom ) {
		this(name, geom.min, geom.max, geom.dx, geom.dy, geom.dz);
	}

	/**
	 * d_customProps starts as EMPTY rather than null before the name and geometry are set.
	 */
	public Grid(String name, UnitPoint3D minPoint, UnitPoint3D maxPoint,
		UnitDouble[] x, UnitDouble[] y, UnitDouble[] z) {
		d_customProps = CustomFDSProps.EMPTY;
		setName(name);
		setGeom(minPoint, maxPoint, x, y, z);
	}

	/**
	 * The arrays are stored by reference, with no check that the widths add up to the distance
	 * between the corners.
	 */
	private void setGeom(UnitPoint3D minPoint, UnitPoint3D maxPoint, UnitDouble[] x, UnitDouble[] y, UnitDouble[] z) {
		d_minPoint = minPoint;
		d_maxPoint = maxPoint;
		d_x = x;
		d_y = y;
		d_z = z;
		changedEvt();
	}

	/**
	 * Fields missing from older streams come back as false or null, so each version gate restores
	 * the value a grid had before that field existed: visible before 29, evacuation defaults
	 * before 30, and EMPTY custom properties before 84.
	 */
	private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		if(	stream instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream)stream).getVersion() < 29 )
			d_visible = true;

		//	backward compatibility for the evacuation fields
		if( stream instanceof EltaBexObjectInputStream &&
			((EltaBexObjectInputStream)stream).getVersion() < 30 ) {
			d_evacuation = false;
			d_evacHumans = false;
			d_evacZOffset = new UnitDouble( 1, SI.METER );
		}
		
		if( stream instanceof EltaBexObjectInputStream &&
			((EltaBexObjectInputStream)stream).getVersion() < 84 ) {
			if( d_customProps == null )
				d_customProps = CustomFDSProps.EMPTY;
		}
		
		
		// discard any cached vents
		d_attachedVents = null;
	}

	/**
	 * Each call wraps a new GridGeom that refers to the current division arrays.
	 */
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getGridGeom());
	}

	public IGeom getGridGeom() {
		return new GridGeom(d_minPoint, d_maxPoint, d_x, d_y, d_z);
	}
	
	/**
	 * The node is flattened so any transforms are applied before the local geometry is read.
	 */
	public void setGeom( IGeomNode node ) {
		setGeom(node.flatten().getLocalGeom());
	}

	public void setGeom( IGeom geom ) {
		// Any geometry other than a GridGeom is ignored, and the grid stays as it was.
		if(geom instanceof GridGeom) {
			final GridGeom grid = (GridGeom)geom;
			setGeom(grid.min, grid.max, grid.dx, grid.dy, grid.dz);
		}
	}

	/**
	 * The domain's default surface supplies the fallback color and the surface properties. A
	 * world-origin planar texture mapper is attached to the geometry as a local element.
	 */
	public DisplayGeom getDisplayGeom( IDisplayProps props ) {
		Surface surf = null;
		if( getDomain() != null )
			surf = ((PyroMod)getDomain()).getSimParams().getMisc().getSurfDefault();
		
		final IGeomNode geom = getGeom();
		PlanarCoordMapper mapper = TexCoordGenerator.newGenerator(geom, TexOrigin.DEF_WORLD);
		IGeomNode g2 = geom.applyLocalElements(Elements.newElements(new Object[] { "teciuv0x193fa", mapper }));
		Color color = resolveColor(getColor(), surf); 
		IPrimProps p = new IPrimProps.Face(color, surf, 2);
		return new DisplayGeom(g2, p);
	}
	
	/**
	 * The grid's own color wins, and the surface color is used only when no color has been set.
	 */
	private static Color resolveColor( Color color, Surface surface ) {
		if( color != null )
			return color;
		return surface.getColor();
	}
	
	public boolean isVisible() {
		return d_visible;
	}

	public void setVisible( boolean visible ) {
		// The visibility event fires only when the value really changes.
		if( d_visible != visible ) {
			d_visible = visible;
			changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
		}
	}

	public TexOrigin getTextureOrigin() {
		return TexOrigin.DEF_WORLD;
	}

	/**
	 * Only a Grid argument yields an imprint task, and this one cannot be undone; every other
	 * argument gives EmptyTask. A call whose static argument type is Grid resolves to the undoable
	 * overload below instead.
	 */
	public Task taskImprint( Object obj ) { 
		if( obj instanceof Grid ) {
			final Grid grid = (Grid)obj;
			return new AOneTimeTask() {
				public void run() { imprint(grid); }
			};
		}
		return EmptyTask.INSTANCE;
	}

	public String getFYI() {
		// A null note is reported as an empty string.
		return d_fyi == null ? "" : d_fyi;
	}

	public void setFYI( String fyi ) {
		d_fyi = fyi;
		changedEvt();
	}

	public UnitDouble getVolume() {
		return Util.calcVolume(d_minPoint, d_maxPoint);
	}

	public boolean syncTimeStep() {
		return d_syncTimeStep;
	}

	public void setSyncTimeStep( boolean bool ) {
		d_syncTimeStep = bool;
		changedEvt();
	}

	public void setColor( Color color ) {
		d_color = color;
		changedEvt();
	}

	public Color getColor() {
		return d_color;
	}

	//	evacuation settings: evacuation, evacHumans and evacZOffset
	public void setEvacuation(boolean evac){
		if(d_evacuation != evac){
			d_evacuation = evac;
			changedEvt();
		}
	}
	public boolean getEvacuation(){
		return d_evacuation;
	}
	public void setEvacHumans(boolean evac){
		if(d_evacHumans != evac){
			d_evacHumans = evac;
			changedEvt();
		}
	}
	public boolean getEvacHumans(){
		return d_evacHumans;
	}
	public void setEvacZOffset(UnitDouble offset){
		// The check compares references, so an equal but separate UnitDouble still replaces the
		// value and fires an event.
		if(d_evacZOffset != offset){
			d_evacZOffset = offset;
			changedEvt();
		}
	}
	public UnitDouble getEvacZOffset(){
		return d_evacZOffset;
	}

	// smallest of the given divisions, each read in its own unit
	private double getMinSpace( UnitDouble[] ary ) {
		// An empty array returns Double.MAX_VALUE.
		double size = Double.MAX_VALUE;
		for (int i = 0; i < ary.length; i++) {
			size = Math.min( size, ary[i].getValue(ary[i].getUnit()));
		}
		return size;
	}

	public Object clone() {
		// imprint copies the division arrays into new arrays, so the clone does not share arrays
		// with this grid, though it does share the UnitDouble elements.
		Grid grid = (Grid)super.clone();
		grid.imprint( this );
		return grid;
	}

	/**
	 * Factors of 1 or more refine by the rounded factor, and smaller factors coarsen; see
	 * RefineGridTask.run.
	 */
	public Task taskRefine( double factor ) {
		return new RefineGridTask(this, factor);
	}

	/**
	 * Each axis is replaced with uniform meter divisions, which drops any uneven spacing. For
	 * example, 20 x-cells at factor 0.5 become max(min(20,3), 10) = 10 cells.
	 */
	private void coarsen( double factor ) {
		d_x = makeUniformDivisions(getRefinedDivisionsN(getXDivisions().length, 3, factor), getMinPoint().xu(), getMaxPoint().xu());
		d_y = makeUniformDivisions(getRefinedDivisionsN(getYDivisions().length, 3, factor), getMinPoint().yu(), getMaxPoint().yu());
		d_z = makeUniformDivisions(getRefinedDivisionsN(getZDivisions().length, 3, factor), getMinPoint().zu(), getMaxPoint().zu());
		changedEvt();
	}
	
	/**
	 * Each cell is split into factor equal cells, and the total extent stays the same.
	 */
	private void refine( int factor ) {
		d_x = getRefinedDivisions(getXDivisions(), factor);
		d_y = getRefinedDivisions(getYDivisions(), factor);
		d_z = getRefinedDivisions(getZDivisions(), factor);
		changedEvt();
	}
	
	/**
	 * Example: [0.5 m, 1 m] with factor 2 becomes [0.25, 0.25, 0.5, 0.5], and each pair shares one
	 * UnitDouble instance.
	 */
	private static UnitDouble[] getRefinedDivisions( UnitDouble[] divs, int factor ) {
		assert 0 < factor;
		UnitDouble[] newDivs = new UnitDouble[ divs.length * factor ];
		for( int i = 0; i < divs.length; i++ ) {
			UnitDouble oldDiv = divs[i];
			UnitDouble newDiv = new UnitDouble(oldDiv.getValueNoUnit()/factor, oldDiv.getUnit());
			int start = i * factor;
			Arrays.fill(	newDivs,
							start,
							start + factor,
							newDiv );
		}
		return newDivs;
	}
	
	private int getRefinedDivisionsN( int currentN, int minN, double factor ) {
		// The floor is min(currentN, minN), so coarsening keeps at least 3 cells, or the current
		// count if it is already smaller. For example, 4 cells at 0.25 give max(3, 1) = 3, and 2
		// cells at 0.5 give max(2, 1) = 2.
		return (int)Math.round(Math.max(Math.min(currentN, minN), currentN * factor));
	}
	
	
	public Task taskImprint( Grid grid ) {
		return new ImprintGridTask(this, grid);
	}

	/**
	 * Updates are paused while fields change and then resumed, and a single change event follows.
	 * Visibility and the vent cache are not copied.
	 */
	public void imprint( Grid grid ) {
		assert this != grid;
		pauseUpdates(false);
		d_fyi = grid.d_fyi;
		setName(grid.getName());
		d_minPoint = grid.d_minPoint;
		d_maxPoint = grid.d_maxPoint;
		d_x = new UnitDouble[grid.d_x.length];
		for (int i = 0; i < grid.d_x.length; i++) {
			d_x[i] = grid.d_x[i];
		}
		d_y = new UnitDouble[grid.d_y.length];
		for (int i = 0; i < grid.d_y.length; i++) {
			d_y[i] = grid.d_y[i];
		}
		d_z = new UnitDouble[grid.d_z.length];
		for (int i = 0; i < grid.d_z.length; i++) {
			d_z[i] = grid.d_z[i];
		}
		d_color = grid.d_color;
		d_syncTimeStep = grid.d_syncTimeStep;

		//	evacuation settings
		d_evacuation = grid.d_evacuation;
		d_evacHumans = grid.d_evacHumans;
		d_evacZOffset = grid.d_evacZOffset;
		d_customProps = grid.d_customProps;
		
		resumeUpdates();
		changedEvt();
	}

	/**
	 * The check compares division counts and values, name, color, time-step sync and the corners.
	 * Notes, visibility, evacuation and custom properties are left out of the comparison.
	 */
	public boolean equals( Object obj ) {
		if( !(obj instanceof Grid) ) {
			return false;
		}
		Grid grid = (Grid)obj;
		if( this.d_x.length != grid.d_x.length ||
			this.d_y.length != grid.d_y.length ||
			this.d_z.length != grid.d_z.length
		) return false;

		for( int i = 0; i < this.d_x.length; i++ ) {
			if( !this.d_x[i].equals(grid.d_x[i])) return false;
		}
		for( int i = 0; i < this.d_y.length; i++ ) {
			if( !this.d_y[i].equals(grid.d_y[i])) return false;
		}
		for( int i = 0; i < this.d_z.length; i++ ) {
			if( !this.d_z[i].equals(grid.d_z[i])) return false;
		}

		return
			this.getName().equals(grid.getName()) &&
			(this.d_color == null ? grid.d_color == null : this.d_color.equals(grid.d_color)) &&
			this.d_syncTimeStep == grid.d_syncTimeStep &&
			(this.d_minPoint == null ? grid.d_minPoint == null : this.d_minPoint.equals(grid.d_minPoint)) &&
			(this.d_maxPoint == null ? grid.d_maxPoint == null : this.d_maxPoint.equals(grid.d_maxPoint));
	}

	/**
	 * Every slot shares one UnitDouble in meters. For example, n = 20 from 0 to 10 m gives twenty
	 * widths of 0.5 m, and n = 0 gives an empty array.
	 */
	public static UnitDouble[] makeUniformDivisions( int n, UnitDouble min, UnitDouble max ) {
		UnitDouble[] ary = new UnitDouble[n];
		BaseUnit base = SI.METER;
		double d = max.getValue(base) - min.getValue(base);
		d /= n;
		Arrays.fill(ary, new UnitDouble(d, base));
		return ary;
	}

	public UnitPoint3D getMinPoint() {
		return d_minPoint;
	}

	public UnitPoint3D getMaxPoint() {
		return d_maxPoint;
	}

	public UnitDouble[] getXDivisions() {
		return d_x;
	}

	public UnitDouble[] getYDivisions() {
		return d_y;
	}

	public UnitDouble[] getZDivisions() {
		return d_z;
	}

	
	/**
	 * The result has one more entry than div, starting at min with each later entry adding one
	 * width. For example, min 0 with widths [0.5, 0.5, 1] gives [0, 0.5, 1, 2], and the last entry
	 * equals max only if the widths sum to the extent.
	 */
	private static UnitDouble[] convertDivisionsToPositions( UnitDouble min, UnitDouble max, UnitDouble[] div ) {
		UnitDouble[] ret = new UnitDouble[ div.length + 1 ];
		ret[0] = min;
		for( int i = 1; i < ret.length; i++ ) {
			ret[i] = ret[i-1];
			ret[i] = ret[i].add(div[i-1]);
		}
		return ret;
	}


	/**
	 * This is the same sum as the method above, done in plain doubles in Geometry.LU for the
	 * handle's searches.
	 */
	private static double[] convertDivisionsToDoublePositions( UnitDouble min, UnitDouble max, UnitDouble[] div ) {
		double[] ret = new double[ div.length + 1 ];
		ret[0] = min.getValue(Geometry.LU);
		for( int i = 1; i < ret.length; i++ ) {
			ret[i] = ret[i-1];
			ret[i] += div[i-1].getValue(Geometry.LU);
		}
		return ret;
	}
	
	
	public UnitDouble[] getLinePositions( int axis ) {
		// Axis 0 is x and 1 is y; any other value falls through to z.
		switch( axis ) {
			case 0: return getXLinePositions();
			case 1: return getYLinePositions();
			default: return getZLinePositions();
		}
	}

	public UnitDouble[] getXLinePositions() {
		return convertDivisionsToPositions( d_minPoint.xu(), d_maxPoint.xu(), d_x );
	}

	public UnitDouble[] getYLinePositions() {
		return convertDivisionsToPositions( d_minPoint.yu(), d_maxPoint.yu(), d_y );
	}

	public UnitDouble[] getZLinePositions() {
		return convertDivisionsToPositions( d_minPoint.zu(), d_maxPoint.zu(), d_z );
	}

	/**
	 * The ID is just the grid's name.
	 */
	public String getUniqueID() {
		return getName();
	}
	
	public void getAll(Consumer<Object> result, IIsectFilter filter) {
	}

	
	public String toString() {
		return String.format("Grid[name=%s]", getName() );
	}

	
	/**
	 * Only the type "MESH" is offered, and the setter and getter below ignore their type argument
	 * and keep a single properties object.
	 */
	public void getCustomFDSTypes(Collection<String> types) {
		types.add("MESH");
	}

	public void setCustomFDSProps(String type, CustomFDSProps customProps) {
		d_customProps = customProps;
		changedEvt();
	}

	public CustomFDSProps getCustomFDSProps(String type) {
		return d_customProps;
	}
	
	
	/**
	 * The holder copies the target when the task is built, so undo restores the state from that
	 * moment rather than from when run was called.
	 */
	private static class RefineGridTask implements Task {
		private final Grid d_target;
		private final Grid d_holder;
		private final double d_factor;

		public RefineGridTask( Grid target, double factor ) {
			d_target = target;
			d_factor = factor;
			d_holder = new Grid( target.getName() );
			d_holder.imprint(target);
		}
		public boolean canUndo() {
			return true;
		}
		public void undo() {
			d_target.imprint(d_holder);
		}
		public int getEst() {
			return 0;
		}
		public void run() {
			// Factors of 1 or more round to the nearest integer, so 2.6 refines by 3, and 1.4
			// rounds to 1 and keeps the counts. Factors below 1 coarsen.
			if( 1 <= d_factor) {
				d_target.refine( (int)Math.round(d_factor) );
			} else {
				d_target.coarsen( d_factor );
			}
		}
	}
	
	/**
	 * The target is copied into the holder at construction, so undo returns to the state from
	 * before run.
	 */
	private static class ImprintGridTask implements Task {
		private final Grid d_target;
		private final Grid d_holder;
		private final Grid d_newData;

		public ImprintGridTask( Grid target, Grid newData ) {
			d_target = target;
			d_newData = newData;
			d_holder = new Grid( target.getName() );
			d_holder.imprint(target);
		}
		public boolean canUndo() {
			return true;
		}
		public void undo() {
			d_target.imprint(d_holder);
		}
		public int getEst() {
			return 0;
		}
		public void run() {
			d_target.imprint( d_newData );
		}
	}

	/**
	 * The geometry is always treated as an axis-aligned block. It has no primitives, and its
	 * picking and search methods add nothing. It keeps references to the arrays it is given.
	 */
	public static class GridGeom implements IGeom, IManipulatable {

		private final UnitPoint3D min;
		private final UnitPoint3D max;
		private final UnitDouble[] dx;
		private final UnitDouble[] dy;
		private final UnitDouble[] dz;

		public GridGeom(UnitPoint3D min, UnitPoint3D max, UnitDouble[] dx, UnitDouble[] dy, UnitDouble[] dz) {
			super();
			this.min = min;
			this.max = max;
			this.dx = dx;
			this.dy = dy;
			this.dz = dz;
		}

		public IGeom optimize(IPointOptimizer optimizer) {
			return this;
		}

		public int getNumPrims( int type ) {
			return 0;
		}

		public boolean isAxisAlignedBlock(TransformInfo xform) {
			return true;
		}

		public boolean isShell() {
			// Boolean.FALSE is unboxed to false.
			return Boolean.FALSE;
		}

		public IDOF getDOF() {
			return IDOF.ALIGNED;
		}

		public IDOF getRetainingDOF() {
			return IDOF.ALIGNED;
		}

		/**
		 * The corners are transformed and rectified into a new min and max. getSwizzle then finds
		 * which new axis each old axis lands on, and each division array moves to that slot. For
		 * example, a 90 degree turn about z maps x to y, so s = {1, 0, 2} and dx becomes the new y
		 * divisions.
		 */
		public IGeom transform(TransformInfo xform, int type) {
			if( xform.isIdentity() )
				return this;
			
			Matrix4d m = xform.getMatrix();
			UnitPoint3D[] mm = thunderheadeng.units.GeomUtil.rectify( Geometry.xform(m, min), Geometry.xform(m, max) );
			UnitPoint3D newMin = mm[0];
			UnitPoint3D newMax = mm[1];

			int[] s = getSwizzle( m );
			UnitDouble[][] ddiv = new UnitDouble[3][];
			ddiv[s[0]] = new UnitDouble[ dx.length ];
			ddiv[s[1]] = new UnitDouble[ dy.length ];
			ddiv[s[2]] = new UnitDouble[ dz.length ];

			xform( m, dx, 0, s, ddiv );
			xform( m, dy, 1, s, ddiv );
			xform( m, dz, 2, s, ddiv );
			
			return new GridGeom( newMin, newMax, ddiv[0], ddiv[1], ddiv[2] );
		}
		
		/**
		 * Each width is applied as a vector along axis idx, which Matrix4d.transform(Vector3d)
		 * treats without translation. The component on the target axis is then taken and converted
		 * back to the width's own unit. A negative result means the axis is flipped, so the width
		 * is stored at the mirrored index with its sign removed; for example, mirroring [1, 2, 3]
		 * gives [3, 2, 1].
		 */
		private void xform(Matrix4d m, UnitDouble[] div, int idx, int[] swiz, UnitDouble[][] ddiv) {
			Unit base = Geometry.LU;
			double[] txf = new double[] {0,0,0};
			double[] tp = new double[3];
			Vector3d v = new Vector3d();
			UnitDouble[] tdiv = ddiv[swiz[idx]];
			for( int k = 0; k < div.length; k++ ) {
				
				txf[idx] = div[k].getValue(base);
				v.set(txf);
				m.transform(v);
				v.get(tp);

				Unit tmp = div[k].getUnit();
				double w = base.getConverterTo(tmp).convert(tp[swiz[idx]]);
				int idx2 = k;
				if( w < 0 ) {
					idx2 = tdiv.length - k -1;
					w = -w;
				}
				tdiv[idx2] = new UnitDouble(w, tmp);
			}
		}
		
		/**
		 * Each unit axis is transformed and normalized, and the component whose magnitude is
		 * within 1e-6 of 1 picks the target axis. If neither x nor y matches, the result falls
		 * through to z.
		 */
		private int[] getSwizzle( Matrix4d m ) {
			Vector3d vx = new Vector3d( 1, 0, 0 );
			Vector3d vy = new Vector3d( 0, 1, 0 );
			Vector3d vz = new Vector3d( 0, 0, 1 );
			m.transform(vx);
			m.transform(vy);
			m.transform(vz);
			vx.normalize();
			vy.normalize();
			vz.normalize();
			
			int sx = theUtil.eq(Math.abs(vx.x), 1, 1e-6) ? 0 : theUtil.eq(Math.abs(vx.y), 1, 1e-6) ? 1 : 2;
			int sy = theUtil.eq(Math.abs(vy.x), 1, 1e-6) ? 0 : theUtil.eq(Math.abs(vy.y), 1, 1e-6) ? 1 : 2;
			int sz = theUtil.eq(Math.abs(vz.x), 1, 1e-6) ? 0 : theUtil.eq(Math.abs(vz.y), 1, 1e-6) ? 1 : 2;
			assert	sx != sy && sx != sz && sy != sz;
			return new int[] { sx, sy, sz };
		}

		/**
		 * Both corners are added to the given box in Geometry.LU, and that same box is returned.
		 */
		public AABox getBoundingBox( AABox sofar ) {
			min.add( sofar, Geometry.LU );
			max.add( sofar, Geometry.LU );
			return sofar;
		}

		public boolean canExplode() {
			return false;
		}
		
		public Collection< IGeom > explode( Collection< IGeom > sofar ) {
			return sofar;
		}

		public void pickPoints( IIsectCollector collector, IIsectFilter filter, Object obj, Point3d rayStart, Point3d rayEnd, Vector3d offset, ITest< AABox > constraint ) {
		}
		public void pickBox( Object obj, IIsectFilter filter, ConvexHull hull, IBoxCollector collector ) throws CancelledException {
		}

		public void find( ITest<AABox> test, IResult<? super IPrimitive> result ) {
		}
		
		public void getAll( IResult<? super IPrimitive> result ) {
		}

		/**
		 * Box handles are made for the grid's extent, and each is wrapped so that drag results
		 * come back as a GridGeom instead of a plain box.
		 */
		public Collection< ? extends IHandle > generateManipHandles() {
			Collection< ? extends IHandle > handles = new AABoxGeom( 
				min.getPoint3dValue(Geometry.LU), max.getPoint3dValue(Geometry.LU), 0 ).generateManipHandles();
			List< IHandle > handles2 = new ArrayList<>( handles.size() );
			for( IHandle h: handles ) 
				handles2.add( new Handle(this, h) );
			return handles2;
		}

		
		
		/**
		 * Picking and snapping pass straight to the wrapped box handle. Calls must come in the
		 * order begin, then modify any number of times, then end, because begin caches the
		 * absolute line positions per axis that convert relies on and end clears them.
		 */
		private static class Handle implements IHandle {
			
			private final GridGeom geom;
			private final IHandle handle;
			private double[] d_x;
			private double[] d_y;
			private double[] d_z;

			public Handle( GridGeom geom, IHandle handle ) {
				this.geom = geom;
				this.handle = handle;
			}

			public boolean equals( Object obj ) {
				return obj == this || obj instanceof Handle && ((Handle)obj).handle.equals(handle);
			}

			public IGeomNode getGeom() {
				return handle.getGeom();
			}

			public Pair< SnapMode, IIsectFilter > getPickFilter() {
				return handle.getPickFilter();
			}

			public ISnapConstraint getConstraint( Point3d pt ) {
				return handle.getConstraint(pt);
			}

			public void begin( Point3d pt, ISnapConstraint constraint ) {
				handle.begin( pt, constraint );
				d_x = convertDivisionsToDoublePositions( geom.min.xu(), geom.max.xu(), geom.dx );
				d_y = convertDivisionsToDoublePositions( geom.min.yu(), geom.max.yu(), geom.dy );
				d_z = convertDivisionsToDoublePositions( geom.min.zu(), geom.max.zu(), geom.dz );
			}

			/**
			 * An exception from the conversion, such as an empty cell range, reaches the caller.
			 */
			public Object modify( Point3d pt ) throws Exception {
				Object v = handle.modify(pt);
				return convert(v);
			}

			/**
			 * A failure while converting is swallowed, and null is returned.
			 */
			public Object end() {
				Object v = null;
				try {
					v = convert(handle.end());
				} catch( Exception ex ) {}
				d_z = d_y = d_x = null;
				return v;
			}
			
			
			/**
			 * Each box face snaps to the nearest grid line, or to a line extended past the grid,
			 * which gives the new corners and a line-index range per axis; the divisions are then
			 * trimmed or padded to that range. A result that is not an AABoxGeom gives null.
			 */
			private GridGeom convert( Object v ) throws Exception {
				if( v instanceof AABoxGeom ) {
					AABoxGeom mod = (AABoxGeom)v;
					Pair< Double, Integer > xmin = snapCoordinate( d_x, mod.min.x );
					Pair< Double, Integer > xmax = snapCoordinate( d_x, mod.max.x );
					Pair< Double, Integer > ymin = snapCoordinate( d_y, mod.min.y );
					Pair< Double, Integer > ymax = snapCoordinate( d_y, mod.max.y );
					Pair< Double, Integer > zmin = snapCoordinate( d_z, mod.min.z );
					Pair< Double, Integer > zmax = snapCoordinate( d_z, mod.max.z );
					
					return new GridGeom(
						new UnitPoint3D( xmin.v1, ymin.v1, zmin.v1, Geometry.LU ),
						new UnitPoint3D( xmax.v1, ymax.v1, zmax.v1, Geometry.LU ),
						trimDivs( geom.dx, xmin.v2, xmax.v2 ), 
						trimDivs( geom.dy, ymin.v2, ymax.v2 ),
						trimDivs( geom.dz, zmin.v2, zmax.v2 )
					);
				}
				return null;
			}
			
			
			/**
			 * Returns the snapped coordinate and its line index. With lines [0, 1, 2], a value of
			 * 1.5 ties and goes to the upper line (2, index 2), since the comparison is strict. A
			 * value of -2.4 extends the first cell width to give (-2, index -2), and 3.6 extends
			 * the last to give (4, index 4).
			 */
			private Pair< Double, Integer > snapCoordinate( double[] ary, double val ) {
				if( ary.length < 2 )
					return new Pair<>( val, 0 );
				int p = Arrays.binarySearch(ary, val);
				if( 0 <= p ) {
					return new Pair<>( val, p );
				}
				int i = -p - 1;
				if( i == 0 ) {
					double step = ary[1] - ary[0];
					p = (int)Math.round( (val - ary[0])/step );
					double newVal = ary[0] + p * step;
					return new Pair<>( newVal, p );
				} 
				if( i == ary.length ) {
					double step = ary[ary.length-1] - ary[ary.length-2];
					p = (int)Math.round( (val - ary[ary.length-1])/step );
					double newVal = ary[ary.length-1] + p * step;
					return new Pair<>( newVal, p + ary.length - 1 );
				}
				double gt = ary[i];
				double lt = ary[i-1];
				return (val - lt) < (gt - val) ? new Pair<Double, Integer>(lt, i-1) : new Pair<Double, Integer>(gt, i);
			}
			
			
			/**
			 * Builds the widths for the cells between line indices start and end, padding before
			 * the grid with copies of the first width and past it with copies of the last. For
			 * example, 3 widths with start -2 and end 4 give two copies of ary[0], then all three,
			 * then one copy of ary[2], which makes 6 cells.
			 */
			private static UnitDouble[] trimDivs( UnitDouble[] ary, int start, int end ) throws Exception {
				if( ary.length==0 )
					return ary;
				
				// This turns the end line index into the index of the last cell in the range.
				end = end - 1;

				// A range with no cells, where the end line is at or before the start line, is
				// rejected.
				if( end < start ) 
					throw new Exception();

				List< UnitDouble > trimmed = new ArrayList<>();
				if( start < 0 ) {
					int n = Math.abs(start);
					for( int i = 0; i < n; i++ )
						trimmed.add(ary[0]);
					start = 0;
				}
				
				for( int i = start; i <= Math.min(ary.length-1, end); i++ )
					trimmed.add(ary[i]);
				if( end >= ary.length ) {
					int n = Math.abs(end + 1 - ary.length);
					for( int i = 0; i < n; i++ )
						trimmed.add(ary[ary.length - 1]);
				}
				return trimmed.toArray( new UnitDouble[trimmed.size()] );
			}
		}
		
	}
}
