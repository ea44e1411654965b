package eltabex.legacy_2012_1.domain;

/** The species of a 2012.1 model. */
public class ExSpecList extends Composite<ExSpec>
{
	static final long serialVersionUID = 1L;

	public ExSpecList()
	{
		// The list name is fixed and not passed through Intl.
		super("Species");
	}
}
