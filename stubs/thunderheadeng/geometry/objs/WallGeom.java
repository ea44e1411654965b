/* Stand-in for the thunderheadeng geometry kernel: a wall standing on a reference curve. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A solid wall of the given thickness and height standing on refCurve (a linear curve, walked in
 * the xy plane), beside it or centred on it as alignment says. Its faces come in the order bottom,
 * top, side 1 (left), side 2 (right), one per curve piece each, then the two end caps of an open
 * curve.
 */
public class WallGeom extends AGeom
{
	private static final long serialVersionUID = 1L;

	/** Where the wall stands, looking along the curve. */
	public enum Alignment
	{
		LEFT, RIGHT, CENTER
	}

	/** The kinds of wall face. */
	public enum Face
	{
		BOTTOM, TOP, SIDE1, SIDE2, ENDCAP_START, ENDCAP_END
	}

	/** Walls stay upright: they may turn about z, move and scale, but not tilt. */
	public static final IDOF DOF = new IDOF.Rule("Walls may only be rotated about the Z axis.")
	{
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isAccepted(TransformInfo xform)
		{
			Matrix4d m = xform.getMatrix();
			return Math.abs(m.m02) < 1e-9 && Math.abs(m.m12) < 1e-9 && Math.abs(m.m20) < 1e-9
				&& Math.abs(m.m21) < 1e-9 && m.m22 > 0;
		}
	};

	public final ICurve refCurve;
	public final Alignment alignment;
	public final double thickness;
	public final double height;

	public WallGeom(ICurve refCurve, Alignment alignment, double thickness, double height)
	{
		this.refCurve = refCurve;
		this.alignment = alignment;
		this.thickness = thickness;
		this.height = height;
	}

	private Point3d[] verts()
	{
		ILinearCurve c = (ILinearCurve) refCurve;
		Point3d[] v = new Point3d[c.getNumVerts()];
		for (int i = 0; i < v.length; i++)
			v[i] = c.getVert(i);
		return v;
	}

	private int numPieces()
	{
		int n = verts().length;
		return refCurve.isClosed() ? n : n - 1;
	}

	/** The first face index of a kind and how many faces it has. */
	public int[] getFaceRange(Face face)
	{
		int n = numPieces(), caps = refCurve.isClosed() ? 0 : 1;
		switch (face) {
			case BOTTOM:
				return new int[] { 0, n };
			case TOP:
				return new int[] { n, n };
			case SIDE1:
				return new int[] { 2 * n, n };
			case SIDE2:
				return new int[] { 3 * n, n };
			case ENDCAP_START:
				return new int[] { 4 * n, caps };
			default:
				return new int[] { 4 * n + caps, caps };
		}
	}

	/** The leftward miter direction at each vertex, scaled so it moves the sides one unit off their pieces. */
	private Vector3d[] miters(Point3d[] v, boolean closed)
	{
		int n = v.length;
		Vector2d[] left = new Vector2d[n];
		for (int i = 0; i < n; i++) {
			Point3d a = v[i], b = v[(i + 1) % n];
			Vector2d d = new Vector2d(b.x - a.x, b.y - a.y);
			if (d.lengthSquared() > 0)
				d.normalize();
			left[i] = new Vector2d(-d.y, d.x);
		}
		Vector3d[] m = new Vector3d[n];
		for (int i = 0; i < n; i++) {
			Vector2d in = i > 0 || closed ? left[(i + n - 1) % n] : left[0];
			Vector2d out = i < n - 1 || closed ? left[i] : left[n - 2];
			double k = 1 + in.dot(out);
			m[i] = k < 1e-9 ? new Vector3d(out.x, out.y, 0) : new Vector3d((in.x + out.x) / k, (in.y + out.y) / k, 0);
		}
		return m;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> result)
	{
		Point3d[] v = verts();
		boolean closed = refCurve.isClosed();
		Vector3d[] m = miters(v, closed);
		double l = alignment == Alignment.LEFT ? thickness : alignment == Alignment.RIGHT ? 0 : thickness / 2;
		double r = thickness - l;
		int n = v.length, pieces = numPieces();
		Point3d[] lb = new Point3d[n], rb = new Point3d[n], lt = new Point3d[n], rt = new Point3d[n];
		Vector3d up = new Vector3d(0, 0, height);
		for (int i = 0; i < n; i++) {
			lb[i] = Util3D.add(v[i], Util3D.scale(m[i], l));
			rb[i] = Util3D.add(v[i], Util3D.scale(m[i], -r));
			lt[i] = Util3D.add(lb[i], up);
			rt[i] = Util3D.add(rb[i], up);
		}
		List<IGeom> bottom = new ArrayList<>(), top = new ArrayList<>(), s1 = new ArrayList<>(), s2 = new ArrayList<>();
		for (int i = 0; i < pieces; i++) {
			int j = (i + 1) % n;
			bottom.add(new Quad(lb[i], lb[j], rb[j], rb[i]));
			top.add(new Quad(lt[i], rt[i], rt[j], lt[j]));
			s1.add(new Quad(lb[j], lb[i], lt[i], lt[j]));
			s2.add(new Quad(rb[i], rb[j], rt[j], rt[i]));
		}
		result.addAll(bottom);
		result.addAll(top);
		result.addAll(s1);
		result.addAll(s2);
		if (!closed) {
			result.add(new Quad(rb[0], rt[0], lt[0], lb[0]));
			result.add(new Quad(lb[n - 1], lt[n - 1], rt[n - 1], rb[n - 1]));
		}
		return result;
	}

	@Override
	public int getNumPrims(int types)
	{
		return (types & FACES) == 0 ? 0 : 4 * numPieces() + (refCurve.isClosed() ? 0 : 2);
	}

	@Override
	public boolean isShell()
	{
		return false;
	}

	@Override
	public IDOF getDOF()
	{
		return DOF;
	}

	/** A wall again when it stays upright; otherwise a solid of its moved faces. */
	@Override
	public IGeom transform(TransformInfo xform, int hints)
	{
		if (xform.isIdentity())
			return this;
		if (!DOF.isAccepted(xform))
			return new SolidGeom(new GeomGroup(transformParts(xform)));
		Matrix4d m = xform.getMatrix();
		double det = m.m00 * m.m11 - m.m01 * m.m10;
		Alignment a = det >= 0 || alignment == Alignment.CENTER ? alignment
			: alignment == Alignment.LEFT ? Alignment.RIGHT : Alignment.LEFT;
		return new WallGeom((ICurve) refCurve.transform(xform, hints), a, thickness * Math.sqrt(Math.abs(det)), height * m.m22);
	}
}
