package eltabex.mv.displays;

/**
 * What processing one batch of model events found that the view must refresh afterwards.
 */
public class EventResult {
    /**
     * All false at the start of a batch; each handler sets what it finds.
     */
    public boolean d_groupBoxUpdateNeeded = false;
    public boolean d_floorBoxResetNeeded = false;
    public boolean d_selectionChanged = false;
}
