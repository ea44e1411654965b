/* Stand-in for the thunderheadeng geometry kernel: an axis-aligned block. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.util.HashPool;

/**
 * A solid axis-aligned block from min to max. Its six faces keep their indices through quarter
 * turns and mirrors: swizzle records which side (0 min x, 1 max x, 2 min y, 3 max y, 4 min z,
 * 5 max z) each face index now lies on; swizzle 0 is that natural order.
 */
public class AABoxGeom extends AGeom implements IManipulatable
{
	private static final long serialVersionUID = 1L;

	private static final int[][] PERMS = { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 }, { 1, 2, 0 }, { 2, 0, 1 }, { 2, 1, 0 } };

	public final Point3d min;
	public final Point3d max;
	/** Axis permutation (bits 0-2, an index into the six orders) and axis flips (bits 3-5). */
	public final short swizzle;

	public AABoxGeom(Point3d min, Point3d max, int swizzle)
	{
		this.min = min;
		this.max = max;
		this.swizzle = (short) swizzle;
	}

	public AABoxGeom(AABox box)
	{
		this(box.getMin(), box.getMax(), 0);
	}

	public boolean isNaturallyOrdered()
	{
		return swizzle == 0;
	}

	/** For each face index, the side it lies on. */
	public int[] getIndexToNameFaceOrder()
	{
		int[] perm = PERMS[swizzle & 7];
		int flips = swizzle >> 3;
		int[] map = new int[6];
		for (int i = 0; i < 6; i++) {
			int axis = i / 2;
			map[i] = 2 * perm[axis] + ((i % 2) ^ ((flips >> axis) & 1));
		}
		return map;
	}

	/** For each side, the index of the face lying on it. */
	public int[] getNameToIndexFaceOrder()
	{
		int[] map = getIndexToNameFaceOrder(), inv = new int[6];
		for (int i = 0; i < 6; i++)
			inv[map[i]] = i;
		return inv;
	}

	/** The faces in index order, normals pointing out. */
	@Override
	public Collection<IGeom> explode(Collection<IGeom> result)
	{
		int[] map = getIndexToNameFaceOrder();
		for (int i = 0; i < 6; i++) {
			int side = map[i], axis = side / 2;
			Point3d lo = new Point3d(min), hi = new Point3d(max);
			double v = side % 2 == 0 ? Math.min(get(min, axis), get(max, axis)) : Math.max(get(min, axis), get(max, axis));
			set(lo, axis, v);
			set(hi, axis, v);
			int u = axis == 0 ? 1 : 0, w = axis == 2 ? 1 : 2;
			result.add(new AARectangle((byte) axis, v, Math.min(get(lo, u), get(hi, u)), Math.min(get(lo, w), get(hi, w)),
				Math.max(get(lo, u), get(hi, u)), Math.max(get(lo, w), get(hi, w)), side % 2 == 0));
		}
		return result;
	}

	private static double get(Point3d p, int axis)
	{
		return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
	}

	private static void set(Point3d p, int axis, double v)
	{
		if (axis == 0)
			p.x = v;
		else if (axis == 1)
			p.y = v;
		else
			p.z = v;
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		box.add(min);
		box.add(max);
		return box;
	}

	@Override
	public int getNumPrims(int types)
	{
		return (types & FACES) != 0 ? 6 : 0;
	}

	@Override
	public boolean isShell()
	{
		return false;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo xform)
	{
		return xform == null || xform.isIdentity() || IDOF.ALIGNED.isAccepted(xform);
	}

	@Override
	public AABoxGeom optimize(IPointOptimizer optimizer)
	{
		Point3d a = optimizer.getExisting(min), b = optimizer.getExisting(max);
		return a == min && b == max ? this : newBox(a, b, swizzle);
	}

	public AABoxGeom optimize(HashPool<Point3d> pool)
	{
		return optimize((IPointOptimizer) pool::getExisting);
	}

	/** A box of this class with the given corners and swizzle. */
	protected AABoxGeom newBox(Point3d min, Point3d max, int swizzle)
	{
		return new AABoxGeom(min, max, swizzle);
	}

	/**
	 * A block again under transforms that keep the axes on axes (its faces keeping their indices);
	 * otherwise a solid made of its six moved faces.
	 */
	@Override
	public IGeom transform(TransformInfo xform, int hints)
	{
		if (xform.isIdentity())
			return this;
		if (!IDOF.ALIGNED.isAccepted(xform))
			return new SolidGeom(new GeomGroup(transformParts(xform)));
		Matrix4d m = xform.getMatrix();
		Point3d a = Util3D.xform(m, min), b = Util3D.xform(m, max);
		// where each axis goes, and whether it turns around
		int[] perm = PERMS[swizzle & 7], newPerm = new int[3];
		int flips = swizzle >> 3, newFlips = 0;
		for (int axis = 0; axis < 3; axis++) {
			int to = perm[axis];
			int dest = 0;
			for (int r = 1; r < 3; r++)
				if (Math.abs(m.getElement(r, to)) > Math.abs(m.getElement(dest, to)))
					dest = r;
			newPerm[axis] = dest;
			boolean flip = (((flips >> axis) & 1) == 1) != (m.getElement(dest, to) < 0);
			if (flip)
				newFlips |= 1 << axis;
		}
		int permIx = 0;
		while (PERMS[permIx][0] != newPerm[0] || PERMS[permIx][1] != newPerm[1])
			permIx++;
		return newBox(new Point3d(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z)),
			new Point3d(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z)), permIx | (newFlips << 3));
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles()
	{
		List<IHandle> hs = new ArrayList<>();
		for (int side = 0; side < 6; side++)
			hs.add(new BoxSideHandle(min, max, side, this, (a, b) -> newBox(a, b, swizzle)));
		return hs;
	}

	@Override
	public boolean equals(Object o)
	{
		return o != null && o.getClass() == getClass() && ((AABoxGeom) o).min.equals(min)
			&& ((AABoxGeom) o).max.equals(max) && ((AABoxGeom) o).swizzle == swizzle;
	}

	@Override
	public int hashCode()
	{
		return min.hashCode() * 31 + max.hashCode() + swizzle;
	}

	@Override
	public String toString()
	{
		return "AABoxGeom[" + min + " - " + max + "]";
	}
}
