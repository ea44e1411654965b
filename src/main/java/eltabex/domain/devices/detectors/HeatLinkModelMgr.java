package eltabex.domain.devices.detectors;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's heat detector (FDS PROP with RTI and ACTIVATION_TEMPERATURE) models.
 */
public class HeatLinkModelMgr extends Composite<HeatLinkModel> {
	static final long serialVersionUID = 1L;

	public HeatLinkModelMgr() {
		this(Intl.intl("Heat Detector Models"));
	}

	public HeatLinkModelMgr(String name) {
		super(name, HeatLinkModel.class);
	}

	/**
	 * Adds a model with the FDS defaults when there is none of that name; the default link models
	 * are named apart, since all of them are written as PROP records, whose IDs FDS shares.
	 */
	public void addDefaults() {
		// Calling this again adds nothing while a model of this name exists. Renaming the default
		// must keep it apart from the other PROP-written models.
		addDefault(new HeatLinkModel(Intl.intl("Default Heat Detector")));
	}
}
