package eltabex.domain.signals;

import org.jscience.physics.units.Unit;

import eltabex.unitsystem.UnitSystem;

/**
 * An input taking one numeric output; the owning sink says how its values follow the input's unit.
 */
public abstract class AOneDoubleInPin extends AListInPin implements IDoubleInPin {
	static final long serialVersionUID = 1L;

	public AOneDoubleInPin(ISignalSink sink) {
		// Max 1, so connecting a new numeric output replaces the old one.
		super(sink, 1, IDoubleOutPin.class);
	}

	/** Relabels (keeps the numbers of) the sink's values in targetUnit. */
	protected abstract void changeInputUnit(Unit targetUnit);

	@Override
	public void changeInputUnits(UnitSystem us) {
		// The loop runs at most once. The cast holds while only IDoubleOutPins are connected.
		for (IOutPin pin : getConnections())
			changeInputUnit(us.getUnit(((IDoubleOutPin) pin).getUnitType()));
	}
}
