package eltabex.domain.evac;

/**
 * FDS+EVAC EVAC record: A group of agents placed at the start.
 */
public class Evac extends AEvacObj {
	static final long serialVersionUID = 1L;

	public Evac(String name) {
		super(name);
	}

	@Override
	public String getFDSType() {
		// Must match the FDS+EVAC record name exactly.
		return "EVAC";
	}
}
