/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: one set of properties per primitive. */
package thunderheadeng.scene3d.geom;

import java.util.Arrays;
import java.util.Iterator;

/**
 * One set of properties per primitive, in primitive order.
 */
public class FlattenedProps implements IPropsSrc
{
	private static final long serialVersionUID = 1L;

	private final IPrimProps[] d_props;

	public FlattenedProps(IPrimProps... props)
	{
		d_props = props;
	}

	public IPrimProps get(int index)
	{
		return d_props[index];
	}

	public int getUniformCount(int start, int count)
	{
		int n = 1;
		while (n < count && start + n < d_props.length && d_props[start + n].equals(d_props[start]))
			n++;
		return n;
	}

	public IPropsSrc subset(int start, int count)
	{
		return new FlattenedProps(Arrays.copyOfRange(d_props, start, start + count));
	}

	public Iterator<IPrimProps> iterator()
	{
		return Arrays.asList(d_props).iterator();
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof FlattenedProps && Arrays.equals(d_props, ((FlattenedProps)o).d_props);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(d_props);
	}
}
