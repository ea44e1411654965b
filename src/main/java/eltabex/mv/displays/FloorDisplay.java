package eltabex.mv.displays;

import java.util.Collection;

import eltabex.domain.Floor;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;

/**
 * All 3d object model for a Floor image.
 */
public class FloorDisplay implements IPyroDisplay
{
    private final Floor d_floor;
    private final ModelImageDisplay d_imageDisplay;

    public FloorDisplay(Floor floor)
    {
        d_floor = floor;
        d_imageDisplay = new ModelImageDisplay(d_floor.getBgImage());
        // Starts visible; the manager sets the real visibility and selection after construction.
        setVisible(true); // the display manager determines if visible or not
    }

    /** add to given collections; some are items that should be added to some scene. */
    @Override
    public void getDisplayObjs(RenderTarget target, Collection<? super IDisplayable> objsOut)
    {
        switch(target)
        {
            // Only the NORMAL target gets the image; other targets add nothing.
            case NORMAL:
                ((Collection) objsOut).add(d_imageDisplay);
                break;
        }
    }

    @Override
    public void setVisible(boolean visible)
    {
        d_imageDisplay.setVisible(visible);
    }

    @Override
    public void setSelected(boolean selected)
    {
        d_imageDisplay.setSelected(selected);
    }

    /**
     * call if something has chaned since most
     * recent construction or last update.
     */
    @Override
    public void update()
    {
        // Re-reads the background image, so replacing the floor's image shows up after an update.
        d_imageDisplay.setImage(d_floor.getBgImage());
    }

    public Floor getObject()
    {
        return d_floor;
    }

    public Object getSelectionObject()
    {
        return d_floor;
    }
}
