package eltabex.legacy_2006_2.legacy.v17;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** The quad of files before version 17 ({@code eltabex.geom.Quad}): four corners. */
public class Quad implements Serializable
{
	static final long serialVersionUID = 1L;

	private Point3d[] d_points;

	public Point3d[] getPoints()
	{
		// Returns a copy; a null points array throws.
		return d_points.clone();
	}
}
