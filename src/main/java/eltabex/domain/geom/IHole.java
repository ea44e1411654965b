package eltabex.domain.geom;

import thunderheadeng.geometry.objs.node.IGeomNode;

/**
 * A hole cut out of obstructions (FDS HOLE).
 */
public interface IHole extends FDSObject {

	IGeomNode getGeom();

	/**
	 * This geometry gives the region that is cut out.
	 */
	void setGeom(IGeomNode geom);
}
