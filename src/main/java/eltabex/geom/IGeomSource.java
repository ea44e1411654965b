package eltabex.geom;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/**
 * A model object with displayable geometry, kept in the model's geometry locator and proximity
 * index.
 */
public interface IGeomSource extends IDisplayableGeomSrc {
	/** @return the bounding box of the object's geometry, in LU */
	AABox getBounds();
}
