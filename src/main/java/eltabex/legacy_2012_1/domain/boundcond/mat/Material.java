package eltabex.legacy_2012_1.domain.boundcond.mat;

import eltabex.legacy_2012_1.domain.ARecordObject;

/** A solid material of a 2012.1 model (FDS MATL). */
public class Material extends ARecordObject
{
	static final long serialVersionUID = 1L;

	public Material(String name)
	{
		// Only the name is modelled. MATL parameters stay in the inherited params.
		super(name);
	}
}
