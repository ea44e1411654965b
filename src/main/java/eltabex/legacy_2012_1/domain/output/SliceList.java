package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.Composite;

/** The slice outputs of a 2012.1 model. */
public class SliceList extends Composite<Slice>
{
	/**
	 * Kept at 1 so slice lists saved earlier still deserialize.
	 */
	static final long serialVersionUID = 1L;

	public SliceList()
	{
		super("Slices");
	}
}
