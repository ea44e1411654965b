/*
 * Names a ramp input after the output pin it reads and takes its unit type from that pin; equality
 * and hash depend on the pin alone.
 */
package eltabex.domain.ramp;

import eltabex.domain.INamed;
import eltabex.domain.signals.IDoubleOutPin;

import thunderheadeng.util.theUtil;

/**
 * A ramp input read from a device's numeric output (FDS RAMP with DEVC_ID).
 */
public class SignalInput implements IRampInput
	{
	static final long serialVersionUID = 1L;

	public final IDoubleOutPin input;

	public SignalInput(IDoubleOutPin input)
		{
		this.input = input;
		}

	@Override
	public String getName()
		{
		// For a named source S and pin P the name reads S->P; with an unnamed or missing source it
		// is just P.
		Object src = input.getAttachedSource();
		return src instanceof INamed ? ((INamed) src).getName() + "->" + input.getName() : input.getName();
		}

	@Override
	public int getUnitType()
		{
		return input.getUnitType();
		}

	/**
	 * Device signals are ramped against T, not against a position.
	 */
	@Override
	public String getTVar()
		{
		return "T";
		}

	@Override
	public boolean equals(Object o)
		{
		return o instanceof SignalInput && theUtil.equal(((SignalInput) o).input, input);
		}

	@Override
	public int hashCode()
		{
		return 31 + theUtil.hashCode(input);
		}
	}
