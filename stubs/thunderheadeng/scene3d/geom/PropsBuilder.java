/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: builds a properties source. */
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the properties of primitives in order and makes a properties source of them.
 */
public class PropsBuilder
{
	private final List<IPrimProps> d_props = new ArrayList<>();

	public void add(IPrimProps props)
	{
		d_props.add(props);
	}

	public void add(IPrimProps props, int count)
	{
		for (int i = 0; i < count; i++)
			d_props.add(props);
	}

	/** Adds the properties of the first count primitives of src. */
	public void add(IPropsSrc src, int count)
	{
		for (int i = 0; i < count; i++)
			d_props.add(src.get(i));
	}

	/** Returns uniform properties when all primitives share theirs. */
	public IPropsSrc finalizeProps()
	{
		if (!d_props.isEmpty() && d_props.stream().allMatch(d_props.get(0)::equals))
			return new UniformProps(d_props.get(0));
		return new FlattenedProps(d_props.toArray(new IPrimProps[d_props.size()]));
	}
}
