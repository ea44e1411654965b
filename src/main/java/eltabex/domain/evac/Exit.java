package eltabex.domain.evac;

/**
 * FDS+EVAC EXIT record: An exit where agents leave the evacuation mesh.
 */
public class Exit extends AEvacObj {
	static final long serialVersionUID = 1L;

	public Exit(String name) {
		super(name);
	}

	@Override
	public String getFDSType() {
		// Must match the FDS+EVAC record name exactly.
		return "EXIT";
	}
}
