package eltabex.gui.comboboxes;

import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;

/**
 * Chooses one of the model's particle types.
 */
public class ParticleComboBox extends PyroComboBox<Particle>
{
	public ParticleComboBox(ParticleList mgr)
	{
		// Null for both: no entry for none, and no particle type selected at first.
		this(mgr, null, null);
	}

	/**
	 * @param sel the particle type selected first
	 * @param nullName when not null, the name of a first entry for none
	 */
	public ParticleComboBox(ParticleList mgr, Particle sel, String nullName)
	{
		super(mgr, Particle.class, sel, nullName);
	}
}
