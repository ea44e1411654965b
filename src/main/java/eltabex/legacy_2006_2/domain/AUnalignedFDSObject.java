/*
 * Models a vertical prism: a plan outline, stored with z set to 0, held between a bottom and a top
 * height, with a single face that carries the material. The setters, the transforms and undo fire
 * a domain event of kind 5. For display it emits side quads and fan caps. For FDS it writes no
 * record of its own; instead its interior generator cuts the outline into axis-aligned blocks, or
 * holes, on the smallest cell size of the meshes of its models.
 */
package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.util.Collection;
import java.util.Vector;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.geom.PrimProps;
import eltabex.legacy_2006_2.geom.Quad;
import eltabex.legacy_2006_2.io.FDSInputRecord;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;

/**
 * Base of the objects of a 2006.2 model that are not boxes (walls, slabs, convex solids): a
 * polygon outline in plan (x, y) raised from a bottom to a top height, with one material. FDS 4
 * gets them as blocks on the cells of the finest mesh.
 */
public abstract class AUnalignedFDSObject extends AbstractFDSObject
{
	static final long serialVersionUID = 1L;

	/**
	 * These points belong to this object, and translate, scale, rotate and mirror change them in
	 * place, which is why the constructor, getOutline and taskSaveGeometry copy them.
	 */
	private Point3d[] d_outline;
	private UnitDouble d_bottom;
	private UnitDouble d_top;

	protected AUnalignedFDSObject(String name, Point3d[] outline, UnitDouble bottom, UnitDouble top, Material material,
		Color color)
	{
		super(name);
		d_outline = copy(outline);
		d_bottom = bottom;
		d_top = top;
		// There is one face only, and getMaterial and setMaterial use it for any face index.
		d_faces = new Vector<>();
		d_faces.add(new Face(this, material));
		setColor(color);
	}

	/**
	 * Makes fresh points with z dropped to 0, so the caller and this object never share point
	 * instances.
	 */
	private static Point3d[] copy(Point3d[] pts)
	{
		Point3d[] out = new Point3d[pts.length];
		for (int i = 0; i < pts.length; i++)
			out[i] = new Point3d(pts[i].x, pts[i].y, 0);
		return out;
	}

	/** @return the outline in plan, in metres (z is 0) */
	public Point3d[] getOutline()
	{
		return copy(d_outline);
	}

	public UnitDouble getBottom()
	{
		return d_bottom;
	}

	public void setBottom(UnitDouble bottom)
	{
		d_bottom = bottom;
		fireDomainEvent(new FDSObjectDomainEvent(this, 5));
	}

	public UnitDouble getTop()
	{
		return d_top;
	}

	public void setTop(UnitDouble top)
	{
		d_top = top;
		fireDomainEvent(new FDSObjectDomainEvent(this, 5));
	}

	@Override
	public UnitPoint3D getMinPoint()
	{
		// An empty outline leaves x and y at Double.MAX_VALUE, and the z of this corner comes from
		// the bottom height.
		double x = Double.MAX_VALUE, y = Double.MAX_VALUE;
		for (Point3d p : d_outline) {
			x = Math.min(x, p.x);
			y = Math.min(y, p.y);
		}
		return new UnitPoint3D(x, y, d_bottom.getValue(SI.METER), SI.METER);
	}

	@Override
	public UnitPoint3D getMaxPoint()
	{
		double x = -Double.MAX_VALUE, y = -Double.MAX_VALUE;
		for (Point3d p : d_outline) {
			x = Math.max(x, p.x);
			y = Math.max(y, p.y);
		}
		return new UnitPoint3D(x, y, d_top.getValue(SI.METER), SI.METER);
	}

	@Override
	public int getNumFaces()
	{
		return 1;
	}

	@Override
	public Material getMaterial(int face)
	{
		return d_faces.get(0).getMaterial();
	}

	@Override
	public void setMaterial(int face, Material material)
	{
		d_faces.get(0).setMaterial(material);
		fireDomainEvent(new FDSObjectDomainEvent(this, 5));
	}

