/*
 * Static helpers that query the controls behind output pins and strip wire-like controls out of a
 * signal graph. deleteWires walks upstream from an input pin, collapsing sources first, then
 * reconnects the pin past each control that reports itself a wire.
 */
package eltabex.domain.controls;

import java.util.Iterator;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;

/**
 * Utility functions for interaction with controls.
 */
public class Util {

    public static boolean deleteWires(IInPin inPin) {
        if(inPin == null)
            return false;

        boolean changed = false;
        // Connections are copied into an array first because the loop disconnects and connects on
        // this same pin.
        IOutPin[] cons = (IOutPin[]) 
                inPin.getConnections().toArray(new IOutPin[0]);
        for(int i = 0; i < cons.length; i++) {
            // Recursing before the wire test lets upstream wires collapse first, so the bypass
            // below picks up already-cleaned connections.
            if(cons[i].getAttachedSource() instanceof ISignalSink)
                changed |= deleteWires(
                    ((ISignalSink) cons[i].getAttachedSource()).getInputPin());

            if(cons[i].getAttachedSource() instanceof IControl) {
                IControl ctrl = (IControl) cons[i].getAttachedSource();
                if(ctrl.isWire()) { 
                    // Bridges stay in place even when they report being a wire.
                    if(!(ctrl instanceof ControlBridge)) {

                        changed = true;
                        inPin.disconnect(cons[i]);

                        Iterator it =
                            ctrl.getInputPin().
                                getConnections().
                                iterator();
                        while(it.hasNext()) {
                            IOutPin pin = (IOutPin) it.next();
                            // Only the first compatible upstream output is connected; if none
                            // fits, the pin simply loses that connection.
                            if(inPin.isCompatible(pin)) {
                                inPin.connect(pin);
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        return changed;
    }

    public static boolean isComplete(IOutPin pin) {
        ISignalSource source = pin.getAttachedSource();
        // Non-control sources always count as complete.
        if(source instanceof IControl)
            return ((IControl) source).isComplete();
        else
            return true;
    }

    public static boolean isWire(IOutPin pin) {
        ISignalSource source = pin.getAttachedSource();
        if(source instanceof IControl)
            return ((IControl) source).isWire();
        else
            return false;
    }

    public static int countNumCompleteInputs(IInPin inPin) {
        int count = 0;
        Iterator it = inPin.getConnections().iterator();
        while(it.hasNext()) {
            IOutPin pin = (IOutPin) it.next();
            // For example, three connections, one of them from an incomplete control, give a count
            // of 2.
            if(Util.isComplete(pin))
                ++count;
        }

        return count;
    }

    public static boolean inputLatches(IInPin inPin) {
        Iterator it = inPin.getConnections().iterator();
        while(it.hasNext()) {
            IOutPin pin = (IOutPin) it.next();
            // Returns the latch state of the first logic output met; non-logic pins are skipped,
            // and an input with no logic connection gives false.
            if(pin instanceof ILogicOutPin) {
                return ((ILogicOutPin) pin).latches();
            }
        }

        return false;
    }
}
