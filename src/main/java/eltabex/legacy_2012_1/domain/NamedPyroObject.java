/*
 * Holds the name of a 2012.1 model object. setName fires a change event but the constructor does
 * not, and toString returns the bare name.
 */
package eltabex.legacy_2012_1.domain;

/**
 * An object of a 2012.1 model with a name.
 */
public abstract class NamedPyroObject extends APyroObject implements INamed
{
	static final long serialVersionUID = 1L;

	private String d_name;

	protected NamedPyroObject(String name)
	{
		d_name = name;
	}

	@Override
	public String getName()
	{
		return d_name;
	}

	public void setName(String name)
	{
		d_name = name;
		changedEvt();
	}

	@Override
	public String toString()
	{
		return d_name;
	}
}
