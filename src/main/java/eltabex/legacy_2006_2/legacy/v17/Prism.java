package eltabex.legacy_2006_2.legacy.v17;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The prism of files before version 17 ({@code eltabex.geom.Prism}): an outline and its extrusion. */
public class Prism implements Serializable
{
	static final long serialVersionUID = 1L;

	private Point3d[] d_outline;
	private Vector3d d_extrusion;

	public Point3d[] getOutline()
	{
		// Returns a copy, so callers cannot change the outline. A null outline throws.
		return d_outline.clone();
	}

	public Vector3d getExtrusion()
	{
		// Returned as is; changing it changes the prism.
		return d_extrusion;
	}
}
