/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: builds display geometry. */
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.IPropertySet;

/**
 * Collects geometries with their properties and elements into one display geometry.
 */
public class DisplayGeomBuilder
{
	private final List<IGeomNode> d_nodes = new ArrayList<>();
	private final PropsBuilder d_props = new PropsBuilder();

	public void add(IGeom geom, IPrimProps props, IPropertySet elements)
	{
		add(geom, new UniformProps(props), elements);
	}

	public void add(IGeom geom, IPropsSrc props, IPropertySet elements)
	{
		d_nodes.add(GeomNodeUtil.newNode(geom, elements));
		d_props.add(props, geom.getNumPrims(7));
	}

	/** Ends the building; {@link #toDisplay()} then gives the result. */
	public DisplayGeomBuilder finish()
	{
		return this;
	}

	public DisplayGeom toDisplay()
	{
		IGeomNode node = d_nodes.size() == 1 ? d_nodes.get(0) : GeomNodeUtil.newNode(d_nodes);
		return new DisplayGeom(node, d_props.finalizeProps());
	}
}
