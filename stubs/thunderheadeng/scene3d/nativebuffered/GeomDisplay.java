/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a display of display geometry. */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/**
 * Shows the display geometry of a source: it takes the geometry when made and on each update, and
 * keeps the last geometry it was given.
 */
public class GeomDisplay extends Object3D
{
	private final INativeDisplayProps d_props;
	private final IDisplayableGeomSrc d_src;
	private DisplayGeom d_geom = DisplayGeom.EMPTY;

	public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc src)
	{
		d_props = props;
		d_src = src;
		update();
	}

	public IDisplayableGeomSrc getSource()
	{
		return d_src;
	}

	public INativeDisplayProps getDisplayProps()
	{
		return d_props;
	}

	/** Takes the source's geometry again; a source with none to give leaves the last. */
	public void update()
	{
		DisplayGeom geom = d_src.getDisplayGeom(d_props);
		if (geom != null)
			d_geom = geom;
	}

	public DisplayGeom getDisplayGeom()
	{
		return d_geom;
	}

	@Override
	protected void getLocalBounds(AABox box)
	{
		d_geom.node.getBoundingBox(box);
	}
}
