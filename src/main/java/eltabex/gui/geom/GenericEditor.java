package eltabex.gui.geom;

import eltabex.Intl;
import eltabex.domain.geom.GenericGeomSrc;

/**
 * Editor of generic geometry, such as imported background geometry: it is not written to FDS, so
 * it has neither control input nor color.
 */
public class GenericEditor extends DefModelObjEditor<GenericGeomSrc>
{
	/**
	 * Both flags are false here; HoleEditor passes true for both.
	 */
	public GenericEditor()
	{
		super(GenericGeomSrc.class, Intl.intl("Geometry Properties"), false, false);
	}
}
