/*
 * Keeps one FloorDisplay per Floor, filled from the mediator's floor manager, and shows a floor
 * only if it has a background image the display filter does not hide and either the normal scene
 * uses a perspective camera or the floor is the view's current floor. A change to the ModelImage
 * filter reruns updateAll so every floor's visibility is checked again.
 */
package eltabex.mv.displays;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.ModelImage;
import eltabex.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.util.Events;

/**
 * Display manager for floors.
 */
public class FloorDisplayManager extends APyroDisplayMgr<Floor, FloorDisplay>
{
    /**
     * @param domain
     * @param scene
     */
    public FloorDisplayManager(PyroMod domain, ModelScene scene, ModelView mv,
            DisplayFilter filter)
    {
        super(domain, mv, FloorDisplayManager.newSceneMap(scene), Floor.class, filter);
    }

    @Override
    protected Collection<? extends Class<?>> getFilterTypes()
    {
        // Only ModelImage filter changes reach filterChanged below.
        return Arrays.asList(ModelImage.class);
    }

    @Override
    public void addAll()
    {
        this.addDisplays(
                getMediator().getFloorManager().flatten());
    }

    @Override
    protected FloorDisplay createDisplay(Floor subject, boolean visible, boolean selected)
    {
        FloorDisplay floorDisplay = new FloorDisplay(subject);
        floorDisplay.setSelected(selected);
        // The FloorDisplay constructor always makes it visible, so the computed visibility must be
        // applied here.
        floorDisplay.setVisible(visible);
        return floorDisplay;
    }

    @Override
    protected void filterChanged(DisplayFilter display, Class filterType)
    {
        this.updateAll();
    }

    @Override
    protected boolean isVisible(Floor subject)
    {
        // Without a model view there is no current floor, so nothing shows.
        if (getMV() == null)
            return false;

        ModelImage bgImage = subject.getBgImage();
        boolean hasImage = bgImage != null && !isFiltered(bgImage);

        // show in 3d always,
        // otherwise show only the current active floor
        boolean showOblique = getScenes().apply(RenderTarget.NORMAL).get()
                .getCamera() instanceof PerspectiveCamera;
        // With a perspective (3D) camera every imaged floor shows; otherwise only the current
        // floor does. The get() above needs a NORMAL scene in the scene map.
        if (hasImage && (showOblique || subject == getMV().getCurrentFloor()))
            return true;
        else
            return false;
    }

    @Override
    public void processEvents(Events evtds, EventResult result)
    {
        super.processEvents(evtds, result);
    }
}
