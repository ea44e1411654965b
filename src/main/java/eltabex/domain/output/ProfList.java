/*
 * A composite whose members are limited to ProfRec; the no-argument form names the group with the
 * localized word Profiles.
 */
package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's wall profiles (FDS PROF).
 */
public class ProfList extends Composite<ProfRec> {
	static final long serialVersionUID = 1L;

	public ProfList() {
		this(Intl.intl("Profiles"));
	}

	public ProfList(String name) {
		super(name, ProfRec.class);
	}
}
