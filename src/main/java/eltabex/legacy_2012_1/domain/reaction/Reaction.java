package eltabex.legacy_2012_1.domain.reaction;

import eltabex.legacy_2012_1.domain.ARecordObject;

/** A gas phase reaction of a 2012.1 model (FDS REAC). */
public class Reaction extends ARecordObject
{
	static final long serialVersionUID = 1L;

	public Reaction(String name)
	{
		super(name);
	}
}
