/* Stand-in for the thunderheadeng geometry kernel: a transform with its matrix at hand. */
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;

/** A transform and its matrix, as geometry receives it. */
public class TransformInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final ITransform xform;
	private final Matrix4d d_m;
	private final boolean d_identity;

	public TransformInfo(ITransform xform)
	{
		this.xform = xform;
		d_m = xform.toMatrix(false);
		d_identity = xform.isIdentity();
	}

	/** A copy of the matrix. */
	public Matrix4d getMatrix()
	{
		return new Matrix4d(d_m);
	}

	public boolean isIdentity()
	{
		return d_identity;
	}

	/** The transform that applies other first, then this. */
	public TransformInfo concatenate(TransformInfo other)
	{
		return other.isIdentity() ? this : xform.concatenate(other.xform).getInfo();
	}

	/** Adds the bounds of geom, moved by this transform, to box; returns box. */
	public AABox getBounds(IGeom geom, AABox box)
	{
		if (d_identity)
			return geom.getBoundingBox(box);
		return geom.transform(this, 0).getBoundingBox(box);
	}

	/** True when geometry with these degrees of freedom may take this transform. */
	public boolean isAccepted(IDOF dof)
	{
		return dof.isAccepted(this);
	}
}
