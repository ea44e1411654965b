/* Stand-in for the thunderheadeng geometry kernel: a geometry tree node without children. */
package thunderheadeng.geometry.objs.node;

import java.util.Collections;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.IPropertySet;

/** A node without children. */
public class GeomNodeLeaf extends GeomNode
{
	private static final long serialVersionUID = 1L;

	public GeomNodeLeaf(ITransform xform, IGeom geom, IPropertySet elems)
	{
		super(xform, geom, elems, Collections.<IGeomNode>emptyList());
	}
}
