/* Stand-in for the thunderheadeng geometry kernel: geometry the user can edit by handles. */
package thunderheadeng.geometry.manip;

import java.util.Collection;

/** Geometry with drag handles. */
public interface IManipulatable
{
	Collection<? extends IHandle> generateManipHandles();
}
