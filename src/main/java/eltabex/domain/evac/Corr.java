package eltabex.domain.evac;

/**
 * FDS+EVAC CORR record: A corridor joining evacuation meshes.
 */
public class Corr extends AEvacObj {
	static final long serialVersionUID = 1L;

	public Corr(String name) {
		super(name);
	}

	@Override
	public String getFDSType() {
		// Must match the FDS+EVAC record name exactly.
		return "CORR";
	}
}