	/** Draws the sides, and the top and bottom as fans of quads. */
	@Override
	public void getGeometry(eltabex.legacy_2006_2.geom.Geometry geom)
	{
		double zb = d_bottom.getValue(SI.METER), zt = d_top.getValue(SI.METER);
		PrimProps props = new PrimProps(getMaterial(0), getColor());
		int n = d_outline.length;
		for (int i = 0; i < n; i++) {
			// Side walls: the modulo wraps the last vertex back to the first, so n points give n
			// quads.
			Point3d a = d_outline[i], b = d_outline[(i + 1) % n];
			geom.addQuad(new Quad(new Point3d(a.x, a.y, zb), new Point3d(b.x, b.y, zb), new Point3d(b.x, b.y, zt),
				new Point3d(a.x, a.y, zt), props));
		}
		// The caps are fans from vertex 0, so n points give n - 2 triangles, each passed as a quad
		// with its last vertex repeated; the bottom uses the order a, c, b, so it winds the
		// opposite way to the top.
		for (int i = 1; i + 1 < n; i++) {
			Point3d a = d_outline[0], b = d_outline[i], c = d_outline[i + 1];
			geom.addQuad(new Quad(new Point3d(a.x, a.y, zt), new Point3d(b.x, b.y, zt), new Point3d(c.x, c.y, zt),
				new Point3d(c.x, c.y, zt), props));
			geom.addQuad(new Quad(new Point3d(a.x, a.y, zb), new Point3d(c.x, c.y, zb), new Point3d(b.x, b.y, zb),
				new Point3d(b.x, b.y, zb), props));
		}
	}

