/*
 * A named pass-through control with one logic input and one logic output. Renaming it also renames
 * the control that feeds its input, so a name set on a bridge spreads upstream.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.INamed;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;

/**
 * A bridge is a control with one input and one output, and can represent a wire with a
 * name.
 */
public class ControlBridge extends AControl implements INamed, ILatchable
{
	static final long serialVersionUID = 1L;

	private IInPin d_inPin;

	private IOutPin d_outPin;

	public ControlBridge(String name)
	{
		super(name);
		d_inPin = new OneLogicInPin(this);
		d_outPin = new LogicOutPin(this);
	}

	@Override
	protected String getDefaultName()
	{
		return Intl.intl("bridge");
	}

	public boolean latches(ILogicOutPin pin)
	{
		// Latching depends only on this bridge's own input, whatever pin is passed in.
		return Util.inputLatches(d_inPin);
	}

	public List<? extends IOutPin> getOutputPins()
	{
		return Arrays.asList(new IOutPin[] { d_outPin });
	}

	public IInPin getInputPin()
	{
		return d_inPin;
	}

	@Override
	public Object clone()
	{
		ControlBridge other = (ControlBridge) super.clone();
		other.d_inPin = (IInPin) d_inPin.clone(other);
		other.d_outPin = (IOutPin) d_outPin.clone(other);
		return other;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof ControlBridge))
			return false;
		ControlBridge other = (ControlBridge) o;
		return super.equals(o) && d_inPin.equals(other.d_inPin);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() + 153696506 + d_inPin.hashCode();
	}

	@Override
	public boolean isEquiv(Object o)
	{
		return equals(o);
	}

	public boolean isWire()
	{
		// Always a wire, unlike controls whose wire state depends on their inputs or settings.
		return true;
	}

	/** Also renames the control connected to the input, if any. */
	@Override
	public void setName(String name)
	{
		// Updates are paused while both names change and resumed only after the source has been
		// renamed.
		pauseUpdates();
		super.setName(name);

		// Takes only the first connected source, or null when nothing is connected. If that source
		// is another bridge, its setName repeats this step, so a chain of bridges is renamed up to
		// and including the first non-bridge control.
		ISignalSource source = d_inPin.getConnections().isEmpty() ? null : (ISignalSource) d_inPin
				.getConnectedSources().iterator().next();

		if (source instanceof IControl)
			((IControl) source).setName(name);
		resumeUpdates();
	}
}
