/* Stand-in for the thunderheadeng geometry kernel: boolean operations on non-manifold models. */
package thunderheadeng.geometry.nmt;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

/** Boolean operations on the solids that models' faces bound. */
public final class BooleanOp
{
	private static final double EPS = 1e-4;

	private BooleanOp()
	{
	}

	/**
	 * a with the solid b cut away: a's faces split where b's meet them, those inside b dropped,
	 * and, when a is a solid, b's faces inside a added turned over. Returns a itself when b does
	 * not change it (and when b is not a solid, which cuts nothing).
	 */
	public static Model subtract(Model a, boolean aSolid, Model b, boolean bSolid)
	{
		if (!bSolid || a.getFaces().isEmpty())
			return a;
		Model ca = imprint(a, b), cb = imprint(b, a);
		Model out = new Model();
		boolean changed = ca.getFaces().size() != a.getFaces().size();
		for (Face f : ca.getFaces()) {
			Point3d p = ca.findPointInFace(f);
			if (p != null && b.contains(offset(p, f, -EPS))) {
				changed = true;
				continue;
			}
			out.addFace(f, f.groups);
		}
		if (!changed)
			return a;
		if (aSolid) {
			for (Face f : cb.getFaces()) {
				Point3d p = cb.findPointInFace(f);
				if (p == null || !a.contains(offset(p, f, EPS)))
					continue;
				f.flipOrient();
				out.addFace(f, f.groups);
			}
		}
		return out;
	}

	/** p moved by dist along face's normal. */
	private static Point3d offset(Point3d p, Face face, double dist)
	{
		Vector3d n = face.plane.getNormal();
		n.normalize();
		return Util3D.linePoint(p, n, dist);
	}

	/** A copy of target with its faces cut wherever tool's faces meet or outline on them. */
	private static Model imprint(Model target, Model tool)
	{
		Model m = (Model) target.clone();
		List<Face> toolFaces = tool.getFaces();
		for (Face t : toolFaces)
			for (FaceLoop l : t.edgeLoops)
				for (EdgeUse eu : l.edges)
					m.cutFacesOn(eu.v1().loc, eu.v2().loc);
		for (Face t : toolFaces)
			m.cutCrossing(t);
		return m;
	}
}
