/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the display properties of a run of primitives. */
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

/**
 * The display properties of the primitives of a geometry, by primitive index.
 */
public interface IPropsSrc extends Iterable<IPrimProps>, Serializable
{
	IPrimProps get(int index);

	/** Returns how many primitives from start on, at most count, share the properties of start. */
	int getUniformCount(int start, int count);

	/** Returns the properties of the count primitives from start on, indexed from 0. */
	IPropsSrc subset(int start, int count);
}
