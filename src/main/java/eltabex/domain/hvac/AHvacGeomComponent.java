/*
 * Base class for HVAC components with geometry: it holds a visibility flag, which starts true, and
 * fires a visibility-changed event when the flag changes.
 */
package eltabex.domain.hvac;

import eltabex.PyroMod;

public abstract class AHvacGeomComponent extends HvacComponent implements
        IHvacGeomComp
{
    static final long serialVersionUID = 1L;

    private boolean d_visible = true;

    public AHvacGeomComponent(String name)
    {
        super(name);
    }

    /**
     * @see eltabex.domain.hvac.IHvacGeomComp#isVisible()
     */
    public boolean isVisible()
    {
        return d_visible;
    }

    /**
     * Change whether geometry should be visible.
     * 
     * @param state
     */
    public void setVisible(boolean state)
    {
        // Returning early on an unchanged value stops repeated calls from firing extra visibility
        // events.
        if (state == d_visible)
            return;
        d_visible = state;
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }
}
