package eltabex.gui.geom;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.geom.IHole;

/**
 * Editor of holes: besides the geometry, a hole has the control that opens or closes it and the
 * color it is shown in when closed.
 */
public class HoleEditor extends DefModelObjEditor<IHole>
{
	public HoleEditor(PyroMod mod)
	{
		// Same base editor as GenericEditor, with both flags true.
		super(IHole.class, Intl.intl("Hole Properties"), true, true);
	}
}
