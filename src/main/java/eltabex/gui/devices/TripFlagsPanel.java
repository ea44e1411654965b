package eltabex.gui.devices;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import eltabex.Intl;
import eltabex.domain.devices.TripFlags;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;

/**
 * Edits the trip flags of a detector: its initial state and whether it latches once tripped.
 */
public class TripFlagsPanel extends guiPanel
{
    private final guiCheckBox d_initStateCB = new guiCheckBox(Intl.intl("Initially Activated"));
    private final guiCheckBox d_latchCB = new guiCheckBox(Intl.intl("Latch"));

    public TripFlagsPanel()
    {
        setLayout(new GridBagLayout());
        // Tooltips give the input keyword itself, left untranslated.
        d_initStateCB.setToolTipText("INITIAL_STATE");
        d_latchCB.setToolTipText("LATCH");
        // Only the second column takes spare width, so both boxes stay at the left with a 12-pixel
        // gap between them.
        GridBagUtil.add(this, d_initStateCB, 0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_latchCB, 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.WEST);
    }

    /** Shows the flags, as {@link TripFlags} reads them. */
    public void load(int tripFlags)
    {
        d_initStateCB.setSelected(TripFlags.initiallyOn(tripFlags));
        d_latchCB.setSelected(TripFlags.latch(tripFlags));
    }

    /** @return the flags: 2 for initially on, 1 for latch */
    public int save()
    {
        // The bits must match what TripFlags reads. Both boxes checked gives 3; latch alone gives
        // 1.
        int tf = 0;
        if (d_initStateCB.isSelected())
            tf |= 2;
        if (d_latchCB.isSelected())
            tf |= 1;
        return tf;
    }
}
