/* Stand-in for the thunderheadeng geometry kernel: a transform held as a 4x4 matrix. */
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.GeomConstants;

/** A transform given by a 4x4 matrix, which it copies. */
public class MatrixXform implements ITransform
{
	private static final long serialVersionUID = 1L;

	private final Matrix4d d_m;

	public MatrixXform(Matrix4d m)
	{
		d_m = new Matrix4d(m);
	}

	@Override
	public Matrix4d toMatrix(boolean inverse)
	{
		Matrix4d m = new Matrix4d(d_m);
		if (inverse)
			m.invert();
		return m;
	}

	@Override
	public TransformInfo getInfo()
	{
		return new TransformInfo(this);
	}

	@Override
	public boolean isIdentity()
	{
		return d_m.epsilonEquals(GeomConstants.IDENTITY4d, 1e-12);
	}

	@Override
	public ITransform concatenate(ITransform other)
	{
		Matrix4d m = new Matrix4d(d_m);
		m.mul(other.toMatrix(false));
		return new MatrixXform(m);
	}

	@Override
	public ITransform invert()
	{
		return new MatrixXform(toMatrix(true));
	}

	/** The identity transform when this one does nothing, else this. */
	public ITransform optimize()
	{
		return isIdentity() ? TransformUtil.IDENTITY : this;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof MatrixXform && ((MatrixXform) o).d_m.equals(d_m);
	}

	@Override
	public int hashCode()
	{
		return d_m.hashCode();
	}
}
