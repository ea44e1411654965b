/*
 * Wraps a control given directly as FDS text, with a name fixed at construction. It exposes one
 * logic output and an input pin that refuses every connection, so it never takes part in wiring
 * from upstream.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import eltabex.domain.signals.AInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.LogicOutPin;

/**
 * A manually entered control.
 */
public class ManualCtrl extends AControl {

    static final long serialVersionUID = 1L;

    private final IInPin d_inPin;
    private final LogicOutPin d_outPin;
    private final String d_fdsText;

    /**
     * Constructs a manual control from FDS text and an optional name.
     *
     * @param fdsText the FDS text
     * @param name the optional name
     */
    public ManualCtrl(String fdsText, String name) {
        super(name);
        d_fdsText = fdsText;
        d_outPin = new LogicOutPin(this);
        d_inPin = new NullInPin(this);
    }

    protected String getDefaultName() {
        return "";
    }

    /**
     * Left empty, so the name passed to the constructor cannot be changed afterwards.
     */
    public void setName(String name) {
    }

    /**
     * Gets the FDS text for this control.
     *
     * @return the FDS text
     */
    public String getFDSText() {
        return d_fdsText;
    }

    public IInPin getInputPin() {
        return d_inPin;
    }

    public List<? extends IOutPin> getOutputPins() {
        return Arrays.asList(new LogicOutPin[] { d_outPin });
    }

    public boolean isWire() {
        // Treated as a wire when the text is empty or no name was given; for example, a null name
        // yields true even when text is present.
        return d_fdsText.isEmpty() || getName() == null;
    }

    public boolean isComplete() {
        return true;
    }

    public boolean isEquiv(Object obj) {
        // Only the same instance counts as equivalent, so two manual controls with identical text
        // are not.
        return this == obj;
    }

    private static class NullInPin extends AInPin {

        static final long serialVersionUID = 1L;

        public NullInPin(ISignalSink owner) {
            super(owner);
        }

        public boolean disconnectAll() {
            return true;
        }

        public Set<? extends IOutPin> getConnections() {
            return Collections.EMPTY_SET;
        }

        /**
         * Rejecting every output pin keeps this pin permanently unconnected, matching its empty
         * connection set.
         */
        public boolean isCompatible(IOutPin outpin) {
            return false;
        }
    }
}
