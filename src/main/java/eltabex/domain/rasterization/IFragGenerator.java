package eltabex.domain.rasterization;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Makes the fragments of an object rasterized on the meshes. Equal generators belong to objects
 * whose fragments may be merged.
 */
public interface IFragGenerator<T> {

	/** The geometry to rasterize for the object's geometry. */
	IGeom transformGeom(IGeom in);

	/** A new object (like the source) with the fragment geometry and face properties. */
	T generateFrag(IGeom geom, FaceProps[] faceProps);

	/** How a fragment face is drawn. */
	IPrimProps generateDisplayProps(FaceProps face);
}
