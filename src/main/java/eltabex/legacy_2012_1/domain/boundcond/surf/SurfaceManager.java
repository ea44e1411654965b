package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.awt.Color;

import eltabex.legacy_2012_1.domain.Composite;

/** The surfaces of a 2012.1 model. */
public class SurfaceManager extends Composite<Surface>
{
	static final long serialVersionUID = 1L;

	public SurfaceManager()
	{
		super("Surfaces");
	}

	/** Adds the surfaces FDS defines itself that the model lacks. */
	public void addPredefined()
	{
		for (PredefSurf p : PredefSurf.values()) {
			// Surfaces already present by name are kept. OPEN is drawn magenta and the others
			// light grey.
			if (get(p.name()) == null)
				add(new Surface(p.name(), p == PredefSurf.OPEN ? Color.MAGENTA : Color.LIGHT_GRAY, null));
		}
	}
}
