/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a filter by object class and geometry type. */
package thunderheadeng.scene3d.picking;

import java.util.Arrays;
import java.util.List;

/**
 * Accepts objects of the given classes and geometry of the given types; an empty list accepts all.
 */
public class DefaultFilter implements IIsectFilter
{
	private final List<Class> d_classes;
	private final List<GeomType> d_types;

	public DefaultFilter()
	{
		this(new Class[0], new GeomType[0]);
	}

	public DefaultFilter(GeomType... types)
	{
		this(new Class[0], types);
	}

	public DefaultFilter(Class... classes)
	{
		this(classes, new GeomType[0]);
	}

	public DefaultFilter(Class cls, GeomType type)
	{
		this(new Class[] {cls}, new GeomType[] {type});
	}

	private DefaultFilter(Class[] classes, GeomType[] types)
	{
		d_classes = Arrays.asList(classes);
		d_types = Arrays.asList(types);
	}

	@SuppressWarnings("unchecked")
	public boolean acceptPickObjType(Class type)
	{
		return d_classes.isEmpty() || d_classes.stream().anyMatch(c -> c.isAssignableFrom(type) || type.isAssignableFrom(c));
	}

	public boolean acceptPickObject(Object obj)
	{
		return d_classes.isEmpty() || d_classes.stream().anyMatch(c -> c.isInstance(obj));
	}

	public boolean acceptGeomType(Object obj, GeomType type)
	{
		return d_types.isEmpty() || d_types.contains(type);
	}

	public boolean acceptIntersection(IsectInfo isect)
	{
		return true;
	}
}
