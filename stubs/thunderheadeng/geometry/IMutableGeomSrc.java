/* Stand-in for the thunderheadeng geometry kernel: an object whose geometry can be replaced. */
package thunderheadeng.geometry;

import thunderheadeng.geometry.objs.node.IGeomNode;

/** An object holding a geometry tree that can be replaced. */
public interface IMutableGeomSrc
{
	IGeomNode getGeom();

	void setGeom(IGeomNode geom);
}
