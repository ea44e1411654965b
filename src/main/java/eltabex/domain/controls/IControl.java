package eltabex.domain.controls;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;

/**
 * A control: a node of the signal graph that reads its inputs and drives its outputs (FDS CTRL).
 */
public interface IControl extends IPyroObject, INamed, ISignalSource, ISignalSink {

	/** True if the control only passes its input through, so it can be left out of the graph. */
	boolean isWire();

	/** True if the control has inputs enough to work. */
	boolean isComplete();
}
