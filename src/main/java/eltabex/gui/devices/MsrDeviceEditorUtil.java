package eltabex.gui.devices;

import java.awt.Component;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.IDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;

import thunderheadeng.gui.guiDialog;

/**
 * Checks shared by the editors of measuring devices.
 */
public class MsrDeviceEditorUtil
{
    /**
     * A measuring device needs a quantity, and a quantity of model objects needs every one of them
     * chosen.
     *
     * @param show whether a failure is reported in a message
     * @param focus unused: the quantity is chosen in a combo box that holds no invalid entry
     */
    public static boolean validateData(Component parent, IDevice device, IQuantity quantity, boolean show, boolean focus)
    {
        String msg = null;
        if (quantity == null)
            msg = Intl.intl("A quantity must be chosen.");
        else if (quantity instanceof ObjectQuantity)
        {
            // Keeps looping after the first null. The message is the same each time, so the result
            // does not change.
            for (IPyroObject o : ((ObjectQuantity<?>) quantity).objects)
                if (o == null)
                    msg = String.format(Intl.intl("Every object of the quantity %s must be chosen."), quantity.get());
        }
        if (msg == null)
            return true;
        // When show is false, only the result reports the failure.
        if (show)
            guiDialog.showInvalidEntryMessage(parent, msg);
        return false;
    }
}
