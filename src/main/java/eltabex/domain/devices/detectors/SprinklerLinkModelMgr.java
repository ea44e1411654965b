package eltabex.domain.devices.detectors;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's sprinkler link (FDS PROP with RTI, C_FACTOR, ACTIVATION_TEMPERATURE) models.
 */
public class SprinklerLinkModelMgr extends Composite<SprinklerLinkModel> {
	static final long serialVersionUID = 1L;

	public SprinklerLinkModelMgr() {
		this(Intl.intl("Sprinkler Link Models"));
	}

	public SprinklerLinkModelMgr(String name) {
		super(name, SprinklerLinkModel.class);
	}

	/**
	 * Adds a model with the FDS defaults when there is none of that name; the default link models
	 * are named apart, since all of them are written as PROP records, whose IDs FDS shares.
	 */
	public void addDefaults() {
		// The name is what addDefault's of-that-name check compares, so a renamed default would be
		// added again to models that have the old name.
		addDefault(new SprinklerLinkModel(Intl.intl("Default Sprinkler Link")));
	}
}
