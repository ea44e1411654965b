/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: what controls the tools. */
package thunderheadeng.scene3d.navtools;

import java.awt.Component;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.scene3d.picking.GeomPicker;

/**
 * The view that owns the cursor tools: the component they work on, the picker they snap with and
 * the length units they show.
 */
public interface IToolController
{
	Component getRenderComp();

	GeomPicker getSnapper();

	/** @return the model's length unit, then the user's */
	Unit[] getLengthUnits();

	/** @return the colours the tools draw in */
	ColorMgr getColors();
}
