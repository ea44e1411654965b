package eltabex.domain.evac;

/**
 * FDS+EVAC DOOR record: A door between evacuation meshes.
 */
public class Door extends AEvacObj {
	static final long serialVersionUID = 1L;

	public Door(String name) {
		super(name);
	}

	@Override
	public String getFDSType() {
		// Must match the FDS+EVAC record name exactly.
		return "DOOR";
	}
}
