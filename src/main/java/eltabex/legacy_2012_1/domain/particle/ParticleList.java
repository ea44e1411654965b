package eltabex.legacy_2012_1.domain.particle;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;

/** The particles of a 2012.1 model; their FDS records stay with the model's additional records. */
public class ParticleList extends Composite<IPyroObject>
{
	/**
	 * Kept at 1 so particle lists saved earlier with this class still deserialize.
	 */
	static final long serialVersionUID = 1L;

	public ParticleList()
	{
		super("Particles");
	}
}