	/** @return whether the point (metres, in plan) is inside the outline */
	public boolean contains(double x, double y)
	{
		boolean in = false;
		// Even-odd ray test. j trails i, so each edge is visited once, and the result flips for
		// every edge that a ray from the point toward +x crosses.
		for (int i = 0, j = d_outline.length - 1; i < d_outline.length; j = i++) {
			Point3d a = d_outline[i], b = d_outline[j];
			// The first test passes only when the edge spans y, so b.y - a.y is never zero in the
			// division. Example: for the unit square and the point (0.5, 0.5), the edges at x = 1
			// and x = 0 span y; only 0.5 < 1 holds, so the point is inside.
			if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x)
				in = !in;
		}
		return in;
	}

	@Override
	public boolean isRasterizable()
	{
		return true;
	}

	/** Makes the blocks of the object: on the cells of the finest mesh of its models, x runs of cells whose centre is inside. */
	@Override
	public IFDSFragGenerator getInteriorFragGenerator()
	{
		return frags -> {
			// The cell is the smallest plan dimension over every grid of every model that holds
			// the object; if there are no grids, no blocks are made.
			double cell = Double.MAX_VALUE;
			for (PyroMod d : getDomains()) {
				for (Grid g : d.getGridManager())
					cell = Math.min(cell, g.getMinXYDim().getValue(SI.METER));
			}
			if (cell == Double.MAX_VALUE)
				return;
			UnitPoint3D min = getMinPoint(), max = getMaxPoint();
			double x0 = min.x(SI.METER), y0 = min.y(SI.METER), x1 = max.x(SI.METER), y1 = max.y(SI.METER);
			// Rows and columns start at the lower corner of the bounds and step by one cell.
			for (double y = y0; y < y1; y += cell) {
				double runStart = Double.NaN;
				// Going one cell past x1 makes in false at that step, which closes a run that
				// reaches the right edge. Example: x0 = 0, x1 = 1 and cell 0.4 give x = 0, 0.4,
				// 0.8, 1.2; at 1.2 the open run ends at min(1.2, 1) = 1.
				for (double x = x0; x < x1 + cell; x += cell) {
					boolean in = x < x1 && contains(x + cell / 2, y + cell / 2);
					if (in && Double.isNaN(runStart))
						runStart = x;
					else if (!in && !Double.isNaN(runStart)) {
						// Block ends are clipped to the bounds, so the last run and the last row
						// can be narrower than a cell.
						frags.add(block(runStart, y, Math.min(x, x1), Math.min(y + cell, y1)));
						runStart = Double.NaN;
					}
				}
			}
		};
	}

	/** @return a block (a hole block for an object that is not solid) */
	private AAlignedFDSObject block(double xa, double ya, double xb, double yb)
	{
		UnitPoint3D lo = new UnitPoint3D(xa, ya, d_bottom.getValue(SI.METER), SI.METER);
		UnitPoint3D hi = new UnitPoint3D(xb, yb, d_top.getValue(SI.METER), SI.METER);
		// A solid object yields obstructions with its material; any other object yields holes,
		// which take no material.
		return isSolid() ? new AlignedBlock(lo, hi, getName(), getColor(), getMaterial(0))
			: new AlignedHole(lo, hi, getName(), getColor());
	}

	/** The blocks are written in place of the object, so it has no record of its own. */
	@Override
	public void getInputRecords(Collection<FDSInputRecord> records)
	{
	}

	@Override
	protected Task taskSaveGeometry()
	{
		return new AUndoableTask() {
			private Point3d[] d_savedOutline;
			private UnitDouble d_savedBottom, d_savedTop;

			@Override
			public void run()
			{
				// The outline is copied because the transforms change its points in place; the
				// heights are only reassigned by the changes here, so keeping their values is
				// enough.
				d_savedOutline = copy(d_outline);
				d_savedBottom = d_bottom;
				d_savedTop = d_top;
			}

			@Override
			public void undo()
			{
				d_outline = d_savedOutline;
				d_bottom = d_savedBottom;
				d_top = d_savedTop;
				fireDomainEvent(new FDSObjectDomainEvent(AUnalignedFDSObject.this, 5));
			}
		};
	}

	@Override
	protected void translate(UnitPoint3D t)
	{
		// The stored points move in x and y, and the z part of the move shifts both heights by the
		// same amount.
		for (Point3d p : d_outline) {
			p.x += t.x(SI.METER);
			p.y += t.y(SI.METER);
		}
		d_bottom = d_bottom.add(t.zu());
		d_top = d_top.add(t.zu());
		fireDomainEvent(new FDSObjectDomainEvent(this, 5));
	}

	@Override
	protected void scale(UnitPoint3D center, Tuple3d factors)
	{
		Point3d c = center.getPoint3dValue(SI.METER);
		for (Point3d p : d_outline) {
			scalePoint(p, c, factors);
			// scalePoint also moves z about the centre, so z is set back to 0 to keep the outline
			// flat in plan.
			p.z = 0;
		}
		// Each height scales about the centre's z by the z factor.
		d_bottom = new UnitDouble(c.z + (d_bottom.getValue(SI.METER) - c.z) * factors.z, SI.METER);
		d_top = new UnitDouble(c.z + (d_top.getValue(SI.METER) - c.z) * factors.z, SI.METER);
		fireDomainEvent(new FDSObjectDomainEvent(this, 5));
	}

	/** Rotates the outline in plan; only the vertical part of the axis counts. */
	@Override
	protected void rotate(UnitPoint3D center, Vector3d axis, UnitDouble angle)
	{
		// An axis with a z of 0 counts as pointing up.
		Matrix3d m = getRotateMat(new Vector3d(0, 0, axis.z < 0 ? -1 : 1), angle);
		Point3d c = center.getPoint3dValue(SI.METER);
		// The centre is flattened so that the points, whose z is 0, turn in plan about the
		// centre's x and y.
		c.z = 0;
		for (Point3d p : d_outline)
			rotatePoint(p, c, m);
		fireDomainEvent(new FDSObjectDomainEvent(this, 5));
	}

	@Override
	protected void mirror(int axis, UnitDouble offset)
	{
		double o = offset.getValue(SI.METER);
		if (axis == 2) {
			// Mirroring in z swaps the roles of the two heights: new bottom = 2o - top and new top
			// = 2o - bottom. Example: o = 0, bottom 1 and top 3 give bottom -3 and top -1, so the
			// bottom stays below the top.
			double b = 2 * o - d_top.getValue(SI.METER), t = 2 * o - d_bottom.getValue(SI.METER);
			d_bottom = new UnitDouble(b, SI.METER);
			d_top = new UnitDouble(t, SI.METER);
		} else {
			for (Point3d p : d_outline) {
				if (axis == 0)
					p.x = 2 * o - p.x;
				else
					p.y = 2 * o - p.y;
			}
		}
		fireDomainEvent(new FDSObjectDomainEvent(this, 5));
	}

	@Override
	protected void imprint(Object other)
	{
		super.imprint(other);
		if (other instanceof AUnalignedFDSObject) {
			AUnalignedFDSObject o = (AUnalignedFDSObject) other;
			d_outline = copy(o.d_outline);
			d_bottom = o.d_bottom;
			d_top = o.d_top;
			// The new face is bound to this object, so its getAttachedObj returns this object and
			// not the source.
			d_faces = new Vector<>();
			d_faces.add(new Face(this, o.getMaterial(0)));
		}
	}

	/** The one face of an unaligned object. */
	static class Face extends AbstractFace
	{
		static final long serialVersionUID = 1L;

		private AUnalignedFDSObject d_obj;

		Face(AUnalignedFDSObject obj, Material material)
		{
			super(material);
			d_obj = obj;
		}

		@Override
		public String getName()
		{
			return "Surface";
		}

		/**
		 * This face draws nothing and has no vertices, because the object's getGeometry draws the
		 * whole prism itself without going through the face.
		 */
		@Override
		public void getGeometry(eltabex.legacy_2006_2.geom.Geometry geom)
		{
		}

		@Override
		public UnitPoint3D[] getVerts()
		{
			return null;
		}

		@Override
		public FDSObject getAttachedObj()
		{
			return d_obj;
		}

		@Override
		public IFDSFragGenerator getFDSFragGenerator()
		{
			return null;
		}
	}
}
