/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: navigation tools. */
package thunderheadeng.scene3d.navtools;

/**
 * Builds the combined navigation of the 3D view.
 */
public class NavtoolUtil
{
	private NavtoolUtil()
	{
	}

	/**
	 * Left drag orbits, middle drag pans, right drag zooms; clicks and moves go to the selection.
	 */
	public static CompositeFunc newCompositeNav3DTool(OrbitFunc orbit, ZoomFunc zoom, DragFunc drag, SelectionFunc selection)
	{
		CompositeFunc f = new CompositeFunc();
		f.setToolEvents(orbit, new int[] {CompositeFunc.LEFT_DRAG});
		f.setToolEvents(drag, new int[] {CompositeFunc.MIDDLE_DRAG});
		f.setToolEvents(zoom, new int[] {CompositeFunc.RIGHT_DRAG});
		f.setToolEvents(selection, new int[] {CompositeFunc.LEFT_CLICK, CompositeFunc.MOVE, CompositeFunc.RIGHT_CLICK});
		return f;
	}
}
