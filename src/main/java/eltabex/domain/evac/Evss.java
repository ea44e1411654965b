package eltabex.domain.evac;

/**
 * FDS+EVAC EVSS record: An incline (stairs) changing agent speed.
 */
public class Evss extends AEvacObj {
	static final long serialVersionUID = 1L;

	public Evss(String name) {
		super(name);
	}

	@Override
	public String getFDSType() {
		// Must match the FDS+EVAC record name exactly.
		return "EVSS";
	}
}
