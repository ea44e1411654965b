package eltabex.legacy_2006_2.thunderheadeng.scene3d;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A point of the 2006.2 model's 3D scene.
 */
public class Point3D extends Point3d
{
	private static final long serialVersionUID = 1L;

	public Point3D(double x, double y, double z)
	{
		super(x, y, z);
	}

	/** @return the point as a vector from the origin */
	public Vector3d getV3d()
	{
		// A new vector on each call; changing it does not move the point.
		return new Vector3d(this);
	}
}
