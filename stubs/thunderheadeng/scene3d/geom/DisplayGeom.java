/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a geometry node with its display properties. */
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * Pairing of a geometry node with the display properties of its primitives.
 */
public class DisplayGeom
{
	/** No geometry, no properties. */
	public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeUtil.EMPTY_NODE, new FlattenedProps());

	/** The geometry to display. */
	public final IGeomNode node;

	/** How each primitive of the geometry is drawn. */
	public final IPropsSrc props;

	public DisplayGeom(IGeomNode node, IPropsSrc props)
	{
		this.node = node;
		this.props = props;
	}

	/** One set of properties for every primitive. */
	public DisplayGeom(IGeomNode node, IPrimProps props)
	{
		this(node, new UniformProps(props));
	}

	/** One set of properties per primitive. */
	public DisplayGeom(IGeomNode node, IPrimProps... props)
	{
		this(node, new FlattenedProps(props));
	}

	/** Returns the geometry moved by xform, with the same properties. */
	public DisplayGeom transform(TransformInfo xform)
	{
		return new DisplayGeom(node.transform(xform), props);
	}
}
