/* Stand-in for the thunderheadeng geometry kernel: helpers for non-manifold models. */
package thunderheadeng.geometry.nmt;

import java.util.Arrays;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.ManifoldSolid;

/** Group arrays and face tests for {@link Model}s. */
public final class NmtUtil
{
	private NmtUtil()
	{
	}

	public static boolean findGroup(int[] groups, int group)
	{
		for (int g : groups)
			if (g == group)
				return true;
		return false;
	}

	/** a with the groups of b it lacks added (a itself when none). */
	static int[] union(int[] a, int[] b)
	{
		int[] out = a;
		for (int g : b)
			if (!findGroup(out, g)) {
				out = Arrays.copyOf(out, out.length + 1);
				out[out.length - 1] = g;
			}
		return out;
	}

	/** True when face (of faceModel) lies inside the solid that solid's faces bound. */
	public static boolean faceInSolid(Model solid, Model faceModel, Face face)
	{
		Point3d p = faceModel.findPointInFace(face);
		return p != null && solid.contains(p);
	}

	/** Accepts crossings inside a face or on its boundary. */
	public static Predicate<ManifoldSolid.PointClassify> acceptPointsOnFace()
	{
		return c -> c != ManifoldSolid.PointClassify.OUTSIDE;
	}
}
