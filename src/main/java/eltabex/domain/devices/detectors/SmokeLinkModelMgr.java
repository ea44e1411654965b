package eltabex.domain.devices.detectors;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's smoke detector (FDS PROP with ACTIVATION_OBSCURATION) models.
 */
public class SmokeLinkModelMgr extends Composite<SmokeLinkModel> {
	static final long serialVersionUID = 1L;

	public SmokeLinkModelMgr() {
		this(Intl.intl("Smoke Detector Models"));
	}

	public SmokeLinkModelMgr(String name) {
		super(name, SmokeLinkModel.class);
	}

	/**
	 * Adds a model with the FDS defaults when there is none of that name; the default link models
	 * are named apart, since all of them are written as PROP records, whose IDs FDS shares.
	 */
	public void addDefaults() {
		// Calling this again adds nothing while a model of this name exists. Renaming the default
		// must keep it apart from the other PROP-written models.
		addDefault(new SmokeLinkModel(Intl.intl("Default Smoke Detector")));
	}
}
