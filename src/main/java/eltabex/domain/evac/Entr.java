package eltabex.domain.evac;

/**
 * FDS+EVAC ENTR record: An entry where agents enter the evacuation mesh.
 */
public class Entr extends AEvacObj {
	static final long serialVersionUID = 1L;

	public Entr(String name) {
		super(name);
	}

	@Override
	public String getFDSType() {
		// Must match the FDS+EVAC record name exactly.
		return "ENTR";
	}
}
