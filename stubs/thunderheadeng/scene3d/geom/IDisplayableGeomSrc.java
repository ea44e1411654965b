/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a source of display geometry. */
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.AABox;

/**
 * An object that gives display geometry for the scene and can be hidden.
 */
public interface IDisplayableGeomSrc
{
	/** Properties used when an object is picked rather than drawn. */
	IPrimProps DEF_PROPS = IPrimProps.DEF;

	AABox getBounds();

	DisplayGeom getDisplayGeom(IDisplayProps props);

	boolean isVisible();

	void setVisible(boolean visible);
}
