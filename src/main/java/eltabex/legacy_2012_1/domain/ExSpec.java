package eltabex.legacy_2012_1.domain;

/**
 * A species of a 2012.1 model (FDS SPEC).
 */
public class ExSpec extends ARecordObject
{
	static final long serialVersionUID = 1L;

	public ExSpec(String name)
	{
		super(name);
	}
}
