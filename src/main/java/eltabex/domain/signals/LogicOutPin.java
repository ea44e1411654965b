package eltabex.domain.signals;

import eltabex.Intl;

/**
 * A true/false output; it latches when its source says so.
 */
public class LogicOutPin extends AOutPin implements ILogicOutPin {
	static final long serialVersionUID = 1L;

	public LogicOutPin(ISignalSource source) {
		this(source, Intl.intl("OUTPUT"));
	}

	public LogicOutPin(ISignalSource source, String name) {
		super(source, name);
	}

	@Override
	public boolean latches() {
		// False when the source is null or not ILatchable.
		return getAttachedSource() instanceof ILatchable && ((ILatchable) getAttachedSource()).latches(this);
	}
}
