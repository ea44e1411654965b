/* Stand-in for the thunderheadeng geometry kernel: a transform that composes and inverts. */
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

/** An affine transform of 3D space. */
public interface ITransform extends Serializable
{
	/** Its matrix, or the matrix of its inverse; always a new object. */
	Matrix4d toMatrix(boolean inverse);

	/** This transform with its matrix, ready for geometry to use. */
	TransformInfo getInfo();

	boolean isIdentity();

	/** The transform that applies other first, then this. */
	ITransform concatenate(ITransform other);

	/** The inverse; throws javax.vecmath.SingularMatrixException when there is none. */
	ITransform invert();
}
