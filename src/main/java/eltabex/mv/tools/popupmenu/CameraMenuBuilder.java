package eltabex.mv.tools.popupmenu;

import eltabex.gui.MenuBuilder;
import eltabex.mv.tools.IPyroTool;

import thunderheadeng.scene3d.nativebuffered.OrthoCamera;

/**
 * Builds the context menu with one builder in parallel (2D) views and another in perspective
 * views; a null builder adds nothing.
 */
public class CameraMenuBuilder implements IPopupMenuBuilder {
	private final IPopupMenuBuilder d_orthoBuilder;
	private final IPopupMenuBuilder d_perspBuilder;

	public CameraMenuBuilder(IPopupMenuBuilder orthoBuilder, IPopupMenuBuilder perspBuilder) {
		d_orthoBuilder = orthoBuilder;
		d_perspBuilder = perspBuilder;
	}

	@Override
	public void buildMenu(IPyroTool tool, MenuBuilder menuBuilder) {
		// Read each time the menu is built, so it follows camera switches; a tool without a view
		// counts as perspective.
		boolean ortho = tool.getView() != null && tool.getView().getCamera() instanceof OrthoCamera;
		IPopupMenuBuilder builder = ortho ? d_orthoBuilder : d_perspBuilder;
		if (builder != null)
			builder.buildMenu(tool, menuBuilder);
	}
}
