/* Stand-in for the thunderheadeng geometry kernel: lets equal points be stored once. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Lets geometry share equal points. */
public interface IPointOptimizer
{
	/** The shared point equal to p (p itself when it is the first). */
	Point3d getExisting(Point3d p);
}
