package eltabex.domain.particle;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;

/**
 * The model's particle classes (FDS PART).
 */
public class ParticleList extends Composite<Particle> {
	static final long serialVersionUID = 1L;

	public ParticleList() {
		this(Intl.intl("Particles"));
	}

	public ParticleList(String name) {
		super(name, Particle.class);
	}

	/** Adds water droplets (evaporating into the model's water vapor) when missing. */
	public void addDefaults(ExSpecList specs) {
		ExSpec water = specs.get(ExSpecList.Predefined.WATER_VAPOR.getName());
		// Without a water vapor species, no default particle is added.
		if (water == null)
			return;
		// Output(10) writes one particle in ten, with the default age of 1e5 s.
		Particle p = new Particle(Intl.intl("Water Particle"), Particle.Type.LIQUID, new Output(10), null);
		p.setSpecies(water);
		addDefault(p);
	}
}
