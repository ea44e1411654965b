/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: one set of properties for every primitive. */
package thunderheadeng.scene3d.geom;

import java.util.Iterator;

/**
 * The same properties for every primitive; its iterator never ends.
 */
public class UniformProps implements IPropsSrc
{
	private static final long serialVersionUID = 1L;

	private final IPrimProps d_props;

	public UniformProps(IPrimProps props)
	{
		d_props = props;
	}

	public IPrimProps get(int index)
	{
		return d_props;
	}

	public int getUniformCount(int start, int count)
	{
		return count;
	}

	public IPropsSrc subset(int start, int count)
	{
		return this;
	}

	public Iterator<IPrimProps> iterator()
	{
		return new Iterator<IPrimProps>()
		{
			public boolean hasNext()
			{
				return true;
			}

			public IPrimProps next()
			{
				return d_props;
			}
		};
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof UniformProps && d_props.equals(((UniformProps)o).d_props);
	}

	@Override
	public int hashCode()
	{
		return d_props.hashCode();
	}
}
