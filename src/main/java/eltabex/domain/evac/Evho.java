package eltabex.domain.evac;

/**
 * FDS+EVAC EVHO record: A hole where no agents are placed.
 */
public class Evho extends AEvacObj {
	static final long serialVersionUID = 1L;

	public Evho(String name) {
		super(name);
	}

	@Override
	public String getFDSType() {
		// Must match the FDS+EVAC record name exactly.
		return "EVHO";
	}
}
