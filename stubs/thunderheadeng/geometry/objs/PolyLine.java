/* Stand-in for the thunderheadeng geometry kernel: an open chain of line segments. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** An open chain of segments through verts. */
public class PolyLine extends ALinearCurve
{
	private static final long serialVersionUID = 1L;

	public final Point3d[] verts;

	public PolyLine(Point3d... verts)
	{
		this.verts = verts;
	}

	@Override
	public int getNumVerts()
	{
		return verts.length;
	}

	@Override
	public Point3d getVert(int ix)
	{
		return verts[ix];
	}

	@Override
	public boolean isClosed()
	{
		return false;
	}

	@Override
	public PolyLine transform(TransformInfo xform, int hints)
	{
		if (xform.isIdentity())
			return this;
		Point3d[] p = new Point3d[verts.length];
		for (int i = 0; i < p.length; i++)
			p[i] = Util3D.xform(xform.getMatrix(), verts[i]);
		return new PolyLine(p);
	}
}
