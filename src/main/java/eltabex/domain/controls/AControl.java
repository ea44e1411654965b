/*
 * Base for controls that holds an optional user name and defines equality by that name alone;
 * subclasses add pins and extend equals and hashCode.
 */
package eltabex.domain.controls;

import java.io.Serializable;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;

import thunderheadeng.util.theUtil;

public abstract class AControl extends APyroObject implements IControl, Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * User definable name for this control. If this is null, the control will use
	 * the default name from getDefaultName().
	 */
	private String d_name = null;

	public AControl()
	{
	}

	public AControl(String name)
	{
		d_name = name;
	}

	protected abstract String getDefaultName();

	public String getName()
	{
		return d_name == null ? getDefaultName() : d_name;
	}

	public void setName(String name)
	{
		// Does nothing when the name is unchanged. Otherwise the domain's name registry is updated
		// while d_name still holds the old value, which that call receives, and listeners are
		// notified only after the new name is stored.
		if (!theUtil.equal(d_name, name))
		{
			if (getDomain() != null)
				((PyroMod) getDomain()).getNames(this).updateRegisteredName(d_name, name);
			d_name = name;
			changedEvt();
		}
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof AControl && theUtil.equal(d_name, ((AControl) o).d_name);
	}

	@Override
	public int hashCode()
	{
		return 0x999384f ^ theUtil.hashCode(d_name);
	}

	public boolean isComplete()
	{
		// A control counts as complete when at least one input on its pin is counted complete.
		return Util.countNumCompleteInputs(getInputPin()) > 0;
	}
}
