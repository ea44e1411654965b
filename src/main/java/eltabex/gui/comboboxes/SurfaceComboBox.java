package eltabex.gui.comboboxes;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;

/**
 * Chooses one of the model's surfaces.
 */
public class SurfaceComboBox extends PyroComboBox<Surface>
{
	/** @param sel the surface selected first */
	public SurfaceComboBox(SurfaceManager mgr, Surface sel)
	{
		// A null nullName gives a list of surfaces only, with no entry for none.
		super(mgr, Surface.class, sel, null);
	}

}
