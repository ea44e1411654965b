/* Stand-in for the thunderheadeng geometry kernel: an axis-aligned block that stays a block. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** An axis-aligned block that may only take transforms keeping it aligned. */
public class BlockGeom extends AABoxGeom
{
	private static final long serialVersionUID = 1L;

	public BlockGeom(Point3d min, Point3d max, int swizzle)
	{
		super(min, max, swizzle);
	}

	@Override
	protected AABoxGeom newBox(Point3d min, Point3d max, int swizzle)
	{
		return new BlockGeom(min, max, swizzle);
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.ALIGNED;
	}
}
