package eltabex.mv.tools;

import thunderheadeng.scene3d.navtools.IToolController;

/**
 * The "New Mesh" tool: draws the box of a mesh from two corners on the drawing plane, extruded by
 * the HEIGHT property; the draw props turn the box into a mesh with their cell size or count.
 */
public class DrawGridGeomTool extends DrawAABoxGeomTool {
	public DrawGridGeomTool(IToolController cont, DrawProps props) {
		// All drawing and the mesh conversion come from the box tool and the props; this class
		// changes only the snap.
		super(cont, props);
	}

	/**
	 * Meshes start at the drawing height (LOCATION), so their corners lie on the working plane.
	 */
	@Override
	protected boolean getSnapToWorkingPlane() {
		return true;
	}
}
